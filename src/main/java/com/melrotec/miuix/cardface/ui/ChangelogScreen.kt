/*
 * Shows a back header followed by one card per release, with the releases fetched off the main
 * thread when the screen opens. A LaunchedEffect keyed on a retry counter runs the fetch and
 * writes three state values: loading, error and the sorted list. The LazyColumn reads these values
 * to decide which items to show. The error card's button bumps the counter, which restarts the
 * effect. Each release body is split into titled groups by parseChangelog and drawn as headed line
 * lists, with dividers between groups.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.Updates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

// Loads all release notes in the background and lists them, with a retry button on failure.
@Composable
fun ChangelogScreen(
    innerPadding: PaddingValues,
    onBack: () -> Unit,
) {
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Releases, sorted newest first.
    var changelog by remember { mutableStateOf<List<Updates.ReleaseEntry>>(emptyList()) }
    // Used only as the effect key; each increment starts a fresh fetch.
    var retryKey by remember { mutableStateOf(0) }

    // Reloads on entry and whenever retryKey changes.
    LaunchedEffect(retryKey) {
        // Reset before fetching, so a retry replaces the error card with the spinner until the
        // result arrives.
        loading = true
        error = null
        // The fetch runs on the IO dispatcher, and the effect's coroutine is cancelled if retryKey
        // changes or the screen leaves composition. A null result is treated as a failure.
        val fetched = withContext(Dispatchers.IO) { ChangelogFetchReleases()() }
        if (fetched == null) {
            error = "获取更新日志失败，请检查网络后重试。"
        } else {
            // Newest first.
            changelog = fetched.sortedWith { a, b ->
                when {
                    // When isNewer(a, b) is true, a goes first. If neither is newer, 0 keeps the
                    // fetched order, because sortedWith is stable. Example: fetched [a, b] with
                    // isNewer(b.versionName, a.versionName) true becomes [b, a].
                    Updates.isNewer(a.versionName, b.versionName) -> -1
                    Updates.isNewer(b.versionName, a.versionName) -> 1
                    else -> 0
                }
            }
        }
        // Cleared on both the success and the failure path, so the spinner does not stay after a
        // result or an error.
        loading = false
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            top = innerPadding.calculateTopPadding(),
            bottom = innerPadding.calculateBottomPadding() + 28.dp,
        ),
    ) {
        item("header") {
            BackHeader(title = "更新日志", onBack = onBack)
        }

        // The header stays first, and the spinner and error card sit between it and the releases.
        if (loading) {
            item("loading") {
                LoadingIndicator()
            }
        }

        // Copied into a local so the smart cast to non-null works, since a delegated state
        // property cannot be smart-cast.
        val err = error
        if (err != null) {
            item("error") {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    cornerRadius = 20.dp,
                    insideMargin = PaddingValues(20.dp),
                ) {
                    Text(
                        text = err,
                        style = MiuixTheme.textStyles.body2,
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    )
                    Spacer(Modifier.height(10.dp))
                    TextButton(
                        text = "重试",
                        onClick = { retryKey++ },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // Keys combine version and date, so each release needs a distinct pair; LazyColumn rejects
        // duplicate keys.
        items(
            count = changelog.size,
            key = { index ->
                val entry = changelog[index]
                "release-${entry.versionName}-${entry.date}"
            },
        ) { index ->
            val entry = changelog[index]
            // Parsed again on every composition of this item, because the result is not
            // remembered.
            val groups = parseChangelog(entry.body)
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                cornerRadius = 20.dp,
                insideMargin = PaddingValues(18.dp),
            ) {
                Text(
                    text = entry.date,
                    style = MiuixTheme.textStyles.footnote2,
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "v${entry.versionName}",
                    style = MiuixTheme.textStyles.headline2,
                    fontWeight = FontWeight.Bold,
                    color = MiuixTheme.colorScheme.onSurface,
                )
                // A release whose body yields no groups shows a placeholder line instead.
                if (groups.isEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "暂无更新说明",
                        style = MiuixTheme.textStyles.body2,
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    )
                } else {
                    // The first group gets 12.dp of top space. Every later group is preceded by
                    // 14.dp, a 1.dp divider at 45% alpha, and another 14.dp.
                    groups.forEachIndexed { index, group ->
                        if (index > 0) {
                            Spacer(Modifier.height(14.dp))
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(
                                        MiuixTheme.colorScheme.onSurfaceVariantSummary.copy(
                                            alpha = 0.45f,
                                        ),
                                    ),
                            )
                            Spacer(Modifier.height(14.dp))
                        } else {
                            Spacer(Modifier.height(12.dp))
                        }
                        Text(
                            text = group.title,
                            style = MiuixTheme.textStyles.body2,
                            fontWeight = FontWeight.Bold,
                            color = MiuixTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.height(4.dp))
                        // Each line is its own Text with 4.dp below it, so a long line wraps
                        // within its own block.
                        group.lines.forEach { line ->
                            Text(
                                text = line,
                                style = MiuixTheme.textStyles.body2,
                                color = MiuixTheme.colorScheme.onSurface,
                                modifier = Modifier.padding(bottom = 4.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
