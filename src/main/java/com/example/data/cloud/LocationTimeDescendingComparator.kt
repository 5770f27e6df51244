/*
 * Orders locations newest first by swapping the arguments, so a time of 200 sorts before 100.
 */
package com.example.data.cloud

import android.location.Location

internal class LocationTimeDescendingComparator : Comparator<Location> {
    override fun compare(
        a: Location,
        b: Location,
    ): Int {
        return compareValues(
            b.time,
            a.time,
        )
    }
}
