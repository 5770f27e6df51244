/*
 * Ignores its argument and always returns null, whatever value is passed.
 */
package com.example.ui.components

object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
