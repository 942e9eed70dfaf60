// Stand-in for androidx.core.content.ContextCompat (an AAR that Maven Central does not serve):
// hands on to the framework calls it wraps.
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    fun startForegroundService(context: Context, intent: Intent) {
        // Lacks the library's pre-Oreo startService fallback.
        context.startForegroundService(intent)
    }
}
