/*
 * Suspend invokable that passes on Updates.fetchReleases: a list of release entries, or null.
 */
package com.melrotec.miuix.cardface.ui

import com.melrotec.miuix.cardface.core.Updates

internal class ChangelogFetchReleases {
    suspend operator fun invoke(): List<Updates.ReleaseEntry>? = Updates.fetchReleases()
}
