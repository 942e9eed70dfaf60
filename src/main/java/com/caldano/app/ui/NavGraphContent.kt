/*
 * Factories build the content lambda of each route and the argument builders the routes declare.
 * Each content lambda receives the animation scope and its back stack entry, and it navigates
 * through the shared controller using Screen routes built with createRoute. The argument builders
 * fix the types and defaults that playerScreenContent reads back from the entry's arguments, so a
 * change to one side must be matched on the other.
 */
package com.caldano.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.caldano.app.ui.screens.DownloadsScreen
import com.caldano.app.ui.screens.HomeScreen
import com.caldano.app.ui.screens.LibraryScreen
import com.caldano.app.ui.screens.MainViewModel
import com.caldano.app.ui.screens.PlayerScreen
import com.caldano.app.ui.screens.SearchScreen
import com.caldano.app.ui.screens.SearchViewModel
import com.caldano.app.ui.screens.SplashScreen
import com.caldano.app.ui.screens.UiState

// The destinations of AppNavGraphBuilder: each builds the content of one route.

private typealias DestinationContent = @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit

/**
 * Reads LocalContext inside the composable, so the application object is looked up each time the
 * splash destination is composed.
 */
internal fun splashScreenContent(controller: NavHostController): DestinationContent = {
                val context = androidx.compose.ui.platform.LocalContext.current
                // The application object must be an CaldaNoApp; any other type makes this cast
                // throw.
                val app = context.applicationContext as com.caldano.app.CaldaNoApp
                SplashScreen(
                    settingsManager = app.settingsManager,
                    onFinished = {
                        controller.navigate(Screen.Home.route) {
                            // Splash is removed from the back stack, so back from Home leaves the
                            // app instead of showing the splash again.
                            popUpTo(Screen.Splash.route) { inclusive = true }
                        }
                    }
                )
}

/**
 * Resume passes the saved position as resumeMs, so the player starts there. The fourth value from
 * HomeScreen is discarded.
 */
internal fun homeScreenContent(mainVM: MainViewModel, controller: NavHostController): DestinationContent = {
    HomeScreen(
        mainVM,
        onOpenDetails = { id, title, poster -> controller.navigate(Screen.Details.createRoute(id, title, poster)) },
        onResumeWatching = { animeId, embedUrl, title, _, resumeMs ->
            controller.navigate(Screen.Player.createRoute(embedUrl, title, animeId, resumeMs = resumeMs))
        }
    )
}

/**
 * Both view models come from the caller, so Search shares the MainViewModel instance Home uses.
 */
internal fun searchScreenContent(mainVM: MainViewModel, searchVM: SearchViewModel, controller: NavHostController): DestinationContent = {
    // The titles Home has loaded join the search catalogue.
    val home = mainVM.uiState.collectAsState().value
    LaunchedEffect(home) {
        // The effect restarts on every new Home state. Each Success value hands its full list to
        // addLiveAnime again, and loading or error states add nothing.
        if (home is UiState.Success) searchVM.addLiveAnime(home.animes)
    }
    SearchScreen(searchVM, onOpenDetails = { controller.navigate(Screen.Details.createRoute(it.id, it.title, it.poster)) })
}

internal fun libraryScreenContent(controller: NavHostController): DestinationContent = {
    // Scoped to the activity, like the view models of AppNavigation.
    val owner = androidx.compose.ui.platform.LocalContext.current as ComponentActivity
    LibraryScreen(viewModel(owner), onOpenDetails = { id, title, poster -> controller.navigate(Screen.Details.createRoute(id, title, poster)) })
}

internal fun downloadsScreenContent(controller: NavHostController): DestinationContent = {
    DownloadsScreen(onOpenDetails = { id, title, poster -> controller.navigate(Screen.Details.createRoute(id, title, poster)) })
}

/**
 * Returns the shared settingsDestination value instead of building a new lambda.
 */
internal fun settingsScreenContent(): DestinationContent = settingsDestination

/**
 * Pops whatever is on top, returning to the screen that opened Details.
 */
internal fun detailsBackAction(controller: NavHostController): () -> Unit = { controller.popBackStack() }

/**
 * No resume position is passed here, unlike the resume path in homeScreenContent.
 */
internal fun detailsPlayAction(controller: NavHostController): (Int, String, String) -> Unit = { animeId, title, embedUrl ->
    controller.navigate(Screen.Player.createRoute(embedUrl, title, animeId))
}

/**
 * Missing embedUrl or title become empty strings. A missing or non-numeric animeId becomes null,
 * and PlayerScreen then loads no series info and records no progress.
 */
internal fun playerScreenContent(controller: NavHostController): DestinationContent = { backStack ->
    val args = backStack.arguments
    PlayerScreen(
        embedUrl = args?.getString("embedUrl").orEmpty(),
        animeTitle = args?.getString("title").orEmpty(),
        animeId = args?.getString("animeId")?.toIntOrNull(),
        episodes = parseEpisodesJson(args?.getString("epJson")),
        // A missing position starts playback at index 0.
        episodeIndex = args?.getInt("epIndex") ?: 0,
        resumeMs = args?.getLong("resumeMs") ?: 0L,
        onBack = { controller.popBackStack() }
    )
}

/**
 * defaultValue is set only when there is a default or the argument may be null. titleArgument gets
 * defaultValue null and becomes optional, and playerTitleArgument gets "". A non-nullable argument
 * with a null default gets no default and stays required.
 */
private fun stringArgument(nullable: Boolean, default: String?): NavArgumentBuilder.() -> Unit = {
    type = NavType.StringType
    this.nullable = nullable
    if (default != null || nullable) defaultValue = default
}

/**
 * Required string with no default; the route must always supply it.
 */
internal fun animeIdArgument(): NavArgumentBuilder.() -> Unit = { type = NavType.StringType }
internal fun titleArgument() = stringArgument(nullable = true, default = null)
internal fun posterArgument() = stringArgument(nullable = true, default = null)
internal fun embedUrlArgument(): NavArgumentBuilder.() -> Unit = { type = NavType.StringType }
internal fun playerTitleArgument() = stringArgument(nullable = false, default = "")
/**
 * The player's anime id travels as a nullable string, which is why playerScreenContent parses it
 * with toIntOrNull.
 */
internal fun playerAnimeIdArgument() = stringArgument(nullable = true, default = null)
/**
 * Defaults to the text of an empty JSON array, so the player receives an empty episode list when
 * none is given.
 */
internal fun epJsonArgument() = stringArgument(nullable = false, default = "[]")
/**
 * Both defaults are 0, matching the fallbacks playerScreenContent applies when reading them.
 */
internal fun epIndexArgument(): NavArgumentBuilder.() -> Unit = { type = NavType.IntType; defaultValue = 0 }
internal fun resumeMsArgument(): NavArgumentBuilder.() -> Unit = { type = NavType.LongType; defaultValue = 0L }
