/*
 * Runs demo seeding on the IO dispatcher and turns any thrown failure into false.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context

import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.DemoCards
import com.melrotec.miuix.cardface.core.ImageStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun seedDemoCards(
    context: Context,
    prefs: AppPrefs,
    store: ImageStore,
): Boolean = withContext(Dispatchers.IO) {
    // A false result returned by seed itself passes through unchanged.
    runCatching {
        DemoCards.seed(context, prefs, store)
    }.getOrDefault(false)
}
