/*
 * Key function that returns null for every item passed to it.
 */
package com.example.ui.rider

object RiderListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
