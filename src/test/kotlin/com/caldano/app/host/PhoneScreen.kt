/*
 * Renders the activity's Compose content in a headless ComposeScene on a Skia raster surface and
 * drives time by hand. Each frame idles Robolectric's main Looper for 16 ms, flushes snapshot
 * changes and renders at a clock that also timestamps pointer events. Queries walk the semantics
 * trees of every owner the scene reports, so dialogs and popups are searched too. Actions use
 * semantics actions where they can and otherwise fall back to synthetic touches. Snapshot
 * notifications are taken over before the scene is built.
 */
package com.caldano.app.host

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import java.time.Duration

/**
 * The phone's screen for tests and the launcher: a headless Compose scene on Robolectric's main
 * thread that draws the activity's content, finds nodes by their text and acts on them.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class PhoneScreen(activity: ComponentActivity, private val width: Int = 1080, private val height: Int = 2340) {
    /**
     * The screen rectangle in pixels, used to check that elements fit on screen.
     */
    val bounds = Rect(0f, 0f, width.toFloat(), height.toFloat())
    /**
     * Insertion order is kept, so owners added later, such as dialogs, are walked last, and find's
     * lastOrNull prefers their nodes.
     */
    private val owners = LinkedHashSet<SemanticsOwner>()

    init {
        // This runs before the scene below is built, so the snapshot manager is already marked as
        // started by then.
        keepSnapshotsOnThisThread()
    }

    private val surface = Surface.makeRasterN32Premul(width, height)
    /**
     * The scene's clock in nanoseconds, advanced 16 ms per frame; pointer events use the same
     * clock in milliseconds.
     */
    private var nanos = 0L
    private val scene: ComposeScene = CanvasLayersComposeScene(
        density = Density(2.75f),
        size = IntSize(width, height),
        coroutineContext = Dispatchers.Main,
        composeSceneContext = object : ComposeSceneContext {
            override val platformContext = object : PlatformContext by PlatformContext.Empty {
                // A focused window of the screen's size, so that dialogs are centred on it.
                override val windowInfo = object : WindowInfo {
                    override val isWindowFocused = true
                    override val containerSize = IntSize(width, height)
                }
                override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
                    // Every root that appears, including those of dialogs and popups, is recorded
                    // here for nodes().
                    override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { owners += semanticsOwner }
                    override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { owners -= semanticsOwner }
                    override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}
                    override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
                }
            }
        }
    )

    init {
        scene.setContent(checkNotNull(activity.content) { "the activity set no content" })
        // The first frame renders straight away, so the semantics owners exist before any query.
        frame()
    }

    /** One frame: the main Looper's clock moves 16 ms, then the scene draws. */
    fun frame() {
        // Timers and posted work due within the next 16 ms run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // State written outside composition (clicks, flows) reaches the scene as the platform's
        // snapshot manager would send it.
        Snapshot.sendApplyNotifications()
        nanos += 16_000_000L
        scene.render(surface.canvas.asComposeCanvas(), nanos)
        // The second idle runs work posted during rendering, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Frames until the condition holds; IO threads get real time between frames. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The deadline is wall-clock time, because the wait also covers real threads doing IO.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what; on screen: ${texts()}")
            frame()
            // Five real milliseconds let background threads make progress between frames.
            Thread.sleep(5)
        }
    }

    /** Frames for this much app time. */
    fun advance(ms: Long) = repeat((ms / 16).toInt().coerceAtLeast(1)) { frame(); Thread.sleep(1) }

    fun waitForText(text: String, timeoutMs: Long = 20_000, exact: Boolean = false) =
        waitUntil("\"$text\"", timeoutMs) { if (exact) count(text) > 0 else has(text) }

    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        // Pre-order walk: each parent comes before its children.
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        owners.toList().forEach { walk(it.rootSemanticsNode) }
        return out
    }

    /**
     * A node's labels are its texts, its content descriptions and an editable field's value, so
     * icons and the contents of fields can be found by text.
     */
    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap(::labels)

    fun has(text: String) = nodes().any { n -> labels(n).any { it.contains(text) } }

    fun count(text: String) = nodes().count { n -> labels(n).any { it == text } }

    /**
     * The last match in walk order wins, so a dialog's node beats the same text behind it, and a
     * child beats its parent.
     */
    private fun find(text: String, exact: Boolean): SemanticsNode =
        nodes().lastOrNull { n -> labels(n).any { if (exact) it == text else it.contains(text) } }
            ?: throw AssertionError("No \"$text\" on screen: ${texts()}")

    private fun center(text: String, exact: Boolean) = find(text, exact).boundsInWindow.center

    /** The texts of the clickable element around this text. */
    fun row(text: String): List<String> {
        // Climbs to the nearest ancestor with a click action; with none, the node's own labels are
        // returned.
        var n: SemanticsNode? = find(text, true)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return labels(n ?: find(text, true))
    }

    /** Moves the app's clock at once, then draws a frame. */
    fun skip(ms: Long) {
        // Unlike advance, the whole span passes in one jump, followed by a single frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        frame()
    }

    /** Clicks the clickable node around this text, else taps its centre. */
    fun click(text: String, exact: Boolean = true) {
        var n: SemanticsNode? = find(text, exact)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action
        if (action != null) {
            action()
            frame()
        } else {
            // With no click action anywhere up the tree, the tap goes to the node's centre in
            // window coordinates.
            tap(center(text, exact))
        }
    }

    fun tap(at: Offset) {
        // A frame between press and release puts the two events 16 ms apart, so gesture detectors
        // see a real tap.
        pointer(PointerEventType.Press, at)
        frame()
        pointer(PointerEventType.Release, at)
        frame()
    }

    /** Two taps in quick succession at the same place. */
    fun doubleTap(at: Offset) {
        tap(at)
        // The taps are 50 ms apart; the 400 ms afterwards let the gesture settle.
        advance(50)
        tap(at)
        advance(400)
    }

    fun drag(from: Offset, to: Offset, steps: Int = 10) {
        pointer(PointerEventType.Press, from)
        for (i in 1..steps) {
            // For example, ten steps from x 150 to x 750 move 60 px each, and the last one lands
            // on the target.
            pointer(PointerEventType.Move, from + (to - from) * (i / steps.toFloat()))
            frame()
        }
        pointer(PointerEventType.Release, to)
        frame()
    }

    /** The node's whole box in the window, not clipped to what is shown. */
    fun boundsOf(text: String, exact: Boolean = true) = find(text, exact).let { Rect(it.positionInWindow, it.size.toSize()) }

    /** Types into the text field that shows this text (its placeholder or its value). */
    fun type(fieldText: String, value: String) {
        // Takes the last editable node with a matching label, whether that label is the
        // placeholder or the current value.
        val field = nodes().lastOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null && labels(n).any { it.contains(fieldText) } }
            ?: throw AssertionError("No text field \"$fieldText\": ${texts()}")
        // SetText replaces the whole value at once rather than typing key by key.
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        frame()
    }

    /** Scrolls the first scrollable node on screen by dy pixels. */
    fun scroll(dy: Float) {
        // Takes the first scrollable node in walk order and scrolls it by 0 horizontally and dy
        // vertically.
        val n = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: throw AssertionError("nothing scrollable")
        n.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
        frame()
    }

    private fun pointer(type: PointerEventType, at: Offset) {
        // The timestamp comes from the scene's clock, so gesture timing follows frames rather than
        // wall time.
        scene.sendPointerEvent(type, at, type = PointerType.Touch, timeMillis = nanos / 1_000_000)
    }

    fun screenshot(name: String): File {
        // A fresh frame ensures the image shows the current state.
        frame()
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        // checkNotNull turns a failed encode into an exception instead of an empty file.
        file.writeBytes(checkNotNull(surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)).bytes)
        return file
    }

    fun close() = scene.close()

    private companion object {
        /**
         * Compose for the desktop sends snapshot notifications from the AWT thread, beside
         * Robolectric's main thread; marked as started, it leaves them to frame().
         */
        fun keepSnapshotsOnThisThread() {
            // Reaches the manager's started flag through reflection, since the flag is private.
            val manager = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager")
            val wrapper = manager.getDeclaredMethod("access\$getGlobalSnapshotManager\$VolatileWrapper\$atomicfu\$private")
                .apply { isAccessible = true }.invoke(null)
            @Suppress("UNCHECKED_CAST")
            val started = wrapper.javaClass.getDeclaredMethod("access\$getStarted\$volatile\$FU")
                .apply { isAccessible = true }.invoke(null) as AtomicIntegerFieldUpdater<Any>
            // The flag is set outright, so calling this again for another screen leaves it at 1.
            started.set(wrapper, 1)
        }
    }
}
