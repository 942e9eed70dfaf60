package com.caldano.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once here, so callers reuse the same instance across recompositions
 * instead of allocating new ones.
 */
internal object ComposableSingletonsDownloadsScreenKt {
    /**
     * Only the first two take a RowScope receiver and forward it; the rest take none.
     */
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        ComposableSingletonsDownloadsScreenKt1.invoke(this)
    }

    internal var lambda_2: @Composable RowScope.() -> Unit = {
        ComposableSingletonsDownloadsScreenKt2.invoke(this)
    }

    internal var lambda_3: @Composable () -> Unit = {
        ComposableSingletonsDownloadsScreenKt3.invoke()
    }

    internal var lambda_4: @Composable () -> Unit = {
        ComposableSingletonsDownloadsScreenKt4.invoke()
    }

    internal var lambda_5: @Composable () -> Unit = {
        ComposableSingletonsDownloadsScreenKt5.invoke()
    }

    internal var lambda_6: @Composable () -> Unit = {
        ComposableSingletonsDownloadsScreenKt6.invoke()
    }

    internal var lambda_7: @Composable () -> Unit = {
        ComposableSingletonsDownloadsScreenKt7.invoke()
    }

    internal var lambda_8: @Composable () -> Unit = {
        ComposableSingletonsDownloadsScreenKt8.invoke()
    }

    internal var lambda_9: @Composable () -> Unit = {
        ComposableSingletonsDownloadsScreenKt9.invoke()
    }
}
