/*
 * Wraps a context so that resources and assets come from a locale-configured context while every
 * other call goes to the original. The original stays public as unwrappedBase so that
 * AppLanguageManager can strip the wrapper before it overrides again.
 */
package com.example.ui.i18n

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources

class LocalizedActivityContextWrapper(
    val unwrappedBase: Context,
    private val configurationContext: Context,
) : ContextWrapper(unwrappedBase) {

    override fun getResources(): Resources = configurationContext.resources

    override fun getAssets(): AssetManager = configurationContext.assets

    /**
     * Rewraps the nested context so that a further configuration override keeps the same unwrapped
     * base.
     */
    override fun createConfigurationContext(overrideConfiguration: Configuration): Context {
        val nested = configurationContext.createConfigurationContext(overrideConfiguration)
        return LocalizedActivityContextWrapper(unwrappedBase, nested)
    }
}
