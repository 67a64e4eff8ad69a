// Stand-in for Google Play services' fused location client, which needs a Play services host that
// is not here: it answers from Android's own LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
