package com.melrotec.miuix.cardface

import android.graphics.Bitmap

import com.melrotec.miuix.cardface.ui.AppModel

/** Saves the card to the store under the given name; returns whether it succeeded. */
internal fun saveCardToGallery(
    model: AppModel,
    bitmap: Bitmap,
    name: String,
): Boolean = try { model.store.save(bitmap, name); true } catch (_: Throwable) { false }
