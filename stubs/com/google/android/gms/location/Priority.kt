// Stand-in for Google Play services' location priorities (see LocationServices in this folder).
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
