package com.caldano.app.ui.screens

/** No-op default click handler for an anime card. */
private object AnimeCardNoOp : () -> Unit { override fun invoke() {} }
