/*
 * Holds two single-instance lambdas for the Home screen, the Clear label and the
 * RecentReleasesHeader grid item, each delegating to that object's invoke.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * clearLabel needs a RowScope receiver and recentReleasesHeader a LazyGridItemScope; each forwards
 * it unchanged.
 */
internal object HomeScreenParts {
    internal val clearLabel: @Composable RowScope.() -> Unit = {
        HomeClearLabel.invoke(this)
    }

    internal val recentReleasesHeader: @Composable LazyGridItemScope.() -> Unit = {
        RecentReleasesHeader.invoke(this)
    }
}
