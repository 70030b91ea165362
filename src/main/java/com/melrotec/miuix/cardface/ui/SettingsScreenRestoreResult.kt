/*
 * Runs AppBackup.restore on the IO dispatcher and wraps the outcome in a Result, so a thrown
 * exception reaches the caller as a failure.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import android.net.Uri
import com.melrotec.miuix.cardface.core.AppBackup
import com.melrotec.miuix.cardface.core.AppPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackupResult(
    context: Context,
    uri: Uri,
    prefs: AppPrefs,
): Result<AppBackup.RestoreResult> = withContext(Dispatchers.IO) {
    runCatching { AppBackup.restore(context, uri, prefs) }
}
