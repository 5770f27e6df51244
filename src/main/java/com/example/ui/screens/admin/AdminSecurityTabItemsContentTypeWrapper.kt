package com.example.ui.screens.admin

import com.example.data.model.SecurityThreatEvent

// Resolves the content type of the item at the given list index.
class AdminSecurityTabItemsContentTypeWrapper(
    private val contentType: (SecurityThreatEvent) -> Any?,
    private val items: List<SecurityThreatEvent>
) : (Int) -> Any? {
    /**
     * The same index rule as the key wrapper applies, but here the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
