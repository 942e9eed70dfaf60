/*
 * Registers the app's navigation destinations on a NavGraphBuilder, tying each route to screen
 * content built by factory helpers that take the nav controller and the view models. The class is
 * itself a NavGraphBuilder-to-Unit function, so it can be passed wherever a graph-building lambda
 * is expected. Calling it adds all eight destinations in one pass.
 */
package com.caldano.app.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.caldano.app.ui.screens.DetailsScreen
import com.caldano.app.ui.screens.MainViewModel
import com.caldano.app.ui.screens.SearchViewModel

/**
 * The same mainViewModel instance goes to both the Home and Search content, so any state it holds
 * is shared between those two destinations.
 */
internal class AppNavGraphBuilder(
    private val navController: NavHostController,
    private val mainViewModel: MainViewModel,
    private val searchViewModel: SearchViewModel
) : (NavGraphBuilder) -> Unit {
    override fun invoke(navGraphBuilder: NavGraphBuilder) {
        navGraphBuilder.composable(route = Screen.Splash.route, content = splashScreenContent(navController))
        navGraphBuilder.composable(route = Screen.Home.route, content = homeScreenContent(mainViewModel, navController))
        navGraphBuilder.composable(route = Screen.Search.route, content = searchScreenContent(mainViewModel, searchViewModel, navController))
        navGraphBuilder.composable(route = Screen.Library.route, content = libraryScreenContent(navController))
        navGraphBuilder.composable(route = Screen.Downloads.route, content = downloadsScreenContent(navController))
        navGraphBuilder.composable(route = Screen.Settings.route, content = settingsScreenContent())
        // Details reads its arguments from the back stack entry as strings. An animeId of "42"
        // becomes 42, while "abc" or a missing id makes the content return before drawing. A
        // missing title falls back to "Anime", and a blank poster becomes null.
        navGraphBuilder.composable(
            route = Screen.Details.route,
            arguments = listOf(
                navArgument(name = "animeId", builder = animeIdArgument()),
                navArgument(name = "title", builder = titleArgument()),
                navArgument(name = "poster", builder = posterArgument())
            ),
            content = { backStackEntry ->
                // Without a valid anime id the destination shows nothing
                val animeId = backStackEntry.arguments?.getString("animeId")?.toIntOrNull() ?: return@composable
                DetailsScreen(
                    animeId = animeId,
                    animeTitle = backStackEntry.arguments?.getString("title") ?: "Anime",
                    animePoster = backStackEntry.arguments?.getString("poster")?.takeIf { it.isNotBlank() },
                    onBack = detailsBackAction(navController),
                    onWatch = detailsPlayAction(navController)
                )
            }
        )
        // Player declares six arguments but reads none of them here. Its content comes entirely
        // from playerScreenContent, which receives only navController.
        navGraphBuilder.composable(
            route = Screen.Player.route,
            arguments = listOf(
                navArgument(name = "embedUrl", builder = embedUrlArgument()),
                navArgument(name = "title", builder = playerTitleArgument()),
                navArgument(name = "animeId", builder = playerAnimeIdArgument()),
                navArgument(name = "epJson", builder = epJsonArgument()),
                navArgument(name = "epIndex", builder = epIndexArgument()),
                navArgument(name = "resumeMs", builder = resumeMsArgument())
            ),
            content = playerScreenContent(navController)
        )
    }
}
