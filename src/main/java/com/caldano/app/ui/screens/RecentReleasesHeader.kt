/*
 * Shows the "Recent Releases" section header as one lazy grid item; the passed item scope never
 * changes what is drawn.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.caldano.app.ui.components.SectionHeader

internal object RecentReleasesHeader {
    @Composable
    fun invoke(itemScope: LazyGridItemScope) {
        // The item scope receiver is accepted but never used here.
        SectionHeader("Recent Releases")
    }
}
