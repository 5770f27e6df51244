package com.example.ui.rider

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders map entries by their Int value, highest first.
class MapEntryValueDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val valA = (a as Map.Entry<*, Int>).value
        val valB = (b as Map.Entry<*, Int>).value
        // Swapped arguments give highest value first, e.g. an entry with 5 before one with 2.
        return compareValues(valB, valA)
    }
}
