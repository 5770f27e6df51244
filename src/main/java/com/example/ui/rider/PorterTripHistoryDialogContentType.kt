/*
 * Turns a list index into the content type of that list element.
 */
package com.example.ui.rider

class PorterTripHistoryDialogContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
