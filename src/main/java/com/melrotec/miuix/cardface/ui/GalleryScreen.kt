/*
 * Shows the stored images that no card uses yet in a three-column grid. Images are added through
 * the system photo picker and handed to onPickForCrop. One image can be viewed full screen and
 * turned into a poster to save or share. GalleryScreen holds all screen state as remembered values
 * that drive overlays drawn over the grid: preview and lastPreview for the viewer, the poster
 * fields for the share page, and actionFor, renameFor and confirmDelete for a chain of dialogs.
 * buildPoster is the single entry for rendering a poster, and rename and delete run in coroutines
 * that receive the same revision counter the image list is remembered against.
 */
package com.melrotec.miuix.cardface.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.melrotec.miuix.cardface.R
import com.melrotec.miuix.cardface.core.CardPoster
import com.melrotec.miuix.cardface.core.CardShare
import com.melrotec.miuix.cardface.core.GalleryImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Photos
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme

// Gallery = the user's imported images that are not yet mapped to a card,
// viewable, shareable as a poster, renamable and deletable.
@Composable
fun GalleryScreen(
    model: AppModel,
    innerPadding: PaddingValues,
    onPickForCrop: (List<Uri>) -> Unit,
    onOpenCatalog: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State object and not only as a delegate, because renameImage and deleteImage
    // receive the holder itself; the image list below is remembered against its value, so any new
    // value makes the list be read again.
    val revisionState = remember { mutableIntStateOf(0) }
    val revision by revisionState
    var preview by remember { mutableStateOf<GalleryImage?>(null) }
    // Keeps the previously viewed image so the preview can animate out in place.
    var lastPreview by remember { mutableStateOf<GalleryImage?>(null) }
    // These three fields form a dialog chain: a long press sets actionFor, and its buttons set
    // renameFor or confirmDelete before clearing actionFor, so only one dialog is up at a time.
    var confirmDelete by remember { mutableStateOf<GalleryImage?>(null) }
    var actionFor by remember { mutableStateOf<GalleryImage?>(null) }
    var renameFor by remember { mutableStateOf<GalleryImage?>(null) }
    // Full-screen poster share page state.
    var posterBmp by remember { mutableStateOf<Bitmap?>(null) }
    // The image the share page is for; it survives clearing preview, so the layout, style and
    // palette buttons can rebuild the poster for the same image.
    var posterOf by remember { mutableStateOf<GalleryImage?>(null) }
    // Style, palette index and orientation outlive a single share page, so the next image shared
    // opens with the choices made last time.
    var posterStyle by remember { mutableStateOf(CardPoster.Style.CLASSIC) }
    var posterThemeIdx by remember { mutableIntStateOf(0) }
    // The State object itself is passed to buildPosterBitmap, not a Boolean copied at call time.
    val portraitState = remember { mutableStateOf(true) }
    var posterPortrait by portraitState
    var posterLoading by remember { mutableStateOf(false) }
    // Handle of the render in flight, kept so the next buildPoster call can cancel it.
    var posterJob by remember { mutableStateOf<Job?>(null) }
    var posterShow by remember { mutableStateOf(false) }

    val animationsEnabled = LocalAnimationsEnabled.current

    // Renders the poster off the main thread and reports a failure.
    fun buildPoster(image: GalleryImage, style: CardPoster.Style, palette: Int) {
        posterLoading = true
        // Cancelling first means a quick run of option taps leaves only the last render running.
        posterJob?.cancel()
        posterJob = scope.launch {
            // yield is a cancellation point, so a job cancelled just after launch stops here
            // before any work is sent to the IO dispatcher.
            yield()
            val bmp = withContext(Dispatchers.IO) {
                buildPosterBitmap(context, image, style, palette, portraitState)
            }
            // A newer call cancels this render, and the cancelled withContext throws on return,
            // so only the latest render sets the bitmap and clears the loading label.
            posterBmp = bmp
            posterLoading = false
            // A null bitmap is the failure case: the loading label is cleared and a message is
            // posted, while posterBmp becomes null, so the page shows neither poster nor label.
            if (bmp == null) model.notify("海报生成失败")
        }
    }

    LaunchedEffect(preview) {
        // lastPreview is only ever set to a non-null image, so while preview goes back to null the
        // exit animation still has an image to draw.
        if (preview != null) lastPreview = preview
        model.galleryPreviewVisible = preview != null
    }
    // Leaving the screen clears the viewer flag, so the model is not left reporting a preview that
    // is no longer composed.
    DisposableEffect(Unit) { onDispose { model.galleryPreviewVisible = false } }
    LaunchedEffect(posterShow) {
        model.posterPreviewVisible = posterShow
    }

    // Back from the full-screen poster page closes it first.
    BackHandler(posterShow) { posterShow = false }
    // Back from the full-screen preview closes it.
    BackHandler(preview != null) { preview = null }

    // Images not mapped to any card, without the test and demo images.
    val images = remember(model.prefs.revision + model.storeRevision, revision) {
        // Keyed on the sum of the two model revisions and on the local revision; when any of them
        // changes, the list is rebuilt. Any exception from the prefs or the store yields an empty
        // list, which shows the empty card and not an error.
        runCatching {
            // A set makes each membership test in the filter below constant time.
            val mapped = model.prefs.mappedImageNames().toSet()
            model.store.list().filter {
                it.name !in mapped && it.name != "cardface-test.png" && !it.name.startsWith("demo-card-")
            }
        }.getOrDefault(emptyList())
    }

    // The contract lets at most nine images be picked at once. A cancelled picker returns an empty
    // list, which is ignored, so onPickForCrop only ever sees at least one Uri.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(9),
    ) { uris -> if (uris.isNotEmpty()) onPickForCrop(uris) }

    // Box holds the grid plus the full-screen preview and poster overlays.
    Box(Modifier.fillMaxSize()) {
        // Bottom padding is the scaffold's inset plus 28dp, so the last row can scroll clear of
        // whatever the inset covers.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = innerPadding.calculateTopPadding(),
                end = 16.dp,
                bottom = innerPadding.calculateBottomPadding() + 28.dp
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // maxLineSpan makes the header, and the empty card below, fill a whole row of three
            // columns instead of one cell.
            item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
                LargeTitleHeader(
                    title = "图库",
                    contentPadding = PaddingValues(start = 4.dp, top = 14.dp, end = 2.dp, bottom = 10.dp),
                    actions = {
                        if (model.prefs.catalogEnabled) {
                            // The catalog button only appears when the prefs flag is on; the add
                            // button is always present.
                            IconButton(onClick = onOpenCatalog) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_local_database),
                                    contentDescription = stringResource(R.string.gallery_catalog_cd),
                                    modifier = Modifier.size(24.dp)
                                )
                            }
                        }
                        IconButton(onClick = {
                            picker.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        }) {
                            Icon(Icons.Rounded.Add, stringResource(R.string.gallery_add_cd), modifier = Modifier.size(24.dp))
                        }
                    }
                )
            }

            // The empty case shows one full-width card whose button opens the same picker as the
            // header button.
            if (images.isEmpty()) {
                item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                    EmptyCard(
                        icon = MiuixIcons.Photos,
                        title = "图库还是空的",
                        description = "从相册选一张图，裁剪后就会保存到这里；\n编辑卡面时也能直接选用。",
                        action = {
                            Spacer(Modifier.height(16.dp))
                            PrimaryButton(
                                text = "添加图片",
                                onClick = {
                                    picker.launch(
                                        PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.ImageOnly
                                        )
                                    )
                                },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    )
                }
            } else {
                // Image names are the item keys, and lazy grid keys must be unique, so two listed
                // images sharing a name would clash. A tap opens the viewer and a long press opens
                // the action dialog.
                items(images, key = { it.name }) { image ->
                    GalleryTile(
                        image = image,
                        onClick = { preview = image },
                        onLongPress = { actionFor = image },
                        modifier = if (animationsEnabled) Modifier.animateItem() else Modifier
                    )
                }
            }
        }

        // Full-screen preview over the grid, with a fade + slight zoom.
        AnimatedVisibility(
            visible = preview != null,
            enter = if (animationsEnabled) fadeIn(tween(180)) + scaleIn(tween(180), initialScale = 0.96f) else EnterTransition.None,
            exit = if (animationsEnabled) fadeOut(tween(140)) + scaleOut(tween(140), targetScale = 0.98f) else ExitTransition.None,
            label = "galleryPreview",
        ) {
            // Content reads lastPreview, not preview, because preview is already null while the
            // exit animation is still drawing.
            lastPreview?.let { image ->
                GalleryPreview(
                    image = image,
                    onClose = { preview = null },
                    onShare = {
                        posterOf = image
                        preview = null
                        posterBmp = null
                        posterShow = true
                        buildPoster(image, posterStyle, posterThemeIdx)
                    }
                )
            }
        }

        // Full-screen poster share page: poster image, layout options, save / share.
        if (posterShow) {
            // Drawn after the grid and the viewer inside the same Box, so this opaque page covers
            // both.
            Column(Modifier.fillMaxSize().background(MiuixTheme.colorScheme.background)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only hides the page; posterOf, posterBmp and the chosen options stay, and
                    // the next share clears posterBmp before rendering again.
                    IconButton(onClick = { posterShow = false }) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.common_back))
                    }
                    Text("分享海报", style = MiuixTheme.textStyles.title3, color = MiuixTheme.colorScheme.onBackground, modifier = Modifier.padding(start = 2.dp))
                }
                // The poster centered in the remaining space, at portrait or landscape aspect.
                Box(
                    Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // An aspect ratio of 0.75 is 3:4 for portrait, and 4f / 3f is the landscape
                    // shape; Fit keeps the whole bitmap inside that frame.
                    posterBmp?.let { bmp ->
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "分享海报",
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(if (posterPortrait) 0.75f else 4f / 3f)
                                .clip(RoundedCornerShape(16.dp)),
                            contentScale = ContentScale.Fit
                        )
                    }
                    // The label sits in the same centered Box as the image. While a new option is
                    // rendering, the previous poster stays on screen with the label over it,
                    // because posterBmp is only replaced when the render ends.
                    if (posterLoading) {
                        Text(
                            "生成中…",
                            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                            style = MiuixTheme.textStyles.body2
                        )
                    }
                }
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    cornerRadius = 20.dp,
                    insideMargin = PaddingValues(vertical = 10.dp)
                ) {
                    Text(
                        "版式",
                        modifier = Modifier.padding(start = 16.dp, top = 2.dp, end = 16.dp),
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        style = MiuixTheme.textStyles.footnote1
                    )
                    // The selected choice in each option row is marked by a leading dot in its
                    // text; there is no other selected state.
                    Row(
                        Modifier.padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The orientation is written to the state before buildPoster runs, so the
                        // state passed to the render already holds the new value. When posterOf is
                        // null, the choice is kept but nothing is rendered.
                        TextButton(
                            text = (if (posterPortrait) "● " else "") + "竖版",
                            onClick = {
                                posterPortrait = true
                                posterOf?.let { buildPoster(it, posterStyle, posterThemeIdx) }
                            }
                        )
                        TextButton(
                            text = (if (!posterPortrait) "● " else "") + "横版",
                            onClick = {
                                posterPortrait = false
                                posterOf?.let { buildPoster(it, posterStyle, posterThemeIdx) }
                            }
                        )
                    }
                    Text(
                        "样式",
                        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        style = MiuixTheme.textStyles.footnote1
                    )
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Items are indexed by position in the enum's entries, so the order of the
                        // buttons follows the order in which the styles are declared.
                        items(CardPoster.Style.entries.size) { i ->
                            val style = CardPoster.Style.entries[i]
                            TextButton(
                                text = (if (posterStyle == style) "● " else "") + style.label,
                                onClick = {
                                    posterStyle = style
                                    posterOf?.let { buildPoster(it, style, posterThemeIdx) }
                                }
                            )
                        }
                    }
                    Text(
                        "配色",
                        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 2.dp),
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        style = MiuixTheme.textStyles.footnote1
                    )
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The palette index i is both the marker check and the value passed to the
                        // render, so posterThemeIdx means a position in CardPoster.palettes.
                        items(CardPoster.palettes.size) { i ->
                            TextButton(
                                text = (if (posterThemeIdx == i) "● " else "") + CardPoster.palettes[i].label,
                                onClick = {
                                    posterThemeIdx = i
                                    posterOf?.let { buildPoster(it, posterStyle, i) }
                                }
                            )
                        }
                    }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .navigationBarsPadding(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Both actions do nothing while posterBmp is null, for example during the
                    // first render or after a failed one.
                    TextButton(
                        text = "保存到相册",
                        onClick = {
                            posterBmp?.let { bmp ->
                                val message = if (CardPoster.saveToGallery(context, bmp, "卡面工坊海报")) {
                                    "海报已保存到相册"
                                } else {
                                    "保存失败"
                                }
                                model.notify(message)
                            }
                        },
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(
                        text = "分享",
                        onClick = {
                            posterBmp?.let { bmp ->
                                val file = CardPoster.save(context, bmp)
                                CardShare.shareImage(context, file)
                            }
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }

    // The dialog exists only while actionFor is set, so show is always true; dismissing clears
    // actionFor, which removes it from composition.
    actionFor?.let { target ->
        OverlayDialog(
            show = true,
            title = "图片操作",
            summary = target.name,
            onDismissRequest = { actionFor = null },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TextButton(
                    text = "重命名",
                    onClick = { renameFor = target; actionFor = null },
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(
                    text = "删除",
                    onClick = { confirmDelete = target; actionFor = null },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.textButtonColors(
                        color = MiuixTheme.colorScheme.error,
                        textColor = MiuixTheme.colorScheme.onError
                    ),
                )
                TextButton(text = "取消", onClick = { actionFor = null }, modifier = Modifier.fillMaxWidth())
            }
        }
    }

    renameFor?.let { target ->
        var draftName by remember(target.name) { mutableStateOf(target.name.removeSuffix(".png")) }
        OverlayDialog(
            show = true,
            title = "重命名图片",
            summary = "改的是图库里的文件名；已经应用的卡面会同步更新。",
            onDismissRequest = { renameFor = null },
        ) {
            TextField(
                value = draftName,
                onValueChange = { draftName = it.take(60) },
                label = "图片名称",
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TextButton(text = "取消", onClick = { renameFor = null }, modifier = Modifier.weight(1f))
                TextButton(
                    text = "保存",
                    onClick = {
                        val name = target.name
                        val newName = draftName
                        renameFor = null
                        scope.launch {
                            renameImage(model, name, newName, context, revisionState)
                        }
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }

    // A local copy of confirmDelete lets the null check smart-cast, and the confirm lambda keeps
    // this image even after confirmDelete is cleared.
    val pendingDelete = confirmDelete
    // Unlike the other dialogs, this one is always composed and toggled with show; while hidden,
    // the summary is built with an empty name.
    ConfirmDialog(
        show = pendingDelete != null,
        title = "删除这张图？",
        summary = "「" + (pendingDelete?.name ?: "") + "」会从图库删除；已经用到卡面上的映射也会一起清掉。",
        confirmText = "删除",
        destructive = true,
        onConfirm = {
            confirmDelete = null
            if (pendingDelete != null) {
                scope.launch {
                    deleteImage(model, pendingDelete, context, revisionState)
                }
            }
        },
        onDismiss = { confirmDelete = null },
    )
}

/**
 * One grid cell: a card that opens the viewer on a tap and the action dialog on a long press. The
 * thumbnail is loaded from the image file through a file URL and framed at
 * CardImaging.TARGET_RATIO, so every tile has the card's shape. A gradient shows until the image
 * loads, and the caption is displayName cut to one line with an ellipsis.
 */
@Composable
internal fun GalleryTile(
    image: GalleryImage,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        cornerRadius = 16.dp,
        insideMargin = PaddingValues(0.dp),
        onClick = onClick,
        onLongPress = onLongPress
    ) {
        Column {
            // The URL is built from the absolute path, so the thumbnail reads the file on disk
            // directly.
            AppAsyncImage(
                model = "file://${image.file.absolutePath}",
                contentDescription = image.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(CardImaging.TARGET_RATIO)
                    .clip(RoundedCornerShape(16.dp)),
                placeholder = cardThumbnailGradient()
            )
            // The tile caption uses displayName, while the viewer and the dialogs show the raw
            // file name.
            Text(
                image.displayName,
                style = MiuixTheme.textStyles.footnote2,
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
            )
        }
    }
}

// Full-screen viewer for one gallery image with share and close actions.
@Composable
private fun GalleryPreview(
    image: GalleryImage,
    onClose: () -> Unit,
    onShare: () -> Unit,
) {
    // Black backdrop in dark theme so it reads as a true full-screen photo view.
    val bg = if (MiuixTheme.colorScheme.background.luminance() < 0.5f) {
        // A background luminance below 0.5 is taken as a dark theme; a light theme keeps its own
        // background.
        Color.Black
    } else {
        MiuixTheme.colorScheme.background
    }
    // Status and navigation bar padding keep the image, buttons and caption out of the system bars
    // even though the backdrop fills the whole screen.
    Box(
        Modifier
            .fillMaxSize()
            .background(bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Fit scales the whole image to fit inside the padded area, so nothing is cropped,
        // whatever the aspect ratio.
        AsyncImage(
            model = "file://${image.file.absolutePath}",
            contentDescription = image.name,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        )
        // Box draws children in order, so the buttons and the caption sit on top of the image.
        Row(Modifier.align(Alignment.TopEnd).padding(12.dp), verticalAlignment = Alignment.Top) {
            TextButton(text = "分享", onClick = onShare)
            IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, stringResource(R.string.common_close)) }
        }
        // The file name is drawn at 80% alpha of onBackground, lighter than full text.
        Text(image.name, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp), color = MiuixTheme.colorScheme.onBackground.copy(alpha = 0.8f), style = MiuixTheme.textStyles.footnote1)
    }
}
