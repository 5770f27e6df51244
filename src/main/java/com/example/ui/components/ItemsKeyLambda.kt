package com.example.ui.components

/**
 * This lambda, when invoked with an index argument, will return `key(items[index])`: the key
 * of the item at the index.
 */
class ItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException unless index is in 0 until items.size.
        return key(items[index])
    }
}
