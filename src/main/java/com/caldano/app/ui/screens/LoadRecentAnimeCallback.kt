/*
 * Forwards to MainViewModel.loadRecentAnime, which ignores calls while a fetch is running.
 */
package com.caldano.app.ui.screens

internal fun LoadRecentAnimeCallback(viewModel: MainViewModel) {
    viewModel.loadRecentAnime()
}
