/*
 * Runs the LSPosed module inside WalletHost, which simulates the wallet through
 * org.lsposed.standin.Framework, to check that the app's settings and images reach the hooks.
 * JUnit builds a new instance for each test, so each test gets a fresh host. startWallet loads the
 * module and installs its hooks, attachApplication runs the hooked Application.attach, and
 * cardImage asks the hooked wallet for a URL. Settings reach the module through remote preferences
 * before attach, and through HookPrefsProvider after it.
 */
package com.melrotec.miuix.cardface.xposed

import android.graphics.Bitmap
import android.net.Uri
import com.melrotec.miuix.cardface.core.ImageStore
import com.melrotec.miuix.cardface.core.RemotePrefsBridge
import com.melrotec.miuix.cardface.core.SyncMode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.robolectric.RobolectricTestRunner
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class HookModuleTest {
    private val host = WalletHost()
    private val card = "https://card.example/bank-a.png"

    private fun saveImage(name: String) =
        ImageStore(host.app).save(Bitmap.createBitmap(8, 5, Bitmap.Config.ARGB_8888), name)

    @Test
    fun moduleLoadsAndInstallsItsHooksInTheWallet() {
        host.startWallet()
        assertTrue(host.modules.single() is HookEntry)
        assertTrue(Framework.isHooked(host.attach))
        assertTrue(Framework.isHooked(host.glideUrl))
    }

    @Test
    fun mappedUrlsComeBackReplaced() {
        saveImage("mine.png")
        host.prefs.setReplacement(card, "mine.png")
        host.prefs.setReplacement("https://card.example/bank-b.png", "https://faces.example/b.png")
        host.startWallet()
        host.attachApplication()
        // A mapping to a gallery image name comes back as the app's images content URI. A mapping
        // to a URL comes back as that URL, and an unmapped URL is left unchanged.
        assertEquals("content://com.melrotec.miuix.cardface.images/images/mine.png", host.cardImage(card))
        assertEquals("https://faces.example/b.png", host.cardImage("https://card.example/bank-b.png"))
        assertEquals("https://card.example/other.png", host.cardImage("https://card.example/other.png"))
    }

    @Test
    fun imageProviderServesGalleryBytes() {
        val file = saveImage("mine.png")
        val resolver = host.app.contentResolver
        val bytes = resolver.openInputStream(Uri.parse("content://com.melrotec.miuix.cardface.images/images/mine.png"))!!.use { it.readBytes() }
        assertArrayEquals(file.readBytes(), bytes)
        // A name with no gallery file must fail with FileNotFoundException, not return an empty
        // stream.
        assertEquals(true, runCatching {
            resolver.openInputStream(Uri.parse("content://com.melrotec.miuix.cardface.images/images/missing.png"))
        }.exceptionOrNull() is FileNotFoundException)
    }

    @Test
    fun appSettingsReachTheModule() {
        // Remote prefs: mirrored by the app, read before the module has a Context.
        host.prefs.setReplacement(card, "https://faces.example/remote.png")
        host.startWallet()
        assertEquals("https://faces.example/remote.png", host.cardImage(card))

        // Provider: a local-only setting reaches the module once it reads HookPrefsProvider.
        host.prefs.syncMode = SyncMode.LOCAL
        val local = "https://card.example/bank-c.png"
        host.prefs.setReplacement(local, "https://faces.example/local.png")
        assertEquals(local, host.cardImage(local))
        host.attachApplication()
        assertEquals("https://faces.example/local.png", host.cardImage(local))
    }

    @Test
    fun remotePrefsTakeEachWriteOnceAndMigrateOnceTheGroupsLoad() {
        val remote = Framework.remotePreferences("settings")
        // A reused editor replays only what was written since its last apply.
        val editor = host.prefs.settings.edit()
        editor.putString(card, "a.png").apply()
        host.prefs.setReplacement(card, "b.png")
        editor.putString("https://card.example/bank-b.png", "c.png").apply()
        assertEquals("b.png" to "b.png", host.prefs.replacementFor(card) to remote.getString(card, null))

        // Local-only mappings are migrated once the remote groups load, not on a bind where they fail.
        host.prefs.syncMode = SyncMode.LOCAL
        val local = "https://card.example/bank-c.png"
        host.prefs.setReplacement(local, "d.png")
        // With no bound service and no Context, migration cannot load the remote groups, so the
        // marker stays false. Once the Context is back and the service binds again, the migration
        // runs once and copies the local mapping.
        Framework.unbindService()
        Framework.context = null
        RemotePrefsBridge.migrateIfNeeded(host.app)
        Framework.bindService()
        val marker = host.app.getSharedPreferences("remote_sync", 0)
        assertFalse(marker.getBoolean("migrated", false))
        Framework.context = host.app
        Framework.bindService()
        assertTrue(marker.getBoolean("migrated", false))
        assertEquals("d.png", remote.getString(local, null))
    }
}
