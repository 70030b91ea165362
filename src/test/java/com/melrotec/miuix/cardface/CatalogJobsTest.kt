/*
 * Runs the catalog screens and CatalogRepository against a local HTTP server that CatalogStandIn
 * starts as a python3 process on a free port. Its URL is passed through a system property, which
 * close clears. UI tests go through open, which writes prefs, fakes the network type, launches
 * MainActivity and taps 图库 and then the catalog entry. open waits until either a total count or a
 * retry button appears. Repository tests call load directly inside runBlocking. Request counts are
 * read back from the server's stderr log.
 */
package com.melrotec.miuix.cardface

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.melrotec.miuix.cardface.ComposeProbe.click
import com.melrotec.miuix.cardface.ComposeProbe.dump
import com.melrotec.miuix.cardface.ComposeProbe.nodes
import com.melrotec.miuix.cardface.ComposeProbe.settle
import com.melrotec.miuix.cardface.ComposeProbe.settleUntil
import com.melrotec.miuix.cardface.ComposeProbe.text
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.ImageStore
import com.melrotec.miuix.cardface.core.catalog.CatalogCategory
import com.melrotec.miuix.cardface.core.catalog.CatalogRepository
import com.melrotec.miuix.cardface.ui.downloadWithProgress
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs stubs/servers/catalog_server.py on a free port and points the catalog at it. */
class CatalogStandIn : AutoCloseable {
    /**
     * use closes the socket as soon as its port is read, which leaves the port free for the server
     * process to bind.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Every server run appends its stderr here, and both requests and the start error read this
     * file.
     */
    private val log = File.createTempFile("catalog-server", ".log")
    private var process: Process? = null
    val url = "http://127.0.0.1:$port"

    init { System.setProperty(PROPERTY, url); start() }

    fun start() {
        val p = ProcessBuilder("python3", "stubs/servers/catalog_server.py", "--port", "$port")
            .redirectError(ProcessBuilder.Redirect.appendTo(log)).start()
        // Blocks until the process writes its first stdout line. A null result means stdout closed
        // first, and the error then carries the log text.
        p.inputStream.bufferedReader().readLine() ?: error("catalog server did not start: " + log.readText())
        process = p
    }

    /**
     * waitFor lets a later start bind the same port again, and clearing process makes a second
     * stop do nothing.
     */
    fun stop() { process?.destroy(); process?.waitFor(); process = null }

    /**
     * Counts the log lines containing "GET " followed by part. For example,
     * requests("/static/images/") counts fetches under that path.
     */
    fun requests(part: String): Int = log.readLines().count { "GET $part" in it }

    override fun close() { stop(); System.clearProperty(PROPERTY) }

    companion object { const val PROPERTY = "cardface.catalog.url" }
}

/** The catalog jobs from the app's start (图库 → 卡面库) against the stand-in catalog server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CatalogJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets its own server process and
     * port.
     */
    private val server = CatalogStandIn()

    @After fun stop() = server.close()

    private fun has(a: Activity, part: String) = nodes(a).any { part in text(it) }

    /** Clicks the clickable node showing [part], or else the first one whose text holds it. */
    private fun tap(a: Activity, part: String) {
        val clickable = nodes(a).filter { part in text(it) && SemanticsActions.OnClick in it.config }
        // Only nodes with an OnClick action qualify. An exact text match wins over a partial one.
        click(clickable.firstOrNull { text(it) == part } ?: clickable.firstOrNull() ?: error("no '$part':\n" + dump(a)))
        settle()
    }

    private fun open(wifi: Boolean = false): Activity {
        // These prefs are written before launch so the activity skips the guide, and dataSaver is
        // on for every open.
        AppPrefs(app).apply { firstRun = false; autoCheckUpdate = false; dataSaver = true }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        // Gives the active network either a wifi or a cellular transport, which the data-saver
        // test switches between.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(120)
        tap(a, "图库")
        settle(120)
        val cd = a.getString(R.string.gallery_catalog_cd)
        // The catalog entry is found by content description, and when none matches the error lists
        // every node with its config.
        click(nodes(a).firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(cd) == true } ?: error(nodes(a).joinToString("\n") { "${text(it)} ${it.config}" }))
        // open returns on success and on failure alike, which serverDownShowsTheErrorAndRetryLoads
        // needs.
        settleUntil(10_000) { has(a, "共 ") || has(a, "重试") }
        return a
    }

    private fun type(a: Activity, field: Int, value: String) {
        // Text fields are sorted top to bottom, so index 0 is the topmost field.
        val fields = nodes(a).filter { SemanticsActions.SetText in it.config }.sortedBy { it.boundsInRoot.top }
        fields[field].config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    @Test
    fun opensFromTheGalleryAndUsesAFaceThroughTheCropIntoTheGallery() {
        val a = open()
        assertTrue(has(a, "共 26 张"))
        tap(a, "工商银行 ")
        tap(a, "使用")
        settleUntil(10_000) { has(a, "完成裁剪") }
        tap(a, "完成裁剪")
        settleUntil { has(a, "命名图片") }
        tap(a, "保存")
        // Waits for the store to hold two images, then checks that exactly one name starts with
        // lib-.
        settleUntil { ImageStore(app).list().size == 2 }
        assertEquals(1, ImageStore(app).list().count { it.name.startsWith("lib-") })
    }

    @Test
    fun categoryTabsSwitchTheList() {
        val a = open()
        for ((tab, count) in listOf("交通卡面" to 6, "IP 联动" to 7, "二次元IP" to 5, "特摄" to 2)) {
            tap(a, tab)
            settleUntil(10_000) { has(a, "共 $count 张") }
        }
        assertTrue(has(a, "奥特曼 光之卡") && has(a, "假面骑士 联名卡"))
    }

    @Test
    fun searchAndFilterNarrowTheList() {
        val a = open()
        // The first search yields 2 cards. Adding 民生 in the second field narrows the list to 1.
        type(a, 0, "标准"); tap(a, "搜索")
        settleUntil { has(a, "共 2 张") }
        type(a, 1, "民生"); tap(a, "搜索")
        settleUntil { has(a, "共 1 张") }
        assertTrue(has(a, "民生银行 标准卡") && !has(a, "交通银行 标准卡"))
    }

    @Test
    fun scrollingLoadsTheNextPage() {
        val a = open()
        val seen = mutableSetOf<String>()
        // Twenty scrolls of 300 px each collect bank titles into a set. 26 distinct titles means
        // both pages, 24 + 2, were rendered.
        repeat(20) {
            seen += nodes(a).map { text(it) }.filter { "银行 " in it }
            nodes(a).first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, 300f)
            // The sleep gives real time to background work for the next page between frames.
            settle(); Thread.sleep(50); settle()
        }
        assertEquals(26, seen.size)
    }

    @Test
    fun favouriteOnAndOffAndListed() {
        val a = open()
        // The title is the text before the " ☆" marker of the first bank card.
        val title = nodes(a).map { text(it) }.first { "银行 " in it }.substringBefore(" ☆")
        click(nodes(a).first { text(it) == "☆" }); settle()
        tap(a, "收藏")
        assertTrue(has(a, title))
        click(nodes(a).first { text(it) == "★" }); settle()
        assertTrue(has(a, "还没有收藏的卡面"))
    }

    @Test
    fun downloadReportsProgressIntoTheGalleryStore() = runBlocking {
        val repo = CatalogRepository(app)
        val item = repo.load(CatalogCategory.IP, 1, "奥特曼", "").items.single()
        val seen = mutableListOf<String?>()
        // Every assignment is recorded, so the test sees each progress value that
        // downloadWithProgress writes, in order.
        val state = object : MutableState<String?> {
            override var value: String? = null
                set(v) { field = v; seen += v }
            override fun component1() = value
            override fun component2(): (String?) -> Unit = { value = it }
        }
        val file = downloadWithProgress(repo, item, state)
        assertEquals(listOf("下载 100%"), seen)
        assertEquals(ImageStore(app).dir, file.parentFile)
        assertEquals(file, repo.localImage(item))
    }

    @Test
    fun serverDownShowsTheErrorAndRetryLoads() {
        // The server is stopped before open, so the first load fails and the retry button shows.
        server.stop()
        val a = open()
        assertTrue(has(a, "重试") && !has(a, "共 "))
        server.start()
        tap(a, "重试")
        settleUntil(10_000) { has(a, "共 26 张") }
    }

    @Test
    fun thumbnailsWhenDataSaverIsOnAndNotOnWifi() {
        open(wifi = false)
        // On cellular with data saver on, requests go only to the "/?url=" path. On wifi, files
        // under /static/images/ are fetched.
        settleUntil(10_000) { server.requests("/?url=") > 0 }
        assertEquals(0, server.requests("/static/images/"))
        open(wifi = true)
        settleUntil(10_000) { server.requests("/static/images/") > 0 }
    }

    @Test
    fun listsArePinyinSortedPagedByTwentyFourAndCachedForSevenDays() = runBlocking {
        val repo = CatalogRepository(app)
        // Page 99 is answered as page 2: page 1 has 24 items and page 2 has the remaining 2 of 26.
        val pages = listOf(repo.load(CatalogCategory.BANK, 1, "", ""), repo.load(CatalogCategory.BANK, 99, "", ""))
        assertEquals(listOf(24 to 1, 2 to 2), pages.map { it.items.size to it.page })
        assertEquals(
            listOf("工商", "广发", "建设", "交通", "民生", "农业", "平安", "浦发", "兴业", "招商", "中国").map { it + "银行" },
            pages.flatMap { it.items }.map { it.subtitle }.distinct()
        )
        // With the server down, a new repository still gets the total of 26 from the cache file.
        server.stop()
        assertEquals(26, CatalogRepository(app).load(CatalogCategory.BANK, 1, "", "").total)
        // Backdating the cache file by 8 days makes the next load fail, which puts the limit at 7
        // days or less.
        File(app.cacheDir, "catalog/bank-all.json").setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        assertTrue(runCatching { CatalogRepository(app).load(CatalogCategory.BANK, 1, "", "") }.isFailure)
    }

    @Test
    fun anAnswerThatDoesNotParseIsNotKeptAndTheNextLoadFetchesAgain() = runBlocking {
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets "{}" with a declared length of 2, which loads fail to parse.
        broken.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("{}".toByteArray()) } }
        broken.start()
        System.setProperty(CatalogStandIn.PROPERTY, "http://127.0.0.1:${broken.address.port}")
        val repo = CatalogRepository(app)
        try {
            assertTrue(runCatching { repo.load(CatalogCategory.BANK, 1, "", "") }.isFailure)
        } finally { broken.stop(0) }
        // Once the URL is restored, the same repository loads all 26, so the broken answer was not
        // kept.
        System.setProperty(CatalogStandIn.PROPERTY, server.url)
        assertEquals(26, repo.load(CatalogCategory.BANK, 1, "", "").total)
    }
}
