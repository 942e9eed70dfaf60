// Stand-in for androidx.core.view's window helpers (an AAR that Maven Central does not serve):
// each hands on to the framework call it wraps.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets

object WindowCompat {
    /**
     * view is ignored; the library uses it on older Android.
     */
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window)
}

class WindowInsetsControllerCompat(private val window: Window) {
    fun show(types: Int) { window.insetsController?.show(types) }
}

class WindowInsetsCompat {
    object Type {
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}
