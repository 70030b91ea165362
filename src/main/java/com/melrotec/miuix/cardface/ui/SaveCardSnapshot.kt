/*
 * Copies the named image through CardSync, then writes the map snapshot from prefs; only the
 * second step's result is returned.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.CardSync
import com.melrotec.miuix.cardface.core.ImageStore

internal suspend fun saveCardSnapshot(
    context: Context,
    store: ImageStore,
    finalName: String,
    prefs: AppPrefs,
): Boolean {
    CardSync.copyImage(context, store, finalName)
    return CardSync.writeMapSnapshot(context, prefs)
}
