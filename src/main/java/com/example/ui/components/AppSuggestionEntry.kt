/*
 * Plain record of one submitted suggestion, with submittedAt kept as text.
 */
package com.example.ui.components

data class AppSuggestionEntry(
    val suggestionId: String,
    val senderRole: String,
    val senderName: String,
    val category: String,
    val message: String,
    val submittedAt: String
)
