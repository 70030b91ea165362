/*
 * Runs user flows from MainActivity under Robolectric with native graphics: the editor's save and
 * apply, rename and delete in the gallery, the gallery poster, and the result of a crop batch.
 * seed runs before each test. It turns off the first-run flow and the update check, resets the
 * FileProvider cache and sets up native graphics. Helpers find nodes by exact text and call
 * semantics actions directly. Most tests seed images through ImageStore or URLs through AppPrefs
 * before launch, then check both the screen and the stored state.
 */
package com.melrotec.miuix.cardface.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.melrotec.miuix.cardface.ComposeProbe.byText
import com.melrotec.miuix.cardface.ComposeProbe.click
import com.melrotec.miuix.cardface.ComposeProbe.initNativeGraphics
import com.melrotec.miuix.cardface.ComposeProbe.nodes
import com.melrotec.miuix.cardface.ComposeProbe.resetFileProviderCache
import com.melrotec.miuix.cardface.ComposeProbe.settle
import com.melrotec.miuix.cardface.ComposeProbe.settleUntil
import com.melrotec.miuix.cardface.ComposeProbe.text
import com.melrotec.miuix.cardface.MainActivity
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.ImageStore
import com.melrotec.miuix.cardface.saveCroppedCard
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The editor's save and apply, the gallery's rename, delete and poster, and the crop batch summary. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorGalleryJobsTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val card = "http://127.0.0.1:9/cards/face-a.png"

    @Before fun seed() {
        AppPrefs(app).apply { firstRun = false; autoCheckUpdate = false }
        resetFileProviderCache()
        initNativeGraphics()
    }

    private fun picture(color: Int) = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle(120) }
    private fun shows(a: Activity, s: String) = nodes(a).any { text(it) == s }
    /**
     * Calls the node's OnLongClick action directly, because click only covers OnClick.
     */
    private fun longPress(a: Activity, s: String) =
        byText(a, s).config.getOrNull(SemanticsActions.OnLongClick)!!.action!!.invoke()

    @Test
    fun editorSavesCardMapsItAndReportsWalletRestartWithoutRoot() {
        AppPrefs(app).addCardUrls(listOf(card))
        ImageStore(app).save(picture(Color.BLUE), "pick.png")
        val controller = start()
        click(byText(controller.get(), "face-a.png")); settle()
        // The editor keeps its card across a restored back stack.
        controller.recreate(); settle(120)
        val a = controller.get()
        click(byText(a, "从图库选")); settle()
        click(byText(a, "pick")); settle()
        assertTrue(shows(a, "京津冀"))
        click(byText(a, "京津冀")); settle()
        click(byText(a, "保存并应用"))
        // Saving renders and stores the image off the main thread, so the wait allows up to 10 s.
        // The mapping must then point at a stored card- file.
        settleUntil(10_000) { shows(a, "已应用到卡包") }
        val name = AppPrefs(app).replacementFor(card)!!
        assertTrue(name.startsWith("card-"))
        assertNotNull(ImageStore(app).find(name))
        // No wallet and no root here: the push and the restart fail and the app tells the user.
        click(byText(a, "重启卡包"))
        settleUntil { shows(a, "请手动从后台划掉卡包，再重新打开") }
    }

    @Test
    fun galleryRenamesAndDeletesAndListFollows() {
        val store = ImageStore(app)
        store.save(picture(Color.RED), "alpha.png"); store.save(picture(Color.GREEN), "beta.png")
        val a = start().get()
        click(byText(a, "图库")); settle()
        longPress(a, "alpha"); settle()
        click(byText(a, "重命名")); settle()
        // The rename dialog's text field is the first node that accepts SetText.
        val field = nodes(a).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("gamma")); settle()
        click(byText(a, "保存")); settle()
        assertTrue(shows(a, "gamma") && !shows(a, "alpha"))
        assertTrue(store.find("gamma.png") != null && store.find("alpha.png") == null)

        longPress(a, "beta"); settle()
        // The first click picks delete from the long-press menu. The second confirms it in the
        // dialog, whose button has the same text.
        click(byText(a, "删除")); settle()
        click(byText(a, "删除")); settle()
        assertFalse(shows(a, "beta"))
        assertNull(store.find("beta.png"))
    }

    @Test
    fun galleryPreviewAndPosterHideTabsPosterSavesAndShares() {
        ImageStore(app).save(picture(Color.MAGENTA), "poster.png")
        val a = start().get()
        click(byText(a, "图库")); settle()
        click(byText(a, "poster")); settle()
        // The preview hides the tab bar, so the Settings tab label is gone until back is pressed.
        assertFalse(shows(a, "设置"))
        click(byText(a, "分享")); settle()
        settleUntil(10_000) { shows(a, "保存到相册") && !shows(a, "生成中…") }
        assertFalse(shows(a, "设置"))
        click(byText(a, "保存到相册")); settle()
        assertTrue(shows(a, "海报已保存到相册"))
        // Several nodes may read share at this point, so the last one is clicked, and the chooser
        // intent it starts is checked.
        click(nodes(a).last { text(it) == "分享" }); settle()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        a.onBackPressedDispatcher.onBackPressed(); settle()
        assertTrue(shows(a, "设置"))
    }

    /** Two crops in a batch: the summary counts every image, not the last one alone. */
    @Test
    fun cropBatchSummaryReportsAnyFailure() {
        // Each batch builds a fresh AppModel and a back stack of Gallery then Crop, then saves two
        // crops. With failFirst, the gallery directory is swapped for a plain file during the
        // first save only. Afterwards, nav must be back on Gallery, and the snackbar message is
        // returned, or null if there is none.
        fun batch(failFirst: Boolean): String? {
            val model = AppModel(app)
            val nav = NavState(listOf(Route(Page.Gallery), Route(Page.Crop)))
            model.startCropBatch(CropTarget.Gallery, listOf(Uri.parse("file:///a.png"), Uri.parse("file:///b.png")))
            repeat(2) { i ->
                val broken = failFirst && i == 0
                // The gallery directory turned into a file makes this save fail.
                if (broken) { model.store.dir.deleteRecursively(); model.store.dir.createNewFile() }
                runBlocking {
                    saveCroppedCard(app, picture(Color.CYAN), RectF(0f, 0f, 320f, 200f), model, nav, mutableStateOf(null), mutableStateOf(""))
                }
                if (broken) { model.store.dir.delete(); model.store.dir.mkdirs() }
            }
            assertEquals(Page.Gallery, nav.current.page)
            return model.snackbar.currentSnackbarData?.visuals?.message
        }
        assertEquals("批量保存完成，有图片失败", batch(failFirst = true))
        assertEquals("已保存 2 张到图库", batch(failFirst = false))
    }
}
