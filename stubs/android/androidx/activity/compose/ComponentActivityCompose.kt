// Stand-in for androidx.activity.compose (an AAR that Maven Central does not serve): setContent
// keeps the content on the activity, inside the composition locals that Android provides;
// rememberLauncherForActivityResult hands on to the activity's requestPermissions and
// startActivityForResult and their results.
package androidx.activity.compose

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import java.util.concurrent.atomic.AtomicInteger

/**
 * Here it only stores the content on the activity and ignores parent; the library also sets a
 * ComposeView as the content view.
 */
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalViewModelStoreOwner provides activity,
            content = content
        )
    }
}

private val nextRequestCode = AtomicInteger(1000)

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(contract) {
        val code = nextRequestCode.getAndIncrement()
        object : ActivityResultLauncher<I>() {
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            override fun launch(input: I) {
                // Contracts other than these two do nothing when launched here, unlike the
                // library, which launches any contract.
                when (contract) {
                    is ActivityResultContracts.RequestPermission -> {
                        activity.permissionCallbacks[code] = { granted -> currentOnResult.value(granted as O) }
                        activity.requestPermissions(arrayOf(input as String), code)
                    }
                    is ActivityResultContracts.StartActivityForResult -> {
                        activity.resultCallbacks[code] = { resultCode, data ->
                            currentOnResult.value(ActivityResultContracts.ActivityResult(resultCode, data) as O)
                        }
                        activity.startActivityForResult(input as Intent, code)
                    }
                }
            }
        }
    }
}
