/*
 * Maps each index to the key of the item at that position in items.
 */
package com.example.ui.components

class SettlementItemKey<T>(
    private val key: ((T) -> Any),
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
