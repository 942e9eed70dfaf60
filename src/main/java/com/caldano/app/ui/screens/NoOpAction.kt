package com.caldano.app.ui.screens

// Click handler that does nothing
internal object NoOpAction : () -> Unit {
    /**
     * This is a singleton, so all uses share one instance, and calling it never changes state.
     */
    override fun invoke() {}
}
