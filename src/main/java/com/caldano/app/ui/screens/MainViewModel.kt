/*
 * Loads recent anime page by page from AnimeRepository and publishes the list built so far as
 * UiState. It also passes on the continue-watching list from LibraryManager. Each successful page
 * is added to currentList and the page counter moves up. Loading and Error are shown only for the
 * first page, so later failures keep the list already shown.
 */
package com.caldano.app.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldano.app.data.local.LibraryManager
import com.caldano.app.data.model.AnimeItem
import com.caldano.app.data.model.ContinueWatchingItem
import com.caldano.app.data.repository.AnimeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set before a fetch starts and cleared in both result branches; while it is true,
     * loadRecentAnime returns at once.
     */
    private var isFetching = false
    private val repository = AnimeRepository()
    private val libraryManager = LibraryManager.getInstance(application)
    val continueWatching: StateFlow<List<ContinueWatchingItem>> = libraryManager.continueWatching

    fun clearContinueWatching() {
        libraryManager.clearContinueWatching()
    }

    private val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState: StateFlow<UiState> = _uiState

    private var currentPage = 1
    private val currentList = mutableListOf<AnimeItem>()

    init {
        loadRecentAnime()
    }

    fun loadRecentAnime() {
        if (isFetching) return
        isFetching = true
        viewModelScope.launch {
            if (currentPage == 1) _uiState.value = UiState.Loading
            repository.getRecentAnime(currentPage)
                .onSuccess { response ->
                    currentList.addAll(response.data)
                    // A copy is published, so each page emits a new list that later appends do not
                    // change.
                    _uiState.value = UiState.Success(currentList.toList())
                    // Moves up only on success, so a failed page is asked for again with the same
                    // number on the next call.
                    currentPage++
                    isFetching = false
                }
                .onFailure { e ->
                    if (currentPage == 1) {
                        _uiState.value = UiState.Error(e.message ?: "Unknown error")
                    }
                    isFetching = false
                }
        }
    }
}
