// Stand-in for androidx.lifecycle.AndroidViewModel (an AAR that Maven Central does not serve):
// a ViewModel that holds its Application.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
