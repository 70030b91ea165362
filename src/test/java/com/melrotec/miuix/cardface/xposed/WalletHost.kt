package com.melrotec.miuix.cardface.xposed

import android.app.Application
import android.content.Context
import com.bumptech.glide.RequestManager
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.RemotePrefsBridge
import com.miui.tsmclient.WalletApplication
import com.miui.tsmclient.util.CustomGlideUrl
import io.github.libxposed.api.XposedModule
import org.lsposed.standin.Framework
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files

/**
 * Plays the phone for the module: the app (its manifest's providers, bound to the LSPosed stand-in
 * the way MainActivity binds it) and the wallet stand-in, started with the module loaded into it.
 */
class WalletHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val prefs = AppPrefs(app)
    val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
    val glideUrl = CustomGlideUrl::class.java.getDeclaredMethod("toGlideUrl", String::class.java)
    val load = RequestManager::class.java.getDeclaredMethod("load", String::class.java)
    val walletInfo = WalletApplication.applicationInfo(Files.createTempDirectory("tsmclient").toFile())
    var modules: List<XposedModule> = emptyList()

    init {
        Framework.reset()
        Framework.context = app
        Framework.moduleApplicationInfo = app.applicationInfo
        RemotePrefsBridge.init()
        Framework.bindService()
    }

    /** The wallet's process starts: LSPosed loads the module into it. */
    fun startWallet() {
        modules = Framework.loadModules(javaClass.classLoader!!, walletInfo.packageName)
        Framework.loadPackage(modules, walletInfo, WalletApplication::class.java.classLoader!!)
    }

    /** The wallet's Application is attached; waits until the module has written last_hook_at back. */
    fun attachApplication() {
        Framework.call(attach, WalletApplication(), app.baseContext)
        val until = System.currentTimeMillis() + 5_000
        while (prefs.lastHookAt() == 0L && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    /** The wallet turns a card image URL into the one Glide loads. */
    fun cardImage(url: String) = Framework.call(glideUrl, CustomGlideUrl(), url) as String
}
