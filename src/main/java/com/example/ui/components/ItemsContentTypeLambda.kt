package com.example.ui.components

/**
 * This lambda, when invoked with an index argument, returns the contentType of the item at the
 * index.
 */
class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException unless index is in 0 until items.size.
        return contentType(items[index])
    }
}
