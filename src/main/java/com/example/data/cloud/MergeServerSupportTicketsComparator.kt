package com.example.data.cloud

import kotlin.comparisons.compareValues

/** Orders support tickets most recently updated first. */
class MergeServerSupportTicketsComparator : Comparator<CustomerSupportTicket> {
    /**
     * Arguments swapped to sort descending; compareValues avoids subtraction overflow on Long.
     */
    override fun compare(a: CustomerSupportTicket, b: CustomerSupportTicket): Int =
        compareValues(b.updatedAtEpochMs, a.updatedAtEpochMs)
}
