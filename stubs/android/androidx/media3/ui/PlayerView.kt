// Stand-in for androidx.media3.ui (an AAR that Maven Central does not serve): the player view
// holds its player and a subtitle view that keeps the caption style; it draws no video.
package androidx.media3.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer

class CaptionStyleCompat(
    val foregroundColor: Int,
    val backgroundColor: Int,
    val windowColor: Int,
    val edgeType: Int,
    val edgeColor: Int,
    val typeface: Typeface?
) {
    companion object {
        const val EDGE_TYPE_NONE = 0
        const val EDGE_TYPE_OUTLINE = 1
        const val EDGE_TYPE_DROP_SHADOW = 2
    }
}

class SubtitleView(context: Context) : FrameLayout(context) {
    var style: CaptionStyleCompat? = null
        private set
    var textSizeFraction = 0f
        private set
    var bottomPaddingFraction = 0f
        private set

    fun setStyle(style: CaptionStyleCompat) { this.style = style }
    fun setFractionalTextSize(fraction: Float) { textSizeFraction = fraction }
    fun setBottomPaddingFraction(fraction: Float) { bottomPaddingFraction = fraction }
}

class PlayerView(context: Context) : FrameLayout(context) {
    var player: ExoPlayer? = null
    var useController = true
    val subtitleView: SubtitleView? = SubtitleView(context)
}
