package com.melrotec.miuix.cardface

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Minimal stand-in for androidx.compose.ui:ui-test-junit4 (which is not on Maven Central):
 * finds the Compose root in an Activity and reads/acts on its semantics tree.
 */
object ComposeProbe {
    private fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }

    fun root(activity: Activity): ViewRootForTest =
        find(activity.window.decorView) ?: error("no Compose root in ${activity.window.decorView}")

    /** All semantics nodes, merged (as a user / accessibility sees them). */
    fun nodes(activity: Activity): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root(activity).semanticsOwner.rootSemanticsNode)
        return out
    }

    fun text(node: SemanticsNode): String =
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: ""

    fun tag(node: SemanticsNode): String? = node.config.getOrNull(SemanticsProperties.TestTag)

    fun byText(activity: Activity, text: String): SemanticsNode =
        nodes(activity).firstOrNull { text(it) == text }
            ?: error("no node with text '$text'; tree:\n" + dump(activity))

    fun byTag(activity: Activity, tag: String): SemanticsNode =
        nodes(activity).firstOrNull { tag(it) == tag } ?: error("no node tagged '$tag'; tree:\n" + dump(activity))

    fun isDisplayed(activity: Activity, node: SemanticsNode): Boolean {
        val b = node.boundsInRoot
        val v = root(activity).view
        return node.layoutInfo.isPlaced && b.width > 0 && b.height > 0 &&
            b.left < v.width && b.top < v.height && b.right > 0 && b.bottom > 0
    }

    fun click(node: SemanticsNode) {
        val action = node.config.getOrNull(SemanticsActions.OnClick)?.action ?: error("node not clickable: $node")
        action.invoke()
    }

    /** Lets the main looper run ~[frames] vsync frames so recomposition, layout and animations happen. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun settle(frames: Int = 60) {
        repostUiDispatch()
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        repeat(frames) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Robolectric draws no frames and Compose lays out when drawn: lay out each window's root here.
            (windows.get(global) as List<*>).filterIsInstance<View>().forEach { find(it)?.measureAndLayoutForTest() }
        }
    }

    /**
     * Compose's main dispatcher is static; a dispatch it posted when an earlier test ended went with that
     * test's looper queue, its "scheduled" flags stay set and nothing runs again. Clear them and post anew.
     */
    private fun repostUiDispatch() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(d, false)
        d.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** Settles until [condition] holds (background work such as Dispatchers.IO may need real time). */
    fun settleUntil(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle(4)
            if (condition()) return
            if (System.currentTimeMillis() > end) error("condition not met within ${timeoutMs}ms")
            Thread.sleep(10)
        }
    }

    fun dump(activity: Activity): String = nodes(activity).joinToString("\n") {
        "  #${it.id} tag=${tag(it)} text='${text(it)}' bounds=${it.boundsInRoot}"
    }

    /** Draws the whole window (decor view) into a bitmap and writes it as PNG. Needs @GraphicsMode(NATIVE). */
    fun screenshot(activity: Activity, file: File): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    /**
     * androidx.core FileProvider caches its roots per authority in a static map; Robolectric gives every
     * test a new data dir, so a root cached by an earlier test in the same sandbox no longer matches.
     */
    fun resetFileProviderCache() {
        val field = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        field.isAccessible = true
        (field.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The native graphics runtime looks up its java.nio classes once, on first use. Left to the app's
     * image loading, that lookup now and then fails and aborts the JVM ("Class not found:
     * java/nio/FloatBuffer"); a buffer copy on the test thread does it first.
     */
    fun initNativeGraphics() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
    }

    val outDir: File get() = File(System.getProperty("cardface.outDir") ?: "target")
}
