/*
 * Prepares the app's single activity at launch, then shows the Compose UI. It installs a
 * process-wide Coil image loader backed by an OkHttp client with raised request limits, and resets
 * several card preferences. It also migrates bridged preferences, matches the launcher icon to the
 * saved hide-icon setting and clears leftover test assets once. Each startup step catches its own
 * failures, so one failing step does not stop the later ones or the UI.
 */
package com.melrotec.miuix.cardface

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.NetworkFetcher
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.PackageOps
import com.melrotec.miuix.cardface.core.RemotePrefsBridge
import okhttp3.Call
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // 启用 OkHttp 网络加载器。
        // 通过反射解析 OkHttp fetcher factory。
        // 配置 OkHttp Dispatcher 的最大并发请求数
        try {
            val dispatcher = Dispatcher()
            dispatcher.maxRequests = 24
            dispatcher.maxRequestsPerHost = 12
            val client = OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .build()
            // The fetcher class is found by name, so if it cannot be loaded the lookup throws and
            // Coil keeps its default loader.
            val fetcherClass = Class.forName("coil3.network.okhttp.OkHttpNetworkFetcher")
            val factoryMethod = fetcherClass.getMethod("factory", Call.Factory::class.java)
            val factory = factoryMethod.invoke(null, client) as NetworkFetcher.Factory

            // Done before setContent so that image requests from the UI use this loader.
            SingletonImageLoader.setUnsafe(
                ImageLoader.Builder(this)
                    .components {
                        add(factory, Uri::class)
                    }
                    .build()
            )
        } catch (throwable: Throwable) {
        }

        // 每次启动重置卡片相关开关。
        runCatching {
            AppPrefs(this).apply {
                // These values are written on every launch, so any change the user makes to them
                // lasts only until the next start.
                showAllCards = false
                superIsland = true
                catalogEnabled = true
                askNameOnGallerySave = true
            }
        }
        runCatching {
            AppPrefs(this).hidePromoBankFacesOnce()
        }
        try {
            // init runs first, and a failure in it also skips the migration because both share one
            // try block.
            RemotePrefsBridge.init()
            RemotePrefsBridge.migrateIfNeeded(this)
        } catch (t: Throwable) {
        }
        try {
            val prefs = AppPrefs(this)
            PackageOps.ensureLauncherMatchesPrefs(this, prefs.hideIcon)
            cleanupTestAssets(prefs)
            if (prefs.hideIcon) PackageOps.postHiddenEntryNotification(this)
        } catch (t: Throwable) {
        }
        setContent {
            MaterialTheme {
                CardFaceApp()
            }
        }
    }

    /** 清理旧测试预置图片和 demo 占位条目，只执行一次。 */
    private fun cleanupTestAssets(prefs: AppPrefs) {
        val flag = getSharedPreferences("maintenance", MODE_PRIVATE)
        // The flag is written only if the block below completes, so a cleanup that throws is tried
        // again on the next launch.
        if (flag.getBoolean("test_assets_cleaned_v1", false)) return
        runCatching {
            com.melrotec.miuix.cardface.core.ImageStore(this).dir
                .listFiles { f -> f.isFile && (f.name == "cardface-test.png" || f.name.startsWith("demo-card-")) }
                ?.forEach { it.delete() }
            prefs.removeCardUrls(prefs.allCardUrls().filter { it.startsWith("https://demo.cardface.local/") })
            flag.edit().putBoolean("test_assets_cleaned_v1", true).apply()
        }
    }
}
