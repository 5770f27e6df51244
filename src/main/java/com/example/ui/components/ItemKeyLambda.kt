/*
 * Returns the key function's result for the item at a given index.
 */
package com.example.ui.components

class ItemKeyLambda(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
