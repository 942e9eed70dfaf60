/*
 * Persists three user lists (favorites, recent searches and continue-watching entries) as Gson
 * JSON strings in one private SharedPreferences file, and exposes each through a read-only
 * StateFlow. All three lists are loaded once at construction. Each mutator copies the current flow
 * value, edits the copy, and passes it to the matching save function, which writes prefs and
 * replaces the flow value. The one instance comes from getInstance.
 */
package com.caldano.app.data.local

import android.content.Context
import android.content.SharedPreferences

import com.caldano.app.data.model.AnimeItem
import com.caldano.app.data.model.ContinueWatchingItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LibraryManager private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("anime_library", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val _favorites = MutableStateFlow<List<AnimeItem>>(emptyList())
    val favorites: StateFlow<List<AnimeItem>> = _favorites

    private val _recentSearches = MutableStateFlow<List<String>>(emptyList())
    val recentSearches: StateFlow<List<String>> = _recentSearches

    private val _continueWatching = MutableStateFlow<List<ContinueWatchingItem>>(emptyList())
    val continueWatching: StateFlow<List<ContinueWatchingItem>> = _continueWatching

    init {
        loadFavorites()
        loadRecentSearches()
        loadContinueWatching()
    }

    private fun loadContinueWatching() {
        val json = prefs.getString("continue_watching", "[]")
        val type = object : TypeToken<List<ContinueWatchingItem>>() {}.type
        // A parse failure or a null result falls back to an empty list, so malformed stored JSON
        // never stops construction.
        val list = try {
            gson.fromJson<List<ContinueWatchingItem>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        _continueWatching.value = list
    }

    /**
     * apply() writes to disk asynchronously while the flow is updated at once, so collectors see
     * the new list before the write finishes.
     */
    private fun saveContinueWatching(list: List<ContinueWatchingItem>) {
        prefs.edit().putString("continue_watching", gson.toJson(list)).apply()
        _continueWatching.value = list
    }

    /**
     * Keeps one entry per animeId, newest first, at most 20. With 20 stored and a new id, the add
     * makes 21 and the last, oldest entry is dropped. Re-adding an existing id removes it first,
     * so the size stays 20.
     */
    fun addContinueWatching(item: ContinueWatchingItem) {
        val current = _continueWatching.value.toMutableList()
        // Remove if already exists
        current.removeAll { it.animeId == item.animeId }
        // Add to front
        current.add(0, item)
        // Cap at 20 items
        if (current.size > 20) {
            current.removeAt(current.lastIndex)
        }
        saveContinueWatching(current)
    }

    fun clearContinueWatching() {
        saveContinueWatching(emptyList())
    }

    fun removeContinueWatching(animeId: Int) {
        val current = _continueWatching.value.toMutableList()
        // Writes only when a matching entry was actually removed.
        if (current.removeAll { it.animeId == animeId }) {
            saveContinueWatching(current)
        }
    }

    private fun loadFavorites() {
        val json = prefs.getString("favorites_list", "[]")
        val type = object : TypeToken<List<AnimeItem>>() {}.type
        val list = try {
            gson.fromJson<List<AnimeItem>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        _favorites.value = list
    }

    private fun saveFavorites(list: List<AnimeItem>) {
        prefs.edit().putString("favorites_list", gson.toJson(list)).apply()
        _favorites.value = list
    }

    /**
     * Checks the in-memory list, not prefs.
     */
    fun isFavorite(id: Int): Boolean = _favorites.value.any { it.id == id }

    /**
     * Matches by id only, so toggling a changed copy still removes the stored one; additions go to
     * the front.
     */
    fun toggleFavorite(anime: AnimeItem) {
        val currentList = _favorites.value.toMutableList()
        val index = currentList.indexOfFirst { it.id == anime.id }

        if (index != -1) {
            // Already favorite - remove it
            currentList.removeAt(index)
        } else {
            // Not a favorite - add it
            currentList.add(0, anime) // Add to front
        }
        saveFavorites(currentList)
    }

    private fun loadRecentSearches() {
        val json = prefs.getString("recent_searches", "[]")
        val type = object : TypeToken<List<String>>() {}.type
        val list = try {
            gson.fromJson<List<String>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        _recentSearches.value = list
    }

    private fun saveRecentSearches(list: List<String>) {
        prefs.edit().putString("recent_searches", gson.toJson(list)).apply()
        _recentSearches.value = list
    }

    /**
     * Input is trimmed and blank input is ignored. An exact, case-sensitive match moves to the
     * front, and a sixth entry drops the oldest, keeping at most 5.
     */
    fun addRecentSearch(query: String) {
        val trimmed = query.trim()
        if (trimmed.isBlank()) return

        val currentList = _recentSearches.value.toMutableList()
        // Remove if already exists to bring to front
        currentList.remove(trimmed)
        currentList.add(0, trimmed)
        // Limit to last 5 searches
        if (currentList.size > 5) {
            currentList.removeAt(currentList.lastIndex)
        }
        saveRecentSearches(currentList)
    }

    /**
     * Unlike addRecentSearch, this does not trim the query, so it must equal the stored string;
     * the list is saved even when nothing matched.
     */
    fun removeRecentSearch(query: String) {
        val currentList = _recentSearches.value.toMutableList()
        currentList.remove(query)
        saveRecentSearches(currentList)
    }

    companion object {
        /**
         * Volatile lets the unsynchronized first check see the instance only once it is fully
         * published.
         */
        @Volatile
        private var instance: LibraryManager? = null
        /**
         * Double-checked locking builds a single instance; only the first caller's context is
         * used, converted to the application context.
         */
        fun getInstance(context: Context): LibraryManager {
            return instance ?: synchronized(this) {
                instance ?: LibraryManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
