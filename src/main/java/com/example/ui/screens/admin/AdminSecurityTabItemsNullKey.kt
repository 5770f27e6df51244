package com.example.ui.screens.admin

// Default content type for list items: every item maps to null.
object AdminSecurityTabItemsNullKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item shares the same null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
