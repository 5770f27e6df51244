package com.example.ui.screens.admin

import com.example.data.model.SecurityThreatEvent

// Resolves the key of the item at the given list index.
class AdminSecurityTabItemsKeyWrapper(
    private val key: (SecurityThreatEvent) -> Any,
    private val items: List<SecurityThreatEvent>
) : (Int) -> Any {
    /**
     * index must lie within items; otherwise items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
