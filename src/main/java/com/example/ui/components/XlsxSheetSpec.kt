/*
 * Holds a sheet name, one header row and rows of text cells.
 */
package com.example.ui.components

data class XlsxSheetSpec(
    val sheetName: String,
    val headers: List<String>,
    val rows: List<List<String>>,
)
