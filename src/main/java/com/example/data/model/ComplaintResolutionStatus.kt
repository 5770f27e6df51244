/*
 * Fixed set of states a complaint's resolution can be in.
 */
package com.example.data.model

enum class ComplaintResolutionStatus {
    OPEN, UNDER_REVIEW, RESOLVED, REJECTED
}
