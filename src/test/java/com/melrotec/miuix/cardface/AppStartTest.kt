/*
 * Drives MainActivity under Robolectric and reads the screen only through ComposeProbe's semantics
 * tree. start builds and sets up the activity and lets 120 frames run, and the helpers match node
 * text either exactly or by prefix. The first test checks that the guide appears once and that a
 * later activity opens straight on the home screen with working tabs. The second test checks that
 * a nested screen and its back stack survive an activity recreate. A ReleaseStandIn is built for
 * each test and closed in stop.
 */
package com.melrotec.miuix.cardface

import android.app.Activity
import com.melrotec.miuix.cardface.ComposeProbe.click
import com.melrotec.miuix.cardface.ComposeProbe.nodes
import com.melrotec.miuix.cardface.ComposeProbe.settle
import com.melrotec.miuix.cardface.ComposeProbe.text
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    private val releases = ReleaseStandIn(ReleaseStandIn.UP_TO_DATE)

    @After fun stop() = releases.close()

    private fun shows(activity: Activity, s: String) = nodes(activity).any { text(it) == s }

    /**
     * Takes the first node whose text starts with s, so a label followed by more text still
     * matches, and throws NoSuchElementException when none does.
     */
    private fun tap(activity: Activity, s: String) { click(nodes(activity).first { text(it).startsWith(s) }); settle() }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle(120) }

    @Test
    fun firstRunShowsGuideThenHomeAndTabsSwitch() {
        val first = start().get()
        assertTrue(shows(first, "开始使用"))
        tap(first, "开始使用")
        assertTrue(shows(first, "还没有卡面"))
        assertFalse(shows(first, "开始使用"))

        // A second activity in the same test opens on the empty home screen, which shows that
        // finishing the guide outlasts the first activity.
        val again = start().get()
        assertTrue(shows(again, "还没有卡面"))
        tap(again, "图库")
        assertTrue(shows(again, "图库还是空的"))
        tap(again, "设置")
        assertTrue(shows(again, "模块与卡包"))
    }

    @Test
    fun backStackSurvivesSaveAndRestore() {
        val controller = start()
        tap(controller.get(), "开始使用")
        tap(controller.get(), "设置")
        tap(controller.get(), "主界面卡面黑名单")
        // recreate goes through save and restore, and settle(120) lets the restored screen compose
        // before the checks.
        controller.recreate(); settle(120)
        val activity = controller.get()
        assertTrue(shows(activity, "黑名单是空的") && !shows(activity, "模块与卡包"))
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        assertTrue(shows(activity, "模块与卡包"))
    }
}
