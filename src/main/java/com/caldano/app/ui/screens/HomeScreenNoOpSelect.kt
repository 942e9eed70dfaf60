package com.caldano.app.ui.screens

/** No-op default handler for selecting an anime on the home screen. */
private object HomeScreenNoOpSelect : (Int, String, String?) -> Unit {
    /**
     * Every argument is ignored, so selecting an anime does nothing.
     */
    override fun invoke(animeId: Int, title: String, imageUrl: String?) {}
}
