/*
 * Keeps an in-memory anime catalog for searching and publishes search results, a random discovery
 * sample and sync progress as state flows. On creation it reads a bundled JSON index on the IO
 * dispatcher and appends it to the catalog, while addLiveAnime puts live items in front; both
 * paths skip ids already present. search records the query, cancels any running search and scans
 * the catalog on the Default dispatcher, listing substring matches before word-level fuzzy
 * matches, at most 50 in all. Both ways of adding items re-run the current query so its results
 * include them. Recent searches are passed through to LibraryManager.
 */
package com.caldano.app.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldano.app.data.local.LibraryManager
import com.caldano.app.data.model.AnimeItem
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import kotlin.text.Charsets

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Set for the duration of the index load and cleared in finally, so it also drops back to
     * false when reading or parsing fails.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing

    /**
     * Catalog size after each addition, counting live and offline items together.
     */
    private val _syncedCount = MutableStateFlow(0)
    val syncedCount: StateFlow<Int> = _syncedCount

    // Searchable catalog: the offline index plus any live items added later
    private val allAnime = CopyOnWriteArrayList<AnimeItem>()

    private val _searchResults = MutableStateFlow<List<AnimeItem>>(emptyList())
    val searchResults: StateFlow<List<AnimeItem>> = _searchResults

    private val _suggestedAnime = MutableStateFlow<List<AnimeItem>>(emptyList())
    val suggestedAnime: StateFlow<List<AnimeItem>> = _suggestedAnime

    private val libraryManager = LibraryManager.getInstance(application)
    val recentSearches = libraryManager.recentSearches

    /**
     * Only the latest search job is kept; search cancels it before launching another.
     */
    private var searchJob: Job? = null
    /**
     * Last query given to search, blank ones included, so later catalog additions know whether to
     * re-run it.
     */
    private var currentQuery = ""

    init {
        loadOfflineIndex()
    }

    fun addRecentSearch(query: String) {
        libraryManager.addRecentSearch(query)
    }

    fun removeRecentSearch(query: String) {
        libraryManager.removeRecentSearch(query)
    }

    private fun loadOfflineIndex() {
        viewModelScope.launch(Dispatchers.IO) {
            _isSyncing.value = true
            try {
                val assetManager = getApplication<Application>().applicationContext.assets
                val inputStream = assetManager.open("search_index.json")
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                
                val jsonString = String(buffer, Charsets.UTF_8)
                val animeList = mutableListOf<AnimeItem>()
                
                val jsonArray = JSONArray(jsonString)
                for (i in 0 until jsonArray.length()) {
                    // Optional fields that are absent or JSON null become null; a missing id or
                    // title throws, which abandons the whole load in the catch below.
                    val obj = jsonArray.getJSONObject(i)
                    animeList.add(
                        AnimeItem(
                            id = obj.getInt("id"),
                            title = obj.getString("title"),
                            poster = if (obj.has("poster") && !obj.isNull("poster")) obj.getString("poster") else null,
                            episodes = if (obj.has("episodes") && !obj.isNull("episodes")) obj.getString("episodes") else null,
                            status = if (obj.has("status") && !obj.isNull("status")) obj.getString("status") else null
                        )
                    )
                }
                // Appended after any live items already added, so live titles stay in front; ids
                // that a live item already holds are not added twice.
                animeList.removeAll { item -> allAnime.any { it.id == item.id } }
                allAnime.addAll(animeList)
                // Published only after the merge, so the count never includes ids dropped as
                // duplicates.
                _syncedCount.value = allAnime.size
                
                // Select a random sample of 15 titles to initialize the discovery feed
                _suggestedAnime.value = allAnime.shuffled().take(15)
                // A query typed while the index was loading is searched again over the whole index.
                withContext(Dispatchers.Main) { if (currentQuery.isNotBlank()) search(currentQuery) }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isSyncing.value = false
            }
        }
    }

    fun addLiveAnime(liveAnime: List<AnimeItem>) {
        // Keeps only ids not yet in the catalog: with ids 1 and 2 given and 2 already present,
        // only 1 is added.
        val newItems = liveAnime.filter { item ->
            allAnime.none { it.id == item.id }
        }
        if (newItems.isNotEmpty()) {
            allAnime.addAll(0, newItems) // Put new items in front
            _syncedCount.value = allAnime.size
            
            // Re-run the current query so the new items show up in its results
            if (currentQuery.isNotBlank()) {
                search(currentQuery)
            }
        }
    }

    /**
     * Does nothing while the catalog is empty, leaving the previous sample in place.
     */
    fun refreshDiscover() {
        if (allAnime.isNotEmpty()) {
            _suggestedAnime.value = allAnime.shuffled().take(15)
        }
    }

    fun search(query: String) {
        currentQuery = query
        searchJob?.cancel()

        // A blank query clears results at once without launching a job.
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            return
        }

        // Both query and titles are lowercased, so matching ignores case.
        val normalizedQuery = query.lowercase()

        searchJob = viewModelScope.launch(Dispatchers.Default) {
            val exactMatches = mutableListOf<AnimeItem>()
            val fuzzyMatches = mutableListOf<AnimeItem>()

            // Iterating a CopyOnWriteArrayList walks a snapshot, so items added during the scan
            // neither throw nor appear until the next search.
            for (anime in allAnime) {
                // A newer query cancels this search, which then stops before it can publish.
                ensureActive()
                val titleLower = anime.title.lowercase()
                if (titleLower.contains(normalizedQuery)) {
                    exactMatches.add(anime)
                } else if (fuzzyMatchWords(normalizedQuery, titleLower)) {
                    fuzzyMatches.add(anime)
                }
            }
            
            // Substring matches come first, each group in catalog order, and the combined list is
            // cut to 50.
            val results = (exactMatches + fuzzyMatches).take(50)
            _searchResults.value = results
        }
    }

    /**
     * A title matches when every query word is contained in, or within a few edits of, some word
     * of the title.
     */
    private fun fuzzyMatchWords(query: String, target: String): Boolean {
        // Split target into words
        val targetWords = target.split(" ", "-", ":", "_").filter { it.isNotBlank() }
        // The query splits only on spaces, so "one-piece" stays a single word while the title
        // splits on hyphens, colons and underscores too.
        val queryWords = query.split(" ").filter { it.isNotBlank() }
        
        if (queryWords.isEmpty()) return false
        
        // Every query word must closely match at least one target word
        for (qw in queryWords) {
            var wordMatched = false
            for (tw in targetWords) {
                if (tw.contains(qw)) {
                    wordMatched = true
                    break
                }
                // Allow small typos: up to a quarter of the word length, at least one edit
                val maxDistance = maxOf(1, qw.length / 4)
                val distance = levenshteinDistance(qw, tw)
                if (distance <= maxDistance) {
                    wordMatched = true
                    break
                }
            }
            if (!wordMatched) return false
        }
        return true
    }

    /**
     * Single-row edit distance: after row i, costs[j] is the distance between the first j chars of
     * s1 and the first i of s2, and prev carries the diagonal value; "cat" vs "cut" gives 1, and
     * an empty s2 gives s1.length.
     */
    private fun levenshteinDistance(s1: String, s2: String): Int {
        val costs = IntArray(s1.length + 1) { it }
        for (i in 1..s2.length) {
            var prev = costs[0]
            costs[0] = i
            for (j in 1..s1.length) {
                val temp = costs[j]
                val substitutionCost = if (s1[j - 1] == s2[i - 1]) 0 else 1
                // Minimum of deleting from s1, inserting into s1, or substituting (free when the
                // chars match).
                costs[j] = minOf(
                    costs[j] + 1,
                    costs[j - 1] + 1,
                    prev + substitutionCost
                )
                prev = temp
            }
        }
        return costs[s1.length]
    }
}
