package com.melrotec.miuix.cardface.ui

import com.melrotec.miuix.cardface.core.Updates

internal class VersionCheckUpdateLatest {
    /**
     * Same lookup as AboutCheckUpdateLatest; a null result reaches the caller unchanged.
     */
    suspend operator fun invoke(): Updates.Release? = Updates.fetchLatest()
}
