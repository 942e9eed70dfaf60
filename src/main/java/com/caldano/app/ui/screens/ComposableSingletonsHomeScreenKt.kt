package com.caldano.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * lambda_1 needs a RowScope receiver and lambda_2 a LazyGridItemScope; each forwards it unchanged.
 */
internal object ComposableSingletonsHomeScreenKt {
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        ComposableSingletonsHomeScreenKt1.invoke(this)
    }

    internal var lambda_2: @Composable LazyGridItemScope.() -> Unit = {
        ComposableSingletonsHomeScreenKt2.invoke(this)
    }
}
