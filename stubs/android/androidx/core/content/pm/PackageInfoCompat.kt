// Stand-in for androidx.core.content.pm.PackageInfoCompat (an AAR that Maven Central does not
// serve): hands on to the framework's PackageInfo.
package androidx.core.content.pm

import android.content.pm.PackageInfo

object PackageInfoCompat {
    /**
     * Lacks the library's pre-Pie versionCode fallback.
     */
    fun getLongVersionCode(info: PackageInfo): Long = info.longVersionCode
}
