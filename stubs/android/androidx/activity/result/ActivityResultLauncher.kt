// Stand-in for androidx.activity.result.ActivityResultLauncher (an AAR that Maven Central does
// not serve).
package androidx.activity.result

/**
 * Only launch(input) exists here; the library also has unregister and getContract.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
