/*
 * Builds the app's navigation shell: a Scaffold whose bottom bar switches between five tab
 * screens, wrapped around a NavHost that starts at the splash route. The nav controller and the
 * two view models are created once here and handed to AppNavGraphBuilder, so every destination in
 * the graph shares those instances. The bar reads the controller's current back stack entry to
 * decide both whether it appears and which tab is highlighted. A separate helper turns a stored
 * JSON string into a list of episode snapshots and falls back to an empty list on any problem.
 */
package com.caldano.app.ui

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import com.caldano.app.ui.components.accentOrange
import com.caldano.app.ui.screens.MainViewModel
import com.caldano.app.ui.screens.SearchViewModel

@Composable
fun AppNavigation() {
    val controller = rememberNavController()
    // Obtained from the enclosing ViewModelStoreOwner rather than per destination, so screens
    // built by the graph builder see the same state.
    val mainVM: MainViewModel = viewModel()
    val searchVM: SearchViewModel = viewModel()
    // The list order is the left-to-right tab order, and the same list decides which routes show
    // the bar.
    val bottomTabs = listOf(Screen.Home, Screen.Search, Screen.Library, Screen.Downloads, Screen.Settings)

    Scaffold(
        contentWindowInsets = WindowInsets(0.dp), // content gets no extra insets from the scaffold
        bottomBar = {
            val backStack by controller.currentBackStackEntryAsState()
            val currentDest = backStack?.destination
            val showBottomBar = bottomTabs.any { it.route == currentDest?.route }

            if (showBottomBar) {
                // Composed only when the current route exactly equals a tab route, so Splash and
                // any other route hide the bar; the bar applies the navigation-bar insets itself
                // because the scaffold passes none to its content.
                NavigationBar(
                    containerColor = Color(0xFF17171C),
                    tonalElevation = 0.dp,
                    windowInsets = WindowInsets.navigationBars
                ) {
                    // Selection walks the destination hierarchy, so a tab stays lit when the
                    // current destination sits inside a parent whose route matches it.
                    bottomTabs.forEach { screen ->
                        val selected = currentDest?.hierarchy?.any { it.route == screen.route } == true
                        // Each tab screen needs a non-null icon, because the icon slot unwraps it
                        // with the not-null operator.
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                controller.navigate(screen.route) {
                                    // Clearing back to the graph's start destination keeps tab
                                    // switches from stacking entries, and saveState keeps each
                                    // tab's stack for later.
                                    popUpTo(controller.graph.findStartDestination().id) { saveState = true }
                                    // Tapping the tab that is already on top reuses that entry
                                    // instead of pushing a copy.
                                    launchSingleTop = true
                                    // Brings back the stack saved when this tab was last left.
                                    restoreState = true
                                }
                            },
                            icon = { Icon(screen.icon!!, screen.title) },
                            label = { Text(screen.title, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = accentOrange,
                                selectedTextColor = accentOrange,
                                indicatorColor = accentOrange.copy(alpha = 0.16f),
                                unselectedIconColor = Color(0xFF8E8E98),
                                unselectedTextColor = Color(0xFF8E8E98)
                            )
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = controller,
            startDestination = Screen.Splash.route,
            modifier = Modifier
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
            enterTransition = { slideInHorizontally { fullWidth -> fullWidth / 12 } + fadeIn(tween(250)) },
            exitTransition = { slideOutHorizontally { fullWidth -> -fullWidth / 12 } + fadeOut(tween(200)) },
            popEnterTransition = { slideInHorizontally { fullWidth -> -fullWidth / 12 } + fadeIn(tween(250)) },
            popExitTransition = { slideOutHorizontally { fullWidth -> fullWidth / 12 } + fadeOut(tween(200)) },
            builder = AppNavGraphBuilder(controller, mainVM, searchVM)
        )
    }
}

internal fun parseEpisodesJson(json: String?): List<com.caldano.app.data.model.EpisodeSnapshot> {
    if (json.isNullOrBlank()) return emptyList()
    return try {
        // The anonymous TypeToken subclass keeps the List element type at runtime; a null result
        // from Gson, such as for the input "null", becomes an empty list.
        com.google.gson.Gson().fromJson(json, object : com.google.gson.reflect.TypeToken<List<com.caldano.app.data.model.EpisodeSnapshot>>() {}.type) ?: emptyList()
    } catch (_: Exception) {
        // Malformed JSON or a type mismatch yields an empty list instead of throwing to the
        // caller.
        emptyList()
    }
}
