/*
 * An immutable clause with a display number, a title and a body, compared by value.
 */
package com.example.ui.components

data class TermsClauseItem(
    val number: Int,
    val title: String,
    val body: String,
)
