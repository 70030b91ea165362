package com.melrotec.miuix.cardface.ui

import androidx.compose.runtime.MutableState
import com.melrotec.miuix.cardface.core.Updates

// Small state readers and writers used by the changelog, about, dev hook and version screens.

private fun writeChangelogFlag(state: MutableState<Boolean>, value: Boolean) {
    // Writing value goes through Compose state, so any composable that reads this state is
    // recomposed.
    state.value = value
}

private fun readChangelogText(state: MutableState<String>): String = state.value

private fun writeChangelogText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readChangelogEntries(state: MutableState<List<Updates.ReleaseEntry>?>) = state.value

private fun writeChangelogEntries(state: MutableState<List<Updates.ReleaseEntry>?>, value: List<Updates.ReleaseEntry>?) {
    state.value = value
}

/**
 * Nothing here keeps the index within the entries list size, so callers must check it before
 * indexing.
 */
private fun readChangelogIndex(state: MutableState<Int>): Int = state.value

private fun writeChangelogIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Unlike the other helpers, this one is internal, so other files in the module can set the release
 * state too.
 */
internal fun writeVersionRelease(state: MutableState<Updates.Release?>, value: Updates.Release?) {
    state.value = value
}

private fun writeAboutPair(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    state.value = value
}

private fun writeDevHookText1(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeDevHookText2(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeDevHookText3(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeVersionPair(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    state.value = value
}

private fun readChangelogFlag(state: MutableState<Boolean>): Boolean = state.value
