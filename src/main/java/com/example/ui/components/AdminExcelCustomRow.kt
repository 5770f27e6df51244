/*
 * Immutable custom sheet row holding an id, a sheet name, five string columns and an update-time
 * string.
 */
package com.example.ui.components

data class AdminExcelCustomRow(
    val rowId: String,
    val sheetName: String,
    val col1: String,
    val col2: String,
    val col3: String,
    val col4: String,
    val col5: String,
    val updatedAt: String
)
