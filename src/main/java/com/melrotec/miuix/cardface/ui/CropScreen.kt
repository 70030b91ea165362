/*
 * Lets the user pan and zoom an image inside a fixed 160:101 frame, then reports the visible part
 * as a rectangle in source pixels. An effect loads a bitmap from the model's URI. Shared zoom and
 * offset state is changed by gestures and buttons and always passed through clamp. The Canvas
 * draws with baseScale() * zoom plus offset, and confirmCrop inverts that same mapping, so the
 * three must stay in step; CropOverlay only draws guides on top.
 */
package com.melrotec.miuix.cardface.ui

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Add
import top.yukonga.miuix.kmp.icon.extended.Minus
import top.yukonga.miuix.kmp.icon.extended.Photos
import top.yukonga.miuix.kmp.icon.extended.Reset
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * The onDone callback receives the loaded bitmap and a RectF in its pixel coordinates; the screen
 * does no cropping itself.
 */
@Composable
fun CropScreen(model: AppModel, innerPadding: PaddingValues, onDone: (Bitmap, RectF) -> Unit) {
    val context = LocalContext.current
    val uri = model.cropUri
    var source by remember { mutableStateOf<Bitmap?>(null) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Measured frame size in pixels; it stays zero until first layout, and every helper treats
    // zero as "not measured yet".
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Multiplier on top of the cover scale, kept in 1..8 by every path that changes it.
    var zoom by remember { mutableFloatStateOf(1f) }
    // Shift of the image centre from the frame centre in viewport pixels; a positive x moves the
    // image right and so reveals more of the source's left side.
    var offset by remember { mutableStateOf(Offset.Zero) }

    LaunchedEffect(uri) {
        loading = true
        failed = false
        // A null URI gives a null source without setting failed, so the frame shows neither an
        // image nor the error text.
        source = uri?.let { CardImaging.loadSource(context, it, 2048) }
        if (uri != null && source == null) failed = true
        loading = false
    }
    // A separate effect on the same key puts every new image back at cover scale and centred.
    LaunchedEffect(uri) {
        zoom = 1f
        offset = Offset.Zero
    }

    // A local copy lets the lambdas below smart-cast it; srcW and srcH are plain values captured
    // for this composition.
    val bitmap = source
    val srcW = bitmap?.width ?: 0
    val srcH = bitmap?.height ?: 0

    // Scale at which the source just covers the viewport.
    fun baseScale(): Float {
        // Returning 1 before the load or the first measure avoids dividing by zero.
        if (srcW == 0 || srcH == 0 || viewport.width == 0 || viewport.height == 0) return 1f
        // Taking the larger ratio makes the image cover the frame. Example: a 800x505 frame and a
        // 2000x1000 source give max(0.4, 0.505) = 0.505, so the image is drawn 1010x505.
        return max(viewport.width / srcW.toFloat(), viewport.height / srcH.toFloat())
    }

    fun maxOffset(scale: Float): Offset {
        // The allowed shift is half the overflow on each side; in the example that is (1010 - 800)
        // / 2 = 105 for x and 0 for y.
        val maxX = ((srcW * scale - viewport.width) / 2f).coerceAtLeast(0f)
        val maxY = ((srcH * scale - viewport.height) / 2f).coerceAtLeast(0f)
        return Offset(maxX, maxY)
    }

    // Keeps the image covering the viewport at the given zoom.
    fun clamp(newOffset: Offset, currentZoom: Float): Offset {
        val scale = baseScale() * currentZoom
        // Before measurement the offset collapses to zero instead of being clamped to meaningless
        // bounds.
        if (scale <= 0f || viewport.width == 0) return Offset.Zero
        val max = maxOffset(scale)
        return Offset(
            newOffset.x.coerceIn(-max.x, max.x),
            newOffset.y.coerceIn(-max.y, max.y),
        )
    }

    // Maps the visible viewport back to a rectangle in source pixels.
    fun confirmCrop() {
        val bmp = bitmap ?: return
        if (viewport.width == 0 || viewport.height == 0) return
        val scale = baseScale() * zoom
        // Because scale is never below cover, the visible span cannot exceed the source; the cap
        // only absorbs float error.
        val visibleW = (viewport.width / scale).coerceAtMost(srcW.toFloat())
        val visibleH = (viewport.height / scale).coerceAtMost(srcH.toFloat())
        // This inverts the Canvas placement. Example: with offset.x = 105 at scale 0.505, centerX
        // = 1000 - 207.9 ≈ 792.1 and visibleW ≈ 1584.2, so left = 0, the source's left edge.
        val centerX = srcW / 2f - offset.x / scale
        val centerY = srcH / 2f - offset.y / scale
        // The upper bound uses coerceAtLeast(0) so the range stays valid when the visible span
        // equals the whole source.
        val left = (centerX - visibleW / 2f).coerceIn(0f, (srcW - visibleW).coerceAtLeast(0f))
        val top = (centerY - visibleH / 2f).coerceIn(0f, (srcH - visibleH).coerceAtLeast(0f))
        onDone(bmp, RectF(left, top, left + visibleW, top + visibleH))
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(top = innerPadding.calculateTopPadding()),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(160f / 101f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black)
                    .onSizeChanged {
                        // The offset bounds depend on the frame size, so the offset is re-clamped
                        // on every resize.
                        viewport = it
                        offset = clamp(offset, zoom)
                    }
                    .pointerInput(bitmap, viewport) {
                        if (bitmap == null) return@pointerInput
                        detectTransformGestures { _, pan, gestureZoom, _ ->
                            val newZoom = (zoom * gestureZoom).coerceIn(1f, 8f)
                            zoom = newZoom
                            offset = clamp(offset + pan, newZoom)
                        }
                    }
                    .pointerInput(bitmap) {
                        detectTapGestures(
                            onDoubleTap = {
                                zoom = 1f
                                offset = Offset.Zero
                            },
                        )
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // Loading takes precedence, then the image, then the error message.
                if (loading) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center).size(32.dp))
                } else if (bitmap != null) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Same scale as clamp and confirmCrop; the image is centred, then shifted
                        // by offset, and may overflow the clipped frame.
                        val scale = baseScale() * zoom
                        val drawW = srcW * scale
                        val drawH = srcH * scale
                        val left = (size.width - drawW) / 2f + offset.x
                        val top = (size.height - drawH) / 2f + offset.y
                        drawImage(
                            image = bitmap.asImageBitmap(),
                            dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                            dstSize = IntSize(drawW.roundToInt(), drawH.roundToInt()),
                        )
                    }
                    // Drawn after the Canvas so the guides sit above the image.
                    CropOverlay()
                } else if (failed) {
                    Column(
                        Modifier.align(Alignment.Center).padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            MiuixIcons.Photos,
                            null,
                            Modifier.size(40.dp),
                            tint = Color.White.copy(alpha = 0.6f),
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "这张图读不出来，返回换一张试试",
                            color = Color.White.copy(alpha = 0.8f),
                            textAlign = TextAlign.Center,
                            style = MiuixTheme.textStyles.footnote1,
                        )
                    }
                }
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Zooming out shrinks the allowed offset, so it is re-clamped; for example zoom 1.25
            // becomes 1.0 and the offset goes back within the cover bounds.
            IconButton(onClick = {
                zoom = (zoom / 1.25f).coerceAtLeast(1f)
                offset = clamp(offset, zoom)
            }) { CvIcon(MiuixIcons.Minus) }
            // String.format uses the device's default locale for the decimal separator.
            Text(
                String.format("缩放 %.1fx", zoom),
                Modifier.weight(1f),
                color = MiuixTheme.colorScheme.onBackgroundVariant,
                textAlign = TextAlign.Center,
                style = MiuixTheme.textStyles.footnote1,
            )
            // The 8x cap matches the pinch limit.
            IconButton(onClick = {
                zoom = (zoom * 1.25f).coerceAtMost(8f)
                offset = clamp(offset, zoom)
            }) { CvIcon(MiuixIcons.Add) }
            // Resets to the same state as a new image or a double tap.
            IconButton(onClick = {
                zoom = 1f
                offset = Offset.Zero
            }) { CvIcon(MiuixIcons.Reset) }
        }

        Text(
            "双指缩放 · 单指拖动 · 双击重置 · 比例固定 160:101",
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            color = MiuixTheme.colorScheme.onBackgroundVariant,
            textAlign = TextAlign.Center,
            style = MiuixTheme.textStyles.footnote2,
        )

        // Enabled only once an image is loaded; confirmCrop repeats its own checks because it can
        // also return early on an unmeasured frame.
        PrimaryButton(
            text = "完成裁剪",
            onClick = ::confirmCrop,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = innerPadding.calculateBottomPadding() + 14.dp),
            enabled = bitmap != null && !loading,
        )
    }
}

/**
 * Draws guides only: a frame border, a thirds grid and corner brackets scaled to the frame's size,
 * with no input handling.
 */
@Composable
private fun CropOverlay() {
    val stroke = Color.White.copy(alpha = 0.6f)
    val grid = Color.White.copy(alpha = 0.22f)
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val hair = 1.dp.toPx()
        val thick = 3.dp.toPx()
        val inset = 6.dp.toPx()
        val corner = 22.dp.toPx()
        // The border stroke is 1.5 times the hairline width, and half of it is clipped at the
        // frame edge.
        drawRect(stroke, size = size, style = Stroke(hair * 1.5f))
        // Rule-of-thirds grid.
        for (i in 1..2) {
            // i = 1 and 2 give lines at one third and two thirds of each dimension.
            val x = w * i / 3f
            drawLine(grid, Offset(x, 0f), Offset(x, h), hair)
            val y = h * i / 3f
            drawLine(grid, Offset(0f, y), Offset(w, y), hair)
        }
        // Corner brackets: anchor point plus the directions the two arms extend in.
        val corners = listOf(
            Triple(Offset(inset, inset), 1f, 1f),
            Triple(Offset(w - inset, inset), -1f, 1f),
            Triple(Offset(inset, h - inset), 1f, -1f),
            Triple(Offset(w - inset, h - inset), -1f, -1f),
        )
        // The signs make each arm extend inward from its inset corner; for the top-right anchor,
        // dx = -1 draws the horizontal arm leftward.
        corners.forEach { (point, dx, dy) ->
            drawLine(stroke, point, Offset(point.x + dx * corner, point.y), thick)
            drawLine(stroke, point, Offset(point.x, point.y + dy * corner), thick)
        }
    }
}
