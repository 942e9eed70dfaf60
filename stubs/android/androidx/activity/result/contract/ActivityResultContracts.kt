// Stand-in for androidx.activity.result (an AAR that Maven Central does not serve): the two
// contracts the app uses and the launcher that starts them.
package androidx.activity.result.contract

import android.content.Intent

/**
 * These contracts lack the library's createIntent and parseResult.
 */
abstract class ActivityResultContract<I, O>

class ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>()
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>()
    class ActivityResult(val resultCode: Int, val data: Intent?)
}
