package com.caldano.app.ui.screens

import androidx.compose.runtime.State

/** Loads more recent anime when the list is scrolled to the bottom. */
internal suspend fun loadMoreWhenAtBottom(
    isAtBottom: State<Boolean>,
    viewModel: MainViewModel
) {
    // The state is read once per call, and nothing loads unless at bottom.
    if (isAtBottom.value) viewModel.loadRecentAnime()
}
