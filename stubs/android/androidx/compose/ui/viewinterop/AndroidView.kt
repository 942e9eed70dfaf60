// Stand-in for the Android-only androidx.compose.ui.viewinterop.AndroidView: creates the view
// with the context and calls update on it; the view itself is drawn as a plain box.
package androidx.compose.ui.viewinterop

import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (android.content.Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    SideEffect { update(view) }
    // An empty Box; unlike Compose, the view is never attached or drawn.
    Box(modifier)
}
