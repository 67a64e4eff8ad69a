// Stand-in for Google Play services' fused location client (see LocationServices in this folder).
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.annotation.RequiresPermission
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(context: Context) {
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The last known fix, from GPS, else from the network; null when there is none. */
    @RequiresPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
    @Suppress("UNUSED_PARAMETER")
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> =
        Tasks.forResult(
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        )
}
