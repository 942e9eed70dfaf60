/*
 * Builds the search screen as one adaptive lazy grid whose header rows span every column. Typing,
 * clearing or tapping a recent search always updates the local query holder and calls
 * viewModel.search together. Whether the query is blank picks the body: matches, or recent
 * searches plus refreshable suggestions. Lists and sync status are view-model flows collected as
 * Compose state, so each emission recomposes the grid.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.caldano.app.data.model.AnimeItem
import com.caldano.app.ui.components.AppTopBar
import com.caldano.app.ui.components.SectionHeader
import com.caldano.app.ui.components.accentOrange

/**
 * A query field with results as you type; with a blank query, the recent searches and the
 * suggested titles.
 */
@Composable
fun SearchScreen(viewModel: SearchViewModel, onOpenDetails: (AnimeItem) -> Unit) {
    // Held across recompositions; its value alone drives the field text, the clear icon and the
    // branch chosen below.
    val query = remember(calculation = SearchScreenQueryInit)
    // Kept as State holders rather than delegated values, so the grid helpers below receive the
    // holders and read them themselves.
    val searchResults = viewModel.searchResults.collectAsState()
    val suggestedAnime = viewModel.suggestedAnime.collectAsState()
    val recentSearches by viewModel.recentSearches.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    val syncedCount by viewModel.syncedCount.collectAsState()

    // Adaptive(150.dp) fits as many columns as the width allows: on a 360dp screen, 344dp remain
    // after padding, and (344+8)/(150+8) gives 2 columns.
    Scaffold(topBar = { AppTopBar("Search") }) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // maxLineSpan stretches the field across every column, whatever count Adaptive chose.
            item(span = { GridItemSpan(maxLineSpan) }) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = {
                        query.value = it
                        viewModel.search(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search anime") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    trailingIcon = {
                        if (query.value.isNotEmpty()) {
                            // Both steps are needed: resetting only the local value would leave
                            // the view model holding the old query.
                            IconButton(onClick = { query.value = ""; viewModel.search("") }) {
                                Icon(Icons.Filled.Close, contentDescription = "Clear search")
                            }
                        }
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
                )
            }
            // While syncing it shows the progress text, otherwise the count, e.g. "42 titles".
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    if (isSyncing) "Syncing catalogue…" else "$syncedCount titles",
                    color = Color(0xFF8E8E98),
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
            // isNotBlank here versus isNotEmpty for the clear icon: a query of only spaces shows
            // the clear button yet still lists recents and suggestions.
            if (query.value.isNotBlank()) {
                // This row is added before the results helper, not instead of it, so the helper
                // still runs.
                if (searchResults.value.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("No results", color = Color(0xFF8E8E98), modifier = Modifier.padding(8.dp))
                    }
                }
                // The helper's return value is invoked with this grid scope, so its items join the
                // same grid after the rows above.
                SearchResultsGrid(searchResults, viewModel, onOpenDetails, query)(this)
            } else {
                if (recentSearches.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { SectionHeader("Recent Searches") }
                    // Each recent query becomes its own full-width row, in the order the flow
                    // emits them.
                    recentSearches.forEach { recent ->
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            // Tapping a row acts like typing that text: the field shows it and the
                            // view model searches it.
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .clickable { query.value = recent; viewModel.search(recent) }
                                    .padding(start = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Filled.History, contentDescription = null, tint = Color(0xFF8E8E98), modifier = Modifier.size(18.dp))
                                Text(recent, modifier = Modifier.weight(1f).padding(start = 12.dp))
                                // Removal goes only through the view model; the row disappears
                                // when recentSearches emits the shorter list.
                                IconButton(onClick = { viewModel.removeRecentSearch(recent) }) {
                                    Icon(Icons.Filled.Close, contentDescription = "Remove $recent", tint = Color(0xFF8E8E98))
                                }
                            }
                        }
                    }
                }
                // This header always appears for a blank query, even with no recent searches.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    SectionHeader("Suggested for You", trailingContent = {
                        IconButton(onClick = { viewModel.refreshDiscover() }) {
                            Icon(Icons.Filled.Refresh, contentDescription = "Refresh suggestions", tint = accentOrange)
                        }
                    })
                }
                // Invoked with this grid scope like the results helper, so suggestions follow the
                // header.
                SuggestedAnimeGrid(suggestedAnime, onOpenDetails)(this)
            }
        }
    }
}
