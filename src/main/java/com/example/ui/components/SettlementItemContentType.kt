/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.example.ui.components

class SettlementItemContentType<out T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
