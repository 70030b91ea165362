package com.melrotec.miuix.cardface

import com.melrotec.miuix.cardface.ComposeProbe.settle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way the launcher would (MAIN/LAUNCHER activity, full lifecycle), lets it settle and
 * writes a screenshot. Its name matches none of Surefire's default test patterns, so a plain `mvn test`
 * skips it; run it with:   mvn -q test -Dtest=LaunchApp   [-Dlaunch.out=path.png]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        ComposeProbe.resetFileProviderCache()
        ComposeProbe.initNativeGraphics()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle(120)
        Thread.sleep(200) // let Dispatchers.IO work finish, then draw its result
        settle(120)
        val out = File(System.getProperty("launch.out") ?: File(ComposeProbe.outDir, "launch.png").path)
        ComposeProbe.screenshot(activity, out)
        println("Launched ${activity.componentName.flattenToShortString()}; screen:\n" + ComposeProbe.dump(activity))
        println("Screenshot: ${out.absolutePath}")
    }
}
