/*
 * Calls the core jobs directly under Robolectric with native graphics, so Bitmap pixels are real.
 * The jobs are card building with BitmapPipeline, AppPrefs mappings and clearing, ImageMath corner
 * rounding, CardPoster layout, and an AppBackup export and restore round trip. Each test builds
 * its own AppPrefs or ImageStore on the Robolectric application and checks the outcome on pixels
 * or stored values.
 */
package com.melrotec.miuix.cardface.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.melrotec.miuix.cardface.imaging.ImageMath
import com.melrotec.miuix.cardface.imaging.PixelImage
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun buildCardGivesRoundedCardWithLogo() {
        // A 1200×800 solid blue source must come out as a 960×606 card. Both far corners, (0,0)
        // and (959,605), are fully transparent, and the centre stays blue.
        val src = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val card = BitmapPipeline.buildCard(context, src, opts = BitmapPipeline.Options(logoAsset = "jingjinji"))
        assertEquals(960 to 606, card.width to card.height)
        assertEquals(0, Color.alpha(card.getPixel(0, 0)))
        assertEquals(0, Color.alpha(card.getPixel(959, 605)))
        assertEquals(Color.BLUE, card.getPixel(480, 400))
        // the logo asset is drawn in the card's top-left corner
        assertTrue(Color.red(card.getPixel(150, 120)) > 150 && Color.blue(card.getPixel(150, 120)) < 100)
    }

    @Test
    fun mappingsAndCardListAndClearKeepsAppSettings() {
        val prefs = AppPrefs(context)
        // Three URLs are recorded, one mapped and one blacklisted. cardFaces returns only the
        // mapped URL here, with its image name.
        prefs.addCardUrls(listOf("https://w.example/a.png", "https://w.example/b.png", "https://w.example/icon_x.png"))
        prefs.setReplacement("https://w.example/a.png", "mine.png")
        prefs.addBlacklisted("https://w.example/b.png")
        prefs.darkMode = 2
        prefs.keyColorArgb = Color.RED
        prefs.syncMode = SyncMode.LOCAL
        prefs.dataSaver = false
        prefs.hookClass = "com.example.Loader"
        assertEquals(mapOf("https://w.example/a.png" to "mine.png"), prefs.mappingPairs())
        assertEquals(listOf("mine.png"), prefs.mappedImageNames())
        assertEquals(listOf(CardFaceItem("https://w.example/a.png", "mine.png", null)), prefs.cardFaces())

        // clearCardUrls empties the URLs, mappings and blacklist. The appearance and sync settings
        // set above must survive.
        prefs.clearCardUrls()
        assertTrue(prefs.allCardUrls().isEmpty() && prefs.mappingPairs().isEmpty() && prefs.blacklistedUrls().isEmpty())
        assertEquals(2, prefs.darkMode)
        assertEquals(Color.RED, prefs.keyColorArgb)
        assertEquals(SyncMode.LOCAL, prefs.syncMode)
        assertFalse(prefs.dataSaver)
    }

    @Test
    fun roundedCornersCutOnlyTheCornerArcs() {
        // A 20×20 image with radius 3.2 loses pixel 0 to the corner arc. Top-row pixels 4..15, and
        // the left-column pixels at index x*20, stay opaque.
        val out = ImageMath.roundCorners(PixelImage(20, 20, IntArray(400) { Color.BLUE }), 3.2f)
        assertEquals(0, Color.alpha(out.pixels[0]))
        // edge pixels past the corner centre, still inside the band that is tested
        assertTrue((4..15).all { x -> Color.alpha(out.pixels[x]) == 255 && Color.alpha(out.pixels[x * 20]) == 255 })
    }

    @Test
    fun landscapeClassicPosterWrapsALongNameOntoTwoLines() {
        val image = File(context.cacheDir, "face.png")
        image.outputStream().use { Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val poster = CardPoster.create(context, image, "MMMMMMMMMM", CardPoster.Style.CLASSIC, 0, portrait = false)
        // Counts pixels with red below 80 in columns 2040..2740 within a row band. Ink in both
        // bands means the name took two lines.
        fun ink(top: Int, bottom: Int) = (top until bottom).sumOf { y -> (2040 until 2740).count { x -> Color.red(poster.getPixel(x, y)) < 80 } }
        assertTrue(ink(690, 770) > 0)
        assertTrue(ink(805, 885) > 0)
    }

    @Test
    fun backupThenRestoreBringsBackCardsAndImagesAndRefreshesPrefs() {
        val prefs = AppPrefs(context)
        val store = ImageStore(context)
        prefs.addCardUrls(listOf("https://w.example/a.png"))
        prefs.setReplacement("https://w.example/a.png", "mine.png")
        prefs.darkMode = 1
        File(store.dir, "mine.png").writeBytes(byteArrayOf(1, 2, 3))
        // After export, the URLs, dark mode and image file are wiped and appearanceRevision is
        // noted. Restore must report 1 mapping and 1 image, bring back the bytes, and raise the
        // revision.
        val zip = AppBackup.export(context, prefs)

        prefs.clearCardUrls()
        prefs.darkMode = 0
        File(store.dir, "mine.png").delete()
        val appearance = prefs.appearanceRevision
        val result = AppBackup.restore(context, Uri.fromFile(zip), prefs)

        assertEquals(AppBackup.RestoreResult(mappings = 1, images = 1), result)
        assertEquals("mine.png", prefs.replacementFor("https://w.example/a.png"))
        assertEquals(1, prefs.darkMode)
        assertTrue(File(store.dir, "mine.png").readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        assertTrue(prefs.appearanceRevision > appearance)
    }
}
