/*
 * A DisposableEffect result whose dispose does nothing, for effects with nothing to release.
 */
package com.example.ui.auth

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {}
}
