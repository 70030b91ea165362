/*
 * Builds the editor screen where one card's face can be replaced by a local image, a gallery image
 * or a web address, and then saved. Edits flow through the shared draft in model.editor: pickers
 * and dialogs write localBitmap, localCrop, logoAsset and roundCorners. A LaunchedEffect turns
 * those values into previewBitmap through CardImaging.buildCard. doSave builds the same card
 * again, writes it through ImageStore and records it with prefs.setReplacement. The stored
 * replacement is re-read whenever prefs.revision changes, so the preview, the status pill and the
 * status text follow every save or clear.
 */
package com.melrotec.miuix.cardface.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.GalleryImage
import com.melrotec.miuix.cardface.core.ImageStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Album
import top.yukonga.miuix.kmp.icon.extended.Link
import top.yukonga.miuix.kmp.icon.extended.Photos
import top.yukonga.miuix.kmp.overlay.OverlayBottomSheet
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 自定义卡面：单卡预览 + 操作区 + 「保存并应用」 */
@Composable
fun EditorScreen(
    model: AppModel,
    innerPadding: PaddingValues,
    onBack: () -> Unit,
    onStartCrop: (Uri) -> Unit,
) {
    // ctx is also captured by doSave and the restart action, so it is used inside coroutines as
    // well as during composition.
    val ctx = LocalContext.current
    val prefs = model.prefs
    val store = model.store
    // This scope belongs to the composition, so saves, toasts and restarts launched from it are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The draft is held by the model, not remembered here, so edits made by pickers, chips and
    // switches outlive recomposition and are what doSave reads. Its url serves as cardId for every
    // replacement lookup and write.
    val draft = model.editor
    val cardId = draft.url
    // This value picks between tween(220) and snap() for the preview crossfade.
    val animations = LocalAnimationsEnabled.current

    // 由 revision 驱动：保存/清空后重新读取
    val replacement = remember(prefs.revision) { prefs.replacementFor(cardId) }

    // 当前替换是图库图片且还没有本地图时，把它载入继续编辑
    LaunchedEffect(cardId) {
        // The effect runs once per cardId. The localBitmap check keeps an image already picked or
        // cropped from being overwritten. Only values that DeviceBridge.isRemote rejects are
        // passed to store.load.
        val current = prefs.replacementFor(cardId)
        if (draft.localBitmap == null && current != null && !DeviceBridge.isRemote(current)) {
            draft.localBitmap = store.load(current)
            // A reloaded stored image has no crop, so buildCard receives null for it.
            draft.localCrop = null
        }
    }

    // previewBitmap holds the composed card and is set to null whenever draft.localBitmap is null.
    var previewBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // The keys cover every draft input to buildCard, so tapping a logo chip or flipping the round
    // switch rebuilds the preview. If buildCard returns null, the preview falls back to the stored
    // replacement.
    LaunchedEffect(draft.localBitmap, draft.localCrop, draft.logoAsset, draft.roundCorners) {
        previewBitmap = draft.localBitmap?.let {
            CardImaging.buildCard(ctx, it, draft.localCrop, CardImaging.Options(draft.roundCorners, draft.logoAsset))
        }
    }

    // Each flag gates one overlay near the end of this function. errorMsg acts as its own flag: a
    // non-null value means the error dialog is showing.
    var showUrlDialog by remember { mutableStateOf(false) }
    val galleryPickerState = remember { mutableStateOf(false) }
    var showGalleryPicker by galleryPickerState
    var showClearConfirm by remember { mutableStateOf(false) }
    var showSuccess by remember { mutableStateOf(false) }
    var successName by remember { mutableStateOf("") }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // A cancelled pick delivers null and is ignored. A chosen uri is passed to onStartCrop and is
    // never loaded here.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onStartCrop(uri)
    }

    // The column splits into a scrolling list that takes the remaining height and a fixed bottom
    // bar holding the save button.
    Column(modifier = Modifier.fillMaxSize()) {
        // The top inset is added to the list's padding. The bottom inset is applied to the save
        // bar instead, so the list only adds 12dp at the bottom.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(top = innerPadding.calculateTopPadding() + 4.dp, bottom = 12.dp),
        ) {
            item(key = "header") {
                BackHeader("自定义卡面", onBack = onBack) {
                    // Clearing is offered when a stored replacement exists or the draft still has
                    // a localUri.
                    TextButton(
                        "清空替换",
                        onClick = { showClearConfirm = true },
                        enabled = replacement != null || draft.localUri != null,
                    )
                }
            }

            // —— 单卡预览 ——
            item(key = "preview") {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    cornerRadius = 20.dp,
                    insideMargin = PaddingValues(10.dp),
                ) {
                    // bmp is a snapshot, so the model choice and the pill label below both judge
                    // the same bitmap.
                    val bmp = previewBitmap
                    // Branch order sets priority. A built bitmap wins. A blank replacement shows
                    // cardId itself. A remote value is shown as it is. Any other value is a stored
                    // name resolved by store.fileUri. For example, with bmp null and replacement
                    // "x.png" not remote, the model is store.fileUri("x.png").
                    val replacementUiModel = when {
                        bmp != null -> null
                        replacement.isNullOrBlank() -> cardId
                        DeviceBridge.isRemote(replacement) -> replacement
                        else -> store.fileUri(replacement)
                    }
                    // Bitmap and model are bundled into one state, so Crossfade gets a single
                    // target. Switching from a stored image to a freshly built bitmap then
                    // animates as one change.
                    EditorPreviewState(
                        bitmap = bmp,
                        model = replacementUiModel,
                    ).let { state ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(CardImaging.TARGET_RATIO)
                                .clip(RoundedCornerShape(14.dp))
                                .background(MiuixTheme.colorScheme.secondaryContainer),
                        ) {
                            Crossfade(
                                targetState = state,
                                animationSpec = if (animations) tween(220) else snap(),
                                label = "editorPreview",
                            ) { currentState ->
                                when {
                                    // A built bitmap is drawn directly and cropped to fill the
                                    // fixed-ratio box.
                                    currentState.bitmap != null -> {
                                        Image(
                                            bitmap = currentState.bitmap.asImageBitmap(),
                                            contentDescription = "替换预览",
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop,
                                        )
                                    }
                                    // This branch loads a web address, a file uri or cardId
                                    // through AppAsyncImage, with a gradient placeholder while it
                                    // loads.
                                    !currentState.model.isNullOrBlank() -> {
                                        AppAsyncImage(
                                            model = currentState.model,
                                            contentDescription = "当前预览",
                                            modifier = Modifier.fillMaxSize(),
                                            placeholder = cardThumbnailGradient(),
                                        )
                                    }
                                    else -> {
                                        // The placeholder icon appears only when the model is
                                        // blank. A blank replacement already maps to cardId, so
                                        // this also needs cardId to be blank.
                                        Icon(
                                            MiuixIcons.Photos,
                                            null,
                                            modifier = Modifier.align(Alignment.Center).size(40.dp),
                                            tint = MiuixTheme.colorScheme.onSurfaceContainerVariant,
                                        )
                                    }
                                }
                            }
                            // The label uses the same branch order as the model choice, so it
                            // names what is shown: a built bitmap gives "待保存", a blank replacement
                            // "原图", a remote value "网络图", and a stored name "已替换".
                            val pillLabel = when {
                                bmp != null -> "待保存"
                                replacement.isNullOrBlank() -> "原图"
                                DeviceBridge.isRemote(replacement) -> "网络图"
                                else -> "已替换"
                            }
                            // Only the original-image state gets muted pill colours. Every
                            // replaced or pending state uses the primary colours.
                            val emptyPreview = bmp == null && replacement.isNullOrBlank()
                            StatusPill(
                            text = pillLabel,
                            background = if (emptyPreview) {
                                MiuixTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                            } else {
                                MiuixTheme.colorScheme.primary
                            },
                            content = if (emptyPreview) MiuixTheme.colorScheme.surface else MiuixTheme.colorScheme.onPrimary,
                            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                        )
                    }
                }
            }
}

item(key = "status") {
    Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
        // The status text tests draft.localBitmap, not previewBitmap. While a build is running, or
        // after buildCard returns null, it can say pending while the pill still shows the stored
        // state.
        val statusText = when {
            draft.localBitmap != null -> "当前效果：待保存（裁剪 + 标志 + 圆角已就绪）"
            replacement.isNullOrBlank() -> "当前效果：原图（还没有替换）"
            DeviceBridge.isRemote(replacement) -> "当前效果：网络地址替换"
            else -> "当前效果：已替换为图库图片 $replacement"
        }
        Text(
            text = statusText,
            style = MiuixTheme.textStyles.body2,
            color = MiuixTheme.colorScheme.onSurface,
        )
    }
}

            // —— 操作区（从相册选 / 粘贴网址 / 从图库选） ——
            item(key = "actions") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // ImageOnly limits the system picker to images. The result goes through
                    // pickMedia to onStartCrop.
                    ActionTile(
                        icon = MiuixIcons.Album,
                        label = "从相册选",
                        onClick = { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        modifier = Modifier.weight(1f),
                    )
                    // This tile only opens the URL dialog. Validation happens on that dialog's
                    // confirm button.
                    ActionTile(
                        icon = MiuixIcons.Link,
                        label = "粘贴网址",
                        onClick = { showUrlDialog = true },
                        modifier = Modifier.weight(1f),
                    )
                    ActionTile(
                        icon = MiuixIcons.Photos,
                        label = "从图库选",
                        onClick = { showGalleryPicker = true },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // —— 卡面标志(logo) 选择 ——
            if (draft.localBitmap != null) {
                // The logo row exists only while a local bitmap is pending, because a logo is
                // applied only when buildCard composes that bitmap.
                item(key = "logos") {
                    Column(modifier = Modifier.padding(top = 8.dp)) {
                        SmallTitle("卡面标志")
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The "无" chip maps to a null logoAsset, which is also how selection
                            // is detected.
                            item(key = "none") {
                                LogoChip(
                                    text = "无",
                                    selected = draft.logoAsset == null,
                                    onClick = { draft.logoAsset = null },
                                )
                            }
                            // LazyRow keys must be unique, so the first element of each CARD_LOGOS
                            // entry must differ between entries.
                            items(CARD_LOGOS.size, key = { CARD_LOGOS[it].first }) { LogoItemContent(CARD_LOGOS, draft)(this, it) }
                        }
                    }
                }
            }

            // —— 圆角裁切 ——
            item(key = "round") {
                Column(modifier = Modifier.padding(top = 12.dp)) {
                    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "圆角裁切",
                                    style = MiuixTheme.textStyles.body1,
                                    color = MiuixTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.Medium,
                                )
                                Text(
                                    "按卡面的圆角把四个角裁掉，避免露出直角",
                                    style = MiuixTheme.textStyles.footnote1,
                                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                                )
                            }
                            // Toggling changes a key of the preview effect, so the preview
                            // rebuilds. doSave also reads the current value when it runs.
                            Switch(checked = draft.roundCorners, onCheckedChange = { draft.roundCorners = it })
                        }
                    }
                }
            }
        }

        // —— 底部粘性主按钮 ——
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(MiuixTheme.colorScheme.surface)
                .padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = innerPadding.calculateBottomPadding() + 14.dp),
        ) {
            // The button is disabled while saving or when nothing is pending. This prevents a
            // second save from starting while the first coroutine is still running.
            PrimaryButton(
                text = if (draft.saving) "正在生成…" else "保存并应用",
                onClick = {
                    if (draft.localBitmap == null) {
                        // This branch is reached only if the click fires with no local bitmap. It
                        // explains what to do first instead of saving.
                        toast(scope, model, "先从相册选一张图并裁剪")
                    } else {
                        // store.defaultName() supplies the base name, which doSave turns into a
                        // unique name before anything is written.
                        doSave(
                            draft,
                            store,
                            scope,
                            ctx,
                            prefs,
                            cardId,
                            store.defaultName(),
                            onError = { errorMsg = it },
                            onSaved = { name ->
                                successName = name
                                showSuccess = true
                            },
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !draft.saving && draft.localBitmap != null,
            )
        }
    }

    // —— 弹层：粘贴网址 ——
    if (showUrlDialog) {
        // Because it is remembered inside the if block, the input starts empty each time the
        // dialog opens.
        val urlInput = remember { mutableStateOf("") }
        OverlayDialog(
            show = true,
            title = "粘贴图片网址",
            summary = "支持 http / https 直链；只做地址替换，不上传图片。",
            onDismissRequest = { showUrlDialog = false },
        ) {
            TextField(
                value = urlInput.value,
                onValueChange = { urlInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = "图片地址",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TextButton("取消", onClick = { showUrlDialog = false }, modifier = Modifier.weight(1f))
                TextButton(
                    text = "使用这个地址",
                    onClick = {
                        val url = urlInput.value.trim()
                        when {
                            url.startsWith("http://") || url.startsWith("https://") -> {
                                // The URL itself becomes the replacement, and any pending local
                                // image is dropped from the draft.
                                applyReplacement(prefs, cardId, draft, url)
                                showUrlDialog = false
                                toast(scope, model, "已应用网络图片，重启卡包后生效")
                            }
                            else -> toast(scope, model, "地址要以 http:// 或 https:// 开头")
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    // —— 弹层：从图库选 ——
    if (showGalleryPicker) {
        // This value is remembered without a key inside the if block, so the list is built when
        // the sheet opens and rebuilt on the next open. Names returned by prefs.mappedImageNames
        // are left out, and any exception yields an empty list and the empty message.
        val gallery = remember {
            runCatching {
                val linked = prefs.mappedImageNames().toSet()
                store.list().filter { it.name !in linked }
            }.getOrElse { emptyList() }
        }
        OverlayBottomSheet(
            show = true,
            title = "从图库选择",
            onDismissRequest = { showGalleryPicker = false },
        ) {
            if (gallery.isEmpty()) {
                Text(
                    "图库还是空的，先在「图库」页添加图片。",
                    modifier = Modifier.padding(vertical = 24.dp),
                    style = MiuixTheme.textStyles.body2,
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                )
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Tiles are keyed by image name, so names in store.list() must be unique.
                    items(gallery, key = { it.name }) { image ->
                        // The chosen image becomes the pending bitmap with no crop. This enables
                        // saving and shows the logo row, just like a cropped album pick.
                        GalleryPickTile(image, GalleryPickAction(store, image, draft, scope, model, galleryPickerState))
                    }
                }
            }
        }
    }

    // —— 弹层：清空替换确认 ——
    ConfirmDialog(
        show = showClearConfirm,
        title = "清空这张卡面的替换？",
        summary = "会把这张卡面恢复成卡包里的原图（图库里的图片仍然保留）。",
        confirmText = "清空",
        destructive = true,
        onConfirm = {
            showClearConfirm = false
            // 若之前映射指向图库文件，也一并清理
            replacement?.let { old ->
                if (!DeviceBridge.isRemote(old)) store.delete(old)
            }
            applyReplacement(prefs, cardId, draft, null)
            toast(scope, model, "已清空替换，重启卡包后生效")
        },
        onDismiss = { showClearConfirm = false },
    )

    // —— 保存失败 ——
    errorMsg?.let { msg ->
        InfoDialog(show = true, title = "保存失败", summary = msg, onDismiss = { errorMsg = null })
    }

    // —— 保存成功 ——
    if (showSuccess) {
        // On success, the dialog offers an immediate restart or a plain dismiss.
        OverlayDialog(
            show = true,
            title = "已应用到卡包",
            summary = "替换图「$successName」已保存，重启卡包后生效。",
            onDismissRequest = { showSuccess = false },
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The dialog is closed first, then restartCardPack runs in a coroutine on the
                // screen's scope.
                TextButton(
                    "重启卡包",
                    onClick = {
                        showSuccess = false
                        scope.launch { restartCardPack(ctx, scope, model) }
                    },
                    modifier = Modifier.weight(1f),
                )
                TextButton("完成", onClick = { showSuccess = false }, modifier = Modifier.weight(1f))
            }
        }
    }
}

// —— 动作 ——

private fun applyReplacement(prefs: AppPrefs, cardId: String, draft: EditorDraft, name: String?) {
    // A null name clears the card's mapping. Clearing the pending image makes the preview fall
    // back to the stored replacement.
    prefs.setReplacement(cardId, name)
    draft.clearPendingImage()
}

/**
 * Builds the final card from the draft, writes it under a unique name, records the mapping, then
 * reports back through onError or onSaved. The saving flag stays true for the whole run.
 */
private fun doSave(
    draft: EditorDraft,
    store: ImageStore,
    scope: kotlinx.coroutines.CoroutineScope,
    ctx: android.content.Context,
    prefs: AppPrefs,
    cardId: String,
    baseName: String,
    onError: (String) -> Unit,
    onSaved: (String) -> Unit,
) {
    // With no bitmap this returns before saving is set, so the button state stays unchanged.
    val bmp = draft.localBitmap ?: return
    // The name and the bitmap are fixed now. Crop, logo and round corners are read later, when the
    // coroutine runs.
    val name = store.uniqueName(baseName)
    // saving is set before the launch, so the next composition already shows "正在生成…" with the
    // button disabled.
    draft.saving = true
    scope.launch {
        // The card is rebuilt here rather than taken from previewBitmap, so the output reflects
        // the draft's options at save time.
        val built = CardImaging.buildCard(ctx, bmp, draft.localCrop, CardImaging.Options(draft.roundCorners, draft.logoAsset))
        // A null build writes nothing, leaves the mapping untouched and reports a damaged-image
        // error.
        if (built == null) {
            draft.saving = false
            onError("图像合成失败：这张图可能已经损坏，换一张试试。")
            return@launch
        }
        // The write runs on the IO dispatcher. Any exception is captured in a Result instead of
        // escaping the coroutine.
        val saved = runCatching { withContext(Dispatchers.IO) { store.save(built, name) } }
        if (saved.isSuccess) {
            // The mapping is recorded only after the file write succeeded.
            prefs.setReplacement(cardId, name)
            // Install and sync failures are swallowed, so the save still counts as successful once
            // the file and mapping exist.
            runCatching {
                withContext(Dispatchers.IO) {
                    saveAppliedImage(store, built, name)
                    saveCardSnapshot(ctx, store, name, prefs)
                }
            }
            // The pending image is cleared before onSaved, so the success dialog appears over a
            // preview that already shows the stored result.
            draft.clearPendingImage()
            onSaved(name)
            draft.saving = false
        } else {
            draft.saving = false
            // The exception's message is used when present; otherwise a generic unknown-error text
            // is shown.
            onError("保存失败：${saved.exceptionOrNull()?.message ?: "未知错误"}")
        }
    }
}

// —— 子组件 ——

@Composable
private fun ActionTile(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A clickable card with a centred primary-tinted icon above a single-line label. The caller's
    // modifier sets its share of the row.
    Card(
        modifier = modifier,
        cornerRadius = 16.dp,
        insideMargin = PaddingValues(vertical = 14.dp),
        colors = CardDefaults.defaultColors(),
        onClick = onClick,
    ) {
        Icon(icon, null, Modifier.align(Alignment.CenterHorizontally).size(24.dp), MiuixTheme.colorScheme.primary)
        Spacer(Modifier.height(6.dp))
        Text(
            label,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            style = MiuixTheme.textStyles.footnote1,
            color = MiuixTheme.colorScheme.onSurface,
            maxLines = 1,
        )
    }
}

@Composable
internal fun LogoChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // The large corner radius makes a pill shape. A selected chip swaps both the card colours and
    // the text colour to the primary pair.
    Card(
        cornerRadius = 50.dp,
        insideMargin = PaddingValues(16.dp, 9.dp),
        colors = if (selected)
            CardDefaults.defaultColors(MiuixTheme.colorScheme.primary, MiuixTheme.colorScheme.onPrimary)
        else CardDefaults.defaultColors(),
        onClick = onClick,
    ) {
        Text(
            text,
            style = MiuixTheme.textStyles.body2,
            color = if (selected) MiuixTheme.colorScheme.onPrimary else MiuixTheme.colorScheme.onSurface,
            maxLines = 1,
        )
    }
}

@Composable
private fun GalleryPickTile(image: GalleryImage, onClick: () -> Unit) {
    Card(cornerRadius = 12.dp, insideMargin = PaddingValues(0.dp), onClick = onClick) {
        AppAsyncImage(
            model = "file://${image.file.absolutePath}",
            contentDescription = image.name,
            modifier = Modifier.fillMaxWidth().aspectRatio(CardImaging.TARGET_RATIO).clip(RoundedCornerShape(12.dp)),
            placeholder = cardThumbnailGradient(),
        )
        Text(
            image.displayName,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            style = MiuixTheme.textStyles.footnote2,
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
