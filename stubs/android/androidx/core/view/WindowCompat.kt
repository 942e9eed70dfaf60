// Stand-in for androidx.core.view's window helpers (an AAR that Maven Central does not serve):
// each hands on to the framework call it wraps.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object WindowCompat {
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window)

    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
    }
}

class WindowInsetsControllerCompat(private val window: Window) {
    var systemBarsBehavior: Int
        get() = window.insetsController?.systemBarsBehavior ?: 0
        set(value) { window.insetsController?.systemBarsBehavior = value }

    fun show(types: Int) { window.insetsController?.show(types) }
    fun hide(types: Int) { window.insetsController?.hide(types) }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

class WindowInsetsCompat {
    object Type {
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}
