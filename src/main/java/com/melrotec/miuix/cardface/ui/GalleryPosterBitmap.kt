/*
 * Any exception from CardPoster.create becomes null. The portrait flag is read once, when the call
 * runs.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.melrotec.miuix.cardface.core.CardPoster
import com.melrotec.miuix.cardface.core.GalleryImage

/** 生成图片的海报位图，失败时返回 null。 */
internal suspend fun buildPosterBitmap(
    context: Context,
    image: GalleryImage,
    style: CardPoster.Style,
    palette: Int,
    portrait: MutableState<Boolean>,
): Bitmap? = runCatching {
    // The image name is passed without its last extension, for example "a.b.png" becomes "a.b". A
    // name with no dot passes whole.
    CardPoster.create(
        context,
        image.file,
        image.name.substringBeforeLast('.'),
        style,
        palette,
        portrait.value,
    )
}.getOrNull()
