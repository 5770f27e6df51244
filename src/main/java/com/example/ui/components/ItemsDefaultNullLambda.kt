package com.example.ui.components

/** This lambda, when invoked, will return `null`. */
object ItemsDefaultNullLambda : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every input maps to null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
