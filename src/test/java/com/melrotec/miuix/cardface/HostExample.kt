package com.melrotec.miuix.cardface

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.melrotec.miuix.cardface.core.ImageStore
import com.melrotec.miuix.cardface.xposed.WalletHost
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.robolectric.RobolectricTestRunner

/**
 * Runs the LSPosed module end to end: LSPosed and the wallet are stand-ins (stubs/), the app and
 * the module are this project's code. Its name matches none of Surefire's test patterns, so a
 * plain `mvn test` skips it; run it with:   mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = WalletHost()
        // The app: a gallery image, and card URLs mapped through its own prefs.
        val gallery = "https://card.example/bank-a.png"
        val http = "https://card.example/bank-b.png"
        val unmapped = "https://card.example/bank-c.png"
        ImageStore(host.app).save(Bitmap.createBitmap(96, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }, "my-face.png")
        host.prefs.setReplacement(gallery, "my-face.png")
        host.prefs.setReplacement(http, "https://faces.example/new-b.png")
        host.prefs.showAllCards = true

        val initList = javaClass.classLoader!!.getResource("META-INF/xposed/java_init.list")!!.readText().trim()
        println("== LSPosed loads $initList into ${host.walletInfo.packageName}")
        host.startWallet()
        println("== wallet Application.attach (hooked: ${Framework.isHooked(host.attach)})")
        host.attachApplication()

        println("== wallet card-image calls (CustomGlideUrl hooked: ${Framework.isHooked(host.glideUrl)}, " +
            "RequestManager.load hooked: ${Framework.isHooked(host.load)})")
        for (url in listOf(gallery, http, unmapped)) {
            val got = host.cardImage(url)
            println("$url\n    -> $got")
            if (got.startsWith("content://")) host.app.contentResolver.openInputStream(Uri.parse(got))!!
                .use { println("    served by the app's image provider: ${it.readBytes().size} bytes") }
        }
        println("RequestManager.load($http) -> ${(Framework.call(host.load, RequestManager(), http) as RequestBuilder).model}")

        println("== written back by the module through HookPrefsProvider")
        println("last_hook_at=${host.prefs.lastHookAt()}")
        println("recorded card URLs=${host.prefs.allCardUrls()}")
    }
}
