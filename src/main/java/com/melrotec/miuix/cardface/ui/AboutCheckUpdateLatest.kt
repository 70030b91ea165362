/*
 * Wraps Updates.fetchLatest as a suspend invokable returning a nullable release.
 */
package com.melrotec.miuix.cardface.ui

import com.melrotec.miuix.cardface.core.Updates

private class AboutCheckUpdateLatest {
    suspend operator fun invoke(): Updates.Release? = Updates.fetchLatest()
}
