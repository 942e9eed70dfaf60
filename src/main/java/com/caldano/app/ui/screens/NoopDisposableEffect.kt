package com.caldano.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/** Effect result from PlayerScreen whose dispose does nothing. */
internal class NoopDisposableEffect : DisposableEffectResult {
    /**
     * Nothing was acquired by this effect, so there is nothing to release.
     */
    override fun dispose() {}
}
