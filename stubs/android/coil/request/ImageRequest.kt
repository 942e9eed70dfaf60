// Stand-in for Coil 2's coil.request.ImageRequest (an AAR that Maven Central does not serve):
// keeps what is to be loaded; coil.compose.AsyncImage hands it on to Coil 3.
package coil.request

import android.content.Context

class ImageRequest private constructor(val data: Any?, val crossfade: Boolean) {
    class Builder(private val context: Context) {
        private var data: Any? = null
        private var crossfade = false

        fun data(data: Any?) = apply { this.data = data }
        fun crossfade(enable: Boolean) = apply { crossfade = enable }
        fun build() = ImageRequest(data, crossfade)
    }
}
