/*
 * A key function that ignores its argument and always returns null.
 */
package com.example.ui.rider

object PorterTripHistoryDialogDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
