package com.melrotec.miuix.cardface

import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.ui.AppModel
import com.melrotec.miuix.cardface.ui.CardImaging
import com.melrotec.miuix.cardface.ui.NavState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the cropped card and saves it to the store, or hands it to the naming dialog;
 * pops the screen once the crop batch is finished.
 */
internal suspend fun saveCroppedCard(
    context: android.content.Context,
    bitmap: android.graphics.Bitmap,
    cropRect: android.graphics.RectF,
    model: AppModel,
    nav: NavState,
    pendingGallerySave: MutableState<android.graphics.Bitmap?>,
    pendingGalleryName: MutableState<String>,
) {
    val card = CardImaging.buildCard(context, bitmap, cropRect, CardImaging.Options(true, null))
    val batchTotal = model.cropBatchTotal // >1 in a multi-image batch: quiet saves, one summary toast
    var saved = false
    if (card == null) {
        model.notify("保存失败：图片合成出错")
    } else if (model.prefs.askNameOnGallerySave && batchTotal <= 1) {
        pendingGallerySave.value = card // a single crop ⇒ hand off to the "name the card" dialog
        pendingGalleryName.value = model.store.defaultName().removeSuffix(".png")
        // Returning here skips advanceCropBatch and the pop below; saveCroppedToGallery does the
        // pop after naming.
        return             // the naming dialog finishes the save
    } else {
        val cardName = model.store.uniqueName(model.store.defaultName())
        saved = withContext(Dispatchers.IO) { saveCardToGallery(model, card, cardName) }
        model.bumpStore()
        if (batchTotal <= 1) model.notify(
            if (saved) "已保存到图库：$cardName" else "保存失败",
        )
    }
    if (!saved) model.cropBatchFailures++
    // A false result means the batch is done, so the summary toast and pop happen only once.
    if (!model.advanceCropBatch()) {
        if (batchTotal > 1) model.notify(
            if (model.cropBatchFailures == 0) "已保存 $batchTotal 张到图库" else "批量保存完成，有图片失败",
        )
        nav.pop()
    }
}
