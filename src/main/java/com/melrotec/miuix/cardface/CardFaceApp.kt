/*
 * Hosts the app's Compose UI. CardFaceApp builds one AppModel, derives the theme from its
 * appearance preferences, starts a background card sync and hands the model to CardFaceRoot.
 * CardFaceRoot keeps a saveable route stack in NavState, draws the current route's screen inside a
 * Scaffold through AnimatedContent, and wires each screen's callbacks to push, pop or reset that
 * stack. A finished crop goes one of two ways depending on model.cropTarget: into model.editor for
 * the editor, or through saveCroppedCard and a naming dialog for the gallery. The dialog state,
 * pendingBitmap and imageName, is owned here and shared with the save helpers it is passed to.
 */
package com.melrotec.miuix.cardface

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.ui.AppModel
import com.melrotec.miuix.cardface.ui.CatalogScreen
import com.melrotec.miuix.cardface.ui.CropScreen
import com.melrotec.miuix.cardface.ui.CropTarget
import com.melrotec.miuix.cardface.ui.DevConsoleScreen
import com.melrotec.miuix.cardface.ui.DeviceBridge
import com.melrotec.miuix.cardface.ui.EditorScreen
import com.melrotec.miuix.cardface.ui.GalleryScreen
import com.melrotec.miuix.cardface.ui.HomeScreen
import com.melrotec.miuix.cardface.ui.LocalAnimationsEnabled
import com.melrotec.miuix.cardface.ui.NavDirection
import com.melrotec.miuix.cardface.ui.NavState
import com.melrotec.miuix.cardface.ui.Page
import com.melrotec.miuix.cardface.ui.Route
import com.melrotec.miuix.cardface.ui.SettingsScreen
import com.melrotec.miuix.cardface.ui.FloatingTabItem
import com.melrotec.miuix.cardface.core.Updates
import com.melrotec.miuix.cardface.core.appearance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.FloatingNavigationBar
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.SnackbarHost
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.icon.extended.Home
import top.yukonga.miuix.kmp.icon.extended.Photos
import top.yukonga.miuix.kmp.icon.extended.Settings
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme
import com.melrotec.miuix.cardface.ui.AboutScreen
import com.melrotec.miuix.cardface.ui.BlacklistScreen
import com.melrotec.miuix.cardface.ui.ChangelogScreen
import com.melrotec.miuix.cardface.ui.DevHookScreen
import com.melrotec.miuix.cardface.ui.FaqScreen
import com.melrotec.miuix.cardface.ui.GuideScreen
import com.melrotec.miuix.cardface.ui.VersionScreen

/**
 * Root composable: builds the model and theme, then hands the model and the animations flag to
 * CardFaceRoot.
 */
@Composable
fun CardFaceApp() {
    val context = LocalContext.current
    // remember keeps one AppModel across recompositions, but it is rebuilt if this composable
    // leaves the composition, unlike the saveable back stack in CardFaceRoot.
    val model = remember { AppModel(context) }
    // 外观设置变更时递增，驱动主题控制器重建并即时生效
    val appearanceRevision = model.prefs.appearanceRevision
    // Keyed on the revision value, so preferences are re-read only when that value differs from
    // the previous composition's; otherwise the cached appearance is reused.
    val appearance = remember(appearanceRevision) { model.prefs.appearance() }
    // A new controller is created only when the appearance differs by equals from the previous
    // one, so unrelated recompositions keep the same theme controller.
    val controller = remember(appearance) { appearance.createController() }
    LaunchedEffect(Unit) {
        // syncCardsAndRefresh runs off the main thread, once when this composable enters composition.
        withContext(Dispatchers.IO) { syncCardsAndRefresh(context, model) }
    }
    MiuixTheme(controller = controller) {
        // The animations flag reaches screens through the composition local and reaches
        // CardFaceRoot as a parameter, where it decides the route transitions.
        CompositionLocalProvider(LocalAnimationsEnabled provides appearance.animations) {
            CardFaceRoot(model, appearance.animations)
        }
    }
}

@Composable
private fun CardFaceRoot(model: AppModel, animationsEnabled: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The back stack is saved with NavState.Saver, so it is restored rather than reset to a fresh
    // NavState.
    val nav = rememberSaveable(saver = NavState.Saver) { NavState() }
    // Holds a cropped gallery image that is waiting for a name; while it is non-null the naming
    // dialog is shown.
    val pendingBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Text of the naming field, shared with both save helpers; the field caps it at 60 characters.
    val imageName = remember { mutableStateOf("") }
    // The current route is read on every composition, and its page decides the top bar, the bottom
    // bar, the snackbar offset and the screen shown.
    val current = nav.current
    val page = current.page

    // While canGoBack is false the handler is disabled and system back falls through to the
    // default behaviour.
    BackHandler(enabled = nav.canGoBack) {
        nav.pop()
    }

    // 首次运行且位于根页面时进入引导页
    LaunchedEffect(Unit) {
        // The size check means the guide is pushed only when the stack holds just one route, so a
        // restored stack with deeper routes is left alone.
        if (model.prefs.firstRun && nav.routes.size == 1) {
            nav.push(Route(Page.Guide))
        }
    }
    // 自动检查更新：发现新版本仅提示，可在关于页查看
    LaunchedEffect(Unit) {
        if (!model.prefs.autoCheckUpdate) return@LaunchedEffect
        // The release lookup runs on IO; a null result ends the check without any message.
        val r = withContext(Dispatchers.IO) { fetchLatestReleaseOrNull() } ?: return@LaunchedEffect
        val cur = DeviceBridge.versionName(context)
        // A blank remote version is ignored, and only a version that Updates.isNewer reports as
        // newer than the installed versionName produces a snackbar.
        if (r.versionName.isNotBlank() && Updates.isNewer(r.versionName, cur)) {
            model.notify("发现新版本 v${r.versionName}，可在关于页查看")
        }
    }

    Scaffold(
        topBar = {
            if (page == Page.Crop) {
                // Crop is the only page given a top bar here, and its back icon pops the stack
                // just as system back does.
                SmallTopAppBar(
                    title = "裁剪卡面",
                    navigationIcon = {
                        IconButton(onClick = { nav.pop() }) {
                            Icon(MiuixIcons.Back, null)
                        }
                    },
                )
            }
        },
        bottomBar = {
            if (page.isTab && !model.galleryPreviewVisible && !model.posterPreviewVisible) {
                // The tab bar shows only on tab pages and only while neither preview flag on the
                // model is set. Tabs call resetTo instead of push.
                FloatingNavigationBar {
                    FloatingTabItem(page == Page.Home, { nav.resetTo(Page.Home) }, MiuixIcons.Home, "卡面")
                    FloatingTabItem(page == Page.Gallery, { nav.resetTo(Page.Gallery) }, MiuixIcons.Photos, "图库")
                    FloatingTabItem(page == Page.Settings, { nav.resetTo(Page.Settings) }, MiuixIcons.Settings, "设置")
                }
            }
        },
        snackbarHost = {
            SnackbarHost(model.snackbar, modifier = Modifier.padding(bottom = if (page == Page.Editor) 96.dp else 0.dp))
        },
        containerColor = MiuixTheme.colorScheme.surface,
    ) { padding ->
        AnimatedContent(
            targetState = current,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                if (!animationsEnabled) {
                    // With animations off, a route change swaps the content instantly.
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    // nav.direction describes the latest navigation step and selects one of three
                    // transition specs.
                    when (nav.direction) {
                        // The new page enters from a third of the width to the right, which is 360
                        // px on a 1080 px wide container, while the old page leaves a third to the
                        // left. Slides take 280 ms, and the fades take 220 ms in and 160 ms out.
                        NavDirection.Forward ->
                            (slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { it / 3 } + fadeIn(tween(220))) togetherWith
                                (slideOutHorizontally(tween(280, easing = FastOutSlowInEasing)) { -it / 3 } + fadeOut(tween(160)))
                        // Mirror of Forward: the new page comes in from the left and the old page
                        // exits to the right, with the same timings.
                        NavDirection.Backward ->
                            (slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { -it / 3 } + fadeIn(tween(220))) togetherWith
                                (slideOutHorizontally(tween(280, easing = FastOutSlowInEasing)) { it / 3 } + fadeOut(tween(160)))
                        // A tab switch has no slide: a 180 ms fade-in with a scale from 0.98 to
                        // full size, and a 120 ms fade-out.
                        NavDirection.Tab ->
                            (fadeIn(tween(180)) + scaleIn(tween(180), initialScale = 0.98f)) togetherWith fadeOut(tween(120))
                    }
                }
            },
            contentKey = { it.page },
            label = "routeTransition",
        ) { route ->
            Box(Modifier.fillMaxSize()) {
                // contentKey is the page, so two routes with the same page and different args
                // count as the same content and do not animate; this when picks the screen from
                // route.page alone.
                when (route.page) {
                    // The editor is opened on the model before the route is pushed, and the route
                    // carries the package name as its arg.
                    Page.Home -> HomeScreen(
                        model,
                        padding,
                        onOpenEditor = { pkg ->
                            model.openEditor(pkg)
                            nav.push(Route(Page.Editor, pkg))
                        },
                        onOpenGuide = { nav.push(Route(Page.Guide)) },
                    )
                    // An empty selection still calls startCropBatch but does not navigate.
                    Page.Gallery -> GalleryScreen(
                        model,
                        padding,
                        onPickForCrop = { uris ->
                            model.startCropBatch(CropTarget.Gallery, uris)
                            if (uris.isNotEmpty()) nav.push(Route(Page.Crop))
                        },
                        onOpenCatalog = {
                            model.openCatalog(CropTarget.Gallery)
                            nav.push(Route(Page.Catalog))
                        },
                    )
                    // onOpenPage can push any Page the settings screen passes in, in addition to
                    // the fixed targets above.
                    Page.Settings -> SettingsScreen(
                        model = model,
                        innerPadding = padding,
                        onOpenBlacklist = { nav.push(Route(Page.Blacklist)) },
                        onOpenGuide = { nav.push(Route(Page.Guide)) },
                        onOpenFaq = { nav.push(Route(Page.Faq)) },
                        onOpenAbout = { nav.push(Route(Page.About)) },
                        onOpenVersion = { nav.push(Route(Page.Version)) },
                        onOpenPage = { nav.push(Route(it)) },
                    )
                    // openEditor runs with the route's arg on every composition of this branch,
                    // including after a saved stack is restored, and the model is then passed on.
                    // A route with a null arg leaves the editor state untouched.
                    Page.Editor -> EditorScreen(
                        model.apply { route.arg?.let(::openEditor) },
                        padding,
                        onBack = { nav.pop() },
                        onStartCrop = { uri ->
                            model.startCrop(CropTarget.Editor)
                            model.cropUri = uri
                            nav.push(Route(Page.Crop))
                        },
                    )
                    // catalogForEditor is read before pop. Pop then removes the catalog route, and
                    // Crop is pushed in its place, so backing out of Crop skips the catalog.
                    Page.Catalog -> CatalogScreen(
                        model,
                        padding,
                        onBack = { nav.pop() },
                        onPick = { uri ->
                            val forEditor = model.catalogForEditor
                            nav.pop()
                            if (forEditor) {
                                // The editor path crops one image through cropUri. The gallery
                                // path reuses the batch flow with a one-item list.
                                model.startCrop(CropTarget.Editor); model.cropUri = uri
                            } else {
                                model.startCropBatch(CropTarget.Gallery, listOf(uri))
                            }
                            nav.push(Route(Page.Crop))
                        },
                    )
                    // The crop target set by startCrop or startCropBatch decides where the result
                    // goes.
                    Page.Crop -> CropScreen(
                        model,
                        padding,
                        onDone = { bitmap, rect ->
                            if (model.cropTarget == CropTarget.Editor) {
                                // The editor receives the source uri, the cropped bitmap and the
                                // crop rect, and pop returns to the editor screen.
                                model.editor.localUri = model.cropUri
                                model.editor.localBitmap = bitmap
                                model.editor.localCrop = rect
                                nav.pop()
                            } else {
                                // Gallery crops go to saveCroppedCard, which is handed
                                // pendingBitmap and imageName; the naming dialog below appears
                                // whenever pendingBitmap is non-null.
                                scope.launch { saveCroppedCard(context, bitmap, rect, model, nav, pendingBitmap, imageName) }
                            }
                        },
                    )
                    // Version links on to Changelog, which pushes above it.
                    Page.Version -> VersionScreen(model, padding, onBack = { nav.pop() }, onOpenChangelog = { nav.push(Route(Page.Changelog)) })
                    Page.Changelog -> ChangelogScreen(padding, onBack = { nav.pop() })
                    // Clearing firstRun stops the launch effect from pushing the guide again, and
                    // resetTo sends the user to the Home tab.
                    Page.Guide -> GuideScreen(model, padding, onBack = { nav.pop() }, onFinish = { model.prefs.firstRun = false; nav.resetTo(Page.Home) })
                    Page.Faq -> FaqScreen(padding, onBack = { nav.pop() })
                    Page.About -> AboutScreen(model, padding, onBack = { nav.pop() }, onOpenGuide = { nav.push(Route(Page.Guide)) }, onOpenFaq = { nav.push(Route(Page.Faq)) }, onOpenChangelog = { nav.push(Route(Page.Changelog)) })
                    Page.Blacklist -> BlacklistScreen(model, padding, onBack = { nav.pop() })
                    Page.DevConsole -> DevConsoleScreen(padding, onBack = { nav.pop() })
                    // Every Page value has a branch, so this when covers every route the stack can
                    // hold.
                    Page.DevHook -> DevHookScreen(model, padding, onBack = { nav.pop() })
                }
            }
        }
        // 保存到图库前的命名弹窗
        pendingBitmap.value?.let { bitmap ->
            OverlayDialog(
                show = true,
                title = "命名图片",
                summary = "保存到图库前给这张图起个名字",
                onDismissRequest = {
                    pendingBitmap.value = null
                    bitmap.recycle()
                    nav.pop()
                },
            ) {
                // take(60) cuts any typed or pasted text beyond 60 UTF-16 characters.
                TextField(
                    value = imageName.value,
                    onValueChange = { imageName.value = it.take(60) },
                    label = "图片名称",
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Vertical gap between the name field and the button row.
                Spacer(Modifier.height(16.dp))
                // Both buttons have weight 1, so they split the row width equally with a 10 dp
                // gap.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Cancel repeats the dismiss handler: it clears pendingBitmap so the dialog
                    // leaves composition, recycles the bitmap to free its pixels so it must not be
                    // used afterwards, and pops one route.
                    TextButton("取消", onClick = {
                        pendingBitmap.value = null
                        bitmap.recycle()
                        nav.pop()
                    }, modifier = Modifier.weight(1f))
                    // This button does not clear pendingBitmap itself, so the dialog stays shown
                    // until saveCroppedToGallery, which receives pendingBitmap, clears it.
                    TextButton("保存", onClick = {
                        scope.launch { saveCroppedToGallery(model, bitmap, nav, imageName, pendingBitmap) }
                    }, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
