package com.melrotec.miuix.cardface

import android.content.Context

import com.melrotec.miuix.cardface.core.CardSync
import com.melrotec.miuix.cardface.core.HookAutoRefresh
import com.melrotec.miuix.cardface.ui.AppModel

/**
 * Syncs all cards, refreshes the hook state and sanitizes the stored card URLs.
 * A failure in one step does not stop the others.
 */
fun syncCardsAndRefresh(context: Context, model: AppModel) {
    // Throwable is caught rather than Exception, so errors are swallowed too and nothing reaches
    // the caller.
    try { CardSync.syncAll(context, model.prefs, model.store) } catch (_: Throwable) {}
    try { HookAutoRefresh.ensureFresh(context, model.prefs) } catch (_: Throwable) {}
    try { model.prefs.sanitizeCardUrls() } catch (_: Throwable) {}
}
