/*
 * Starts, stops and checks installed wallet apps and the manager package through PackageManager,
 * ActivityManager and a root helper, and hides or shows this app's launcher entry. Most methods
 * catch Throwable and report failure as false or null instead of throwing. setLauncherVisible,
 * isLauncherVisible and ensureLauncherMatchesPrefs each look up the launcher alias again through
 * launcherAlias on every call. While the alias is disabled, the ongoing notification is the way
 * back into the app. restartWallet chains forceStopWallet, a short sleep and openWallet, so it
 * blocks its calling thread.
 */
package com.melrotec.miuix.cardface.core

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.NotificationCompat

object PackageOps {

    private const val TAG = "cardface.pkg"
    const val LSPOSED_PACKAGE = "org.lsposed.manager"
    private const val LSPOSED_MAIN_ACTIVITY = "org.lsposed.manager.ui.activity.MainActivity"
    private const val LAUNCHER_ALIAS_SUFFIX = ".StartMainActivity"
    private const val HIDDEN_CHANNEL_ID = "hidden_entry"
    /**
     * One id is shared by post and cancel, so cancel removes exactly the posted notification, and
     * posting again replaces it.
     */
    private const val HIDDEN_NOTIFICATION_ID = 42

    /** 是否安装 */
    fun isInstalled(context: Context, packageName: String): Boolean = try {
        // Flags 0 asks for no extra data because only existence matters. A missing package throws
        // NameNotFoundException, which maps to false; any other exception reaches the caller.
        context.packageManager.getApplicationInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /** 已安装的钱包列表 */
    fun installedWallets(context: Context): List<WalletKind> =
        WalletKind.entries.filter { isInstalled(context, it.packageName) }

    /** 主钱包（已安装列表中的第一个） */
    fun primaryWallet(context: Context): WalletKind? =
        installedWallets(context).firstOrNull()

    /** LSPosed 是否安装 */
    fun lsposedInstalled(context: Context): Boolean =
        LsposedManager.isInstalled(context)

    /**
     * 打开指定包名的启动 Activity（用包管理器查 launch intent）。
     */
    fun openPackage(context: Context, packageName: String): Boolean = try {
        // A package with no launcher activity gives null here. error() turns that into an
        // exception, so the same catch logs it and returns false.
        val launch = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: error("no launch intent for $packageName")
        // NEW_TASK is needed because the context need not be an Activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launch)
        true
    } catch (t: Throwable) {
        Log.w(TAG, "openPackage($packageName) failed: $t")
        false
    }

    /** 启动钱包主页 */
    fun openWallet(context: Context, kind: WalletKind?): Boolean {
        // A null kind returns false before any package lookup.
        val pkg = kind?.packageName ?: return false
        if (openPackage(context, pkg)) return true
        // This runs only when there is no launch intent or starting it failed.
        return openWalletByActivity(context, pkg)
    }

    private fun openWalletByActivity(context: Context, pkg: String): Boolean {
        val packageManager = context.packageManager
        val activities = try {
            // Any failure here, including an uninstalled package, ends the fallback with false.
            // Null activities becomes an empty list.
            packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
                .activities?.map { it.name }.orEmpty()
        } catch (_: Throwable) {
            return false
        }

        // The preferred names are kept only if the package declares them, in this order.
        val preferred = listOf(
            "$pkg.ui.quick.DoubleClickActivity",
            "$pkg.ui.MainActivity",
        ).filter { it in activities }

        // Order is preferred names, then names containing a keyword (ignoring case), then every
        // other activity, and distinct keeps first occurrences. For example, with pkg "x" and
        // activities [x.Splash, x.ui.MainActivity], this gives [x.ui.MainActivity, x.Splash].
        val candidates = (preferred + activities.filter { activity ->
            listOf("main", "home", "wallet", "cardlist").any { keyword ->
                activity.contains(keyword, ignoreCase = true)
            }
        } + activities).distinct()

        candidates.forEach { className ->
            try {
                val intent = Intent().apply {
                    component = ComponentName(pkg, className)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Unresolvable components are skipped. An exception from startActivity, such as a
                // SecurityException, moves on to the next candidate.
                if (packageManager.resolveActivity(intent, 0) != null) {
                    context.startActivity(intent)
                    // A non-local return leaves the whole method at the first activity that
                    // starts.
                    return true
                }
            } catch (_: Throwable) {
                // 尝试下一个 Activity
            }
        }
        return false
    }

    /** 打开 LSPosed 管理器 */
    fun openLsposed(context: Context): Boolean {
        // The fixed main activity is tried only when LsposedManager.open reports false.
        if (LsposedManager.open(context)) return true
        return try {
            val component = ComponentName(LSPOSED_PACKAGE, LSPOSED_MAIN_ACTIVITY)
            val intent = Intent().apply {
                this.component = component
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // 组件无法解析时回退到 launch intent
            val ok = context.packageManager.resolveActivity(intent, 0) != null
            if (ok) {
                context.startActivity(intent)
                true
            } else {
                openPackage(context, LSPOSED_PACKAGE)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "openLsposed by component failed: $t")
            // Whether resolving or starting throws, the result is whatever the launch-intent
            // attempt reports.
            openPackage(context, LSPOSED_PACKAGE)
        }
    }

    /**
     * 在自身包的 Activity（含已禁用的）中查找启动器别名：
     * name 以 .StartMainActivity 结尾且 targetActivity 以 .MainActivity 结尾。
     * 找不到时回退到 包名 + .StartMainActivity。
     */
    private fun launcherAlias(context: Context): ComponentName {
        val pm = context.packageManager
        return try {
            // GET_DISABLED_COMPONENTS is needed because a hidden alias is disabled and would
            // otherwise be missing here, which would force the fallback name.
            val activities = pm.getPackageInfo(
                context.packageName,
                PackageManager.GET_ACTIVITIES or PackageManager.GET_DISABLED_COMPONENTS,
            ).activities
            // Only aliases have a targetActivity, so plain activities never match, and the first
            // match wins.
            val alias = activities?.firstOrNull {
                it.name.endsWith(LAUNCHER_ALIAS_SUFFIX) &&
                    it.targetActivity?.endsWith(".MainActivity") == true
            }
            if (alias != null) {
                ComponentName(context.packageName, alias.name)
            } else {
                // 找不到别名：回退到 包名 + .StartMainActivity
                ComponentName(context.packageName, context.packageName + LAUNCHER_ALIAS_SUFFIX)
            }
        } catch (_: Throwable) {
            // This is the same name as the not-found branch, so a component is returned even when
            // the lookup throws. If that component does not exist, the enabled-setting calls
            // throw, and their callers catch it.
            ComponentName(context.packageName, context.packageName + LAUNCHER_ALIAS_SUFFIX)
        }
    }

    fun setLauncherVisible(context: Context, visible: Boolean): Boolean {
        val state = if (visible) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        return try {
            // DONT_KILL_APP keeps this process running while the component state changes.
            context.packageManager.setComponentEnabledSetting(
                launcherAlias(context), state, PackageManager.DONT_KILL_APP,
            )
            true
        } catch (t: Throwable) {
            Log.w(TAG, "setLauncherVisible($visible) failed: $t")
            false
        }
    }

    /**
     * 让 launcher 可见性与开关状态对齐。
     * - hidden=真 → disable
     * - hidden=假 → enable
     * 状态一致时不改；返回“是否改了”。
     */
    fun ensureLauncherMatchesPrefs(context: Context, hidden: Boolean): Boolean {
        // If the state cannot be read, nothing changes and false is returned.
        val visible = isLauncherVisible(context) ?: return false  // 查不到：不改动
        // The target visibility is !hidden. With hidden=true and visible=true, it calls
        // setLauncherVisible(false) and returns its result. With hidden=true and visible=false, it
        // returns false without calling.
        return if (visible != !hidden) setLauncherVisible(context, !hidden) else false
    }

    /** 发一条常驻通知作为隐藏后的入口。 */
    fun postHiddenEntryNotification(context: Context) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is recreated on every post. Creating an existing channel does not reset
            // the importance the user chose.
            nm.createNotificationChannel(
                NotificationChannel(HIDDEN_CHANNEL_ID, "隐藏入口", NotificationManager.IMPORTANCE_DEFAULT)
            )
            // The activity is looked up by name at runtime. If the class is missing, the exception
            // is caught below and nothing is posted.
            val intent = Intent(context, Class.forName("com.melrotec.miuix.cardface.MainActivity"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 0 with UPDATE_CURRENT reuses one PendingIntent across posts.
            val pi = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(context, HIDDEN_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_manage)
                .setContentTitle("卡面工坊已隐藏")
                .setContentText("点这里打开卡面工坊（或在设置里恢复桌面图标）")
                .setOngoing(true)
                .setContentIntent(pi)
                .build()
            nm.notify(HIDDEN_NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            Log.w(TAG, "postHiddenEntryNotification failed: $t")
        }
    }

    /**
     * Failures are ignored on purpose, since there may be nothing to cancel.
     */
    fun cancelHiddenEntryNotification(context: Context) {
        try {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(HIDDEN_NOTIFICATION_ID)
        } catch (_: Throwable) {}
    }

    fun isLauncherVisible(context: Context): Boolean? = try {
        val state = context.packageManager.getComponentEnabledSetting(launcherAlias(context))
        // Any state other than the three disabled ones counts as visible, including DEFAULT.
        state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
    } catch (_: Throwable) {
        // null means the state could not be read, which is different from hidden (false).
        null
    }

    /** root force-stop 目标钱包 */
    fun forceStopWallet(context: Context, kind: WalletKind?): Boolean {
        val pkg = kind?.packageName ?: return false
        // The root path is tried first. Only when its result is not ok does it log the exit code
        // and fall back to ActivityManager.
        val r = RootShell.forceStop(pkg)
        if (r.ok) return true
        Log.w(TAG, "root force-stop failed (rc=${r.exitCode}), fallback to AM")
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // The result is true once this call returns without throwing, whether or not a process
            // was actually killed.
            am.killBackgroundProcesses(pkg)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "killBackgroundProcesses($pkg) failed: $t")
            false
        }
    }

    /** root kill + 拉起 */
    fun restartWallet(context: Context, kind: WalletKind?): Boolean {
        if (kind?.packageName == null) return false
        val stopped = forceStopWallet(context, kind)
        // 短暂延迟让 stop 生效
        try { Thread.sleep(350) } catch (_: InterruptedException) {}
        val started = openWallet(context, kind)
        // The result is true if either step worked, so a failed stop followed by a successful
        // start still reports true.
        return stopped || started
    }

    fun isWalletRunning(context: Context, kind: WalletKind?): Boolean {
        val pkg = kind?.packageName ?: return false
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Only a process whose name equals the package exactly counts, so names like
            // "pkg:remote" do not. A null list gives false.
            am.runningAppProcesses?.any { it.processName == pkg } == true
        } catch (_: Throwable) { false }
    }
}
