/*
 * Fetches the latest release, turning any thrown error into null.
 */
package com.melrotec.miuix.cardface

import com.melrotec.miuix.cardface.core.Updates

internal fun fetchLatestReleaseOrNull(): Updates.Release? =
    try { Updates.fetchLatest() } catch (_: Throwable) { null }
