/*
 * Renders one blacklisted item as a row inside the caller's column. It picks an image source from
 * the item's replacement or its URL, and shows the name and URL, each cut to one line. A button
 * removes the item from the blacklist by URL, then launches a notice in the caller's coroutine
 * scope.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.CardFaceItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

// Shows one blacklist entry inside its card: a row with the app image,
// the display name and URL, and a button that removes the item from the blacklist.
@Composable
internal fun ColumnScope.BlacklistEntry(
    item: CardFaceItem,
    prefs: AppPrefs,
    scope: CoroutineScope,
    model: AppModel,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Prefer the replacement image: remote ones as they are, local ones through the
        // store's file URI; fall back to the item URL otherwise.
        val local = item.replacement?.let {
            // If `fileUri` throws, `local` becomes "", which the `when` below treats as blank, so
            // it falls back to `item.url`; `local` stays null when there is no replacement.
            runCatching { model.store.fileUri(it) }.getOrDefault("")
        }
        val imgSrc = when {
            item.replacement.isNullOrBlank() -> item.url
            // Remote is checked before the local result, so a remote replacement wins even when
            // the file lookup failed.
            DeviceBridge.isRemote(item.replacement) -> item.replacement
            local.isNullOrBlank() -> item.url
            else -> local
        }
        // The thumbnail is fixed at 96 by 60 dp and clipped to rounded corners, so a larger image
        // is cut to that area.
        Box(
            Modifier
                .size(96.dp, 60.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            AppAsyncImage(imgSrc, item.displayName, Modifier.fillMaxWidth())
        }
        Spacer(Modifier.size(12.dp))
        // `weight(1f)` gives the text the width left after the image and button, so long text gets
        // an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                item.displayName,
                style = MiuixTheme.textStyles.body1,
                color = MiuixTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                item.url,
                style = MiuixTheme.textStyles.footnote2,
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.size(8.dp))
        // Removal from prefs happens at once on click; the notice runs later in the caller's
        // scope.
        TextButton(text = "移出", onClick = {
            prefs.removeBlacklisted(item.url)
            scope.launch { BlacklistRemovedNotice(model)() }
        })
    }
}
