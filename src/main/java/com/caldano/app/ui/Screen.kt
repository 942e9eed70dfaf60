/*
 * Lists the navigation destinations as a sealed set of objects, each with a route pattern, a title
 * and an optional icon. Details and Player declare argument placeholders in their routes and
 * provide createRoute helpers that fill them with URI-encoded values. The encoding lets titles,
 * URLs and JSON survive as path or query segments.
 */
package com.caldano.app.ui

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * icon defaults to null, so Splash, Details and Player have no icon.
 */
sealed class Screen(val route: String, val title: String, val icon: ImageVector? = null) {
    object Splash : Screen("splash", "Splash")
    object Home : Screen("home", "Home", Icons.Filled.Home)
    object Library : Screen("library", "Library", Icons.Filled.Star)
    object Settings : Screen("settings", "Settings", Icons.Filled.Settings)
    object Downloads : Screen("downloads", "Downloads", Icons.Filled.Download)
    object Search : Screen("search", "Search", Icons.Filled.Search)
    object Details : Screen(
        "details/{animeId}?title={title}&poster={poster}", "Details"
    ) {
        /**
         * A null poster becomes an empty query value; for example, createRoute(5, "A B") gives
         * "details/5?title=A%20B&poster=".
         */
        fun createRoute(animeId: Int, animeTitle: String, poster: String? = null): String =
            "details/$animeId?title=${Uri.encode(animeTitle)}&poster=${Uri.encode(poster ?: "")}"
    }
    object Player : Screen(
        "player/{embedUrl}?title={title}&animeId={animeId}&epJson={epJson}&epIndex={epIndex}&resumeMs={resumeMs}", "Player"
    ) {
        /**
         * embedUrl is encoded so its slashes do not split the path, and animeId is left out
         * entirely when null. For example, createRoute("x") gives
         * "player/x?title=&epJson=%5B%5D&epIndex=0&resumeMs=0", where "[]" stands for an empty
         * episode list.
         */
        fun createRoute(
            embedUrl: String,
            animeTitle: String = "",
            animeId: Int? = null,
            episodesJson: String = "[]",
            episodeIndex: Int = 0,
            resumeMs: Long = 0
        ): String =
            "player/${
                Uri.encode(embedUrl)
            }?title=${Uri.encode(animeTitle)}${
                if (animeId != null) "&animeId=$animeId" else ""
            }&epJson=${Uri.encode(episodesJson)}&epIndex=$episodeIndex&resumeMs=$resumeMs"
    }
}
