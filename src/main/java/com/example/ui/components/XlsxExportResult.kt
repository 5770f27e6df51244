/*
 * Immutable summary of one spreadsheet export: file name and path, row and sheet counts, byte
 * size, and export time text.
 */
package com.example.ui.components

data class XlsxExportResult(
    val fileName: String,
    val absolutePath: String,
    val rowCount: Int,
    val sheetCount: Int,
    val sizeBytes: Long,
    val exportedAt: String
)
