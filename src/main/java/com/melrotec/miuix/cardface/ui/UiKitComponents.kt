/*
 * Shared Compose building blocks for the app's screens, all drawn with Miuix theme colours and
 * text styles: headers, empty states, buttons, dialogs, status pills, preference rows, guide steps
 * and the two image tiles of the card grids. Each tile first chooses an image source, then passes
 * it to AppAsyncImage with the gradient from cardThumbnailGradient as the painter for the loading,
 * error and null-model states. It sizes the image by CARD_RATIO, so every thumbnail has the same
 * card shape. The dialogs keep no state of their own: the caller owns the show flag and must clear
 * it from its callbacks to close them. Default slot lambdas come from UiKitDefaultSlots.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BrushPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.melrotec.miuix.cardface.core.CardFaceItem
import com.melrotec.miuix.cardface.core.catalog.CatalogItem
import com.melrotec.miuix.cardface.core.catalog.HibankCatalogSource
import java.io.File
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Help
import top.yukonga.miuix.kmp.icon.extended.Ok
import top.yukonga.miuix.kmp.icon.extended.Settings
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme

// The project's shared composables. The empty slots and the back icon come from
// UiKitDefaultSlots, so they are not rebuilt on every call.

/** Width / height of a bank card, shared by every card-face thumbnail. */
private const val CARD_RATIO = CardImaging.TARGET_RATIO

@Composable
fun BackHeader(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = UiKitDefaultSlots.emptyBackHeaderActions,
) {
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 8.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back icon is a shared lambda, so the button's content is not rebuilt on each call.
        IconButton(onClick = onBack) { UiKitDefaultSlots.backIcon() }
        // weight(1f) gives the title whatever width the button and actions leave over. The actions
        // therefore stay at the end, and a long title is cut to one ellipsized line instead of
        // pushing them out.
        Text(title, Modifier.weight(1f), style = MiuixTheme.textStyles.title3, fontWeight = FontWeight.Bold, color = MiuixTheme.colorScheme.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Actions run in this Row's RowScope, so callers can use weight or align inside them.
        actions()
    }
}

/**
 * The default padding is the same value SettingsScreenSlots.headerItem passes explicitly, so
 * changing this default does not change that header.
 */
@Composable
fun LargeTitleHeader(
    title: String,
    contentPadding: PaddingValues = PaddingValues(start = 20.dp, top = 14.dp, end = 10.dp, bottom = 8.dp),
    actions: @Composable RowScope.() -> Unit = UiKitDefaultSlots.emptyLargeTitleActions,
) {
    Row(Modifier.fillMaxWidth().padding(contentPadding), verticalAlignment = Alignment.CenterVertically) {
        // Unlike BackHeader there is no maxLines here, so a long title wraps onto more lines
        // instead of ellipsizing.
        Text(title, Modifier.weight(1f), style = MiuixTheme.textStyles.title1, fontWeight = FontWeight.Bold, color = MiuixTheme.colorScheme.onBackground)
        actions()
    }
}

@Composable
fun EmptyCard(
    icon: ImageVector,
    title: String,
    description: String,
    action: @Composable ColumnScope.() -> Unit = UiKitDefaultSlots.emptyCardAction,
) {
    // The 24dp inside margin surrounds the whole column, including the caller's action.
    Card(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp, insideMargin = PaddingValues(24.dp)) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // A 56dp circle holds a 28dp glyph, so the icon spans half the diameter.
            CircleIcon(icon, MiuixTheme.colorScheme.primaryContainer, MiuixTheme.colorScheme.onPrimaryContainer, 56.dp, 28.dp)
            Spacer(Modifier.height(12.dp))
            Text(title, style = MiuixTheme.textStyles.headline2, fontWeight = FontWeight.Bold, color = MiuixTheme.colorScheme.onSurface)
            Spacer(Modifier.height(6.dp))
            Text(description, style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, textAlign = TextAlign.Center)
            // The action is placed right after the description with no spacer, so callers add
            // their own gap above a button.
            action()
        }
    }
}

@Composable
fun EmptyHint(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain and fillMaxWidth after it, so the centered
    // text spans the width that is left once the caller's padding is applied.
    Text(text, modifier.fillMaxWidth(), style = MiuixTheme.textStyles.body2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, textAlign = TextAlign.Center)
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // This differs from SecondaryButton only by the primary colour set.
    TextButton(text, onClick = onClick, modifier = modifier, enabled = enabled, colors = ButtonDefaults.textButtonColorsPrimary())
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    TextButton(text, onClick = onClick, modifier = modifier, enabled = enabled)
}

/** A message with one button; dismissing it either way calls [onDismiss]. */
@Composable
fun InfoDialog(show: Boolean, title: String, summary: String, onDismiss: () -> Unit) {
    OverlayDialog(show = show, title = title, summary = summary, onDismissRequest = onDismiss) {
        // The single button is full width and calls the same onDismiss as an outside dismissal.
        TextButton("知道了", onClick = onDismiss, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.textButtonColorsPrimary())
    }
}

/** Cancel / confirm; a [destructive] action gets the error colours. */
@Composable
fun ConfirmDialog(
    show: Boolean,
    title: String,
    summary: String,
    confirmText: String,
    destructive: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onConfirm does not close the dialog by itself; the caller has to clear show there as well.
    OverlayDialog(show = show, title = title, summary = summary, onDismissRequest = onDismiss) {
        // Both buttons have weight 1f, so they split the row evenly after the 12dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton("取消", onClick = onDismiss, modifier = Modifier.weight(1f))
            // When destructive, the confirm button gets an error fill with onError text instead of
            // the primary colours.
            TextButton(
                confirmText, onClick = onConfirm, modifier = Modifier.weight(1f),
                colors = if (destructive) ButtonDefaults.textButtonColors(color = MiuixTheme.colorScheme.error, textColor = MiuixTheme.colorScheme.onError)
                else ButtonDefaults.textButtonColorsPrimary(),
            )
        }
    }
}

@Composable
fun StatusPill(text: String, background: Color, content: Color, modifier: Modifier = Modifier) {
    // clip comes before background, so the fill takes the pill shape. RoundedCornerShape(50) means
    // 50 percent corners, which gives fully round ends at any height. Padding comes after
    // background, so the 8dp by 3dp inset sits inside the coloured area.
    Text(
        text,
        modifier.clip(RoundedCornerShape(50)).background(background).padding(horizontal = 8.dp, vertical = 3.dp),
        color = content, style = MiuixTheme.textStyles.footnote2, fontWeight = FontWeight.Medium, maxLines = 1,
    )
}

@Composable
fun ExclusionTag(text: String) {
    // The background is the error colour at 12 percent alpha, behind full-strength error text,
    // with an 8dp gap before the tag.
    StatusPill(text, MiuixTheme.colorScheme.error.copy(alpha = 0.12f), MiuixTheme.colorScheme.error, Modifier.padding(start = 8.dp))
}

/** Loads a web address, a file:// or a content:// URI; [placeholder] shows while loading and on failure. */
@Composable
fun AppAsyncImage(model: Any?, contentDescription: String?, modifier: Modifier = Modifier, placeholder: Painter? = null) {
    // One painter fills the placeholder, error and fallback roles, so a failed load or a null
    // model looks the same as loading. Crop fills the bounds and trims any overflow.
    AsyncImage(
        model = model, contentDescription = contentDescription, modifier = modifier,
        placeholder = placeholder, error = placeholder, fallback = placeholder, contentScale = ContentScale.Crop,
    )
}

@Composable
fun cardThumbnailGradient(): Painter {
    val from = MiuixTheme.colorScheme.primaryContainer
    val to = MiuixTheme.colorScheme.secondaryContainer
    // The painter is keyed on both colours, so it is rebuilt only when a theme colour changes.
    // Other recompositions reuse the same instance.
    return remember(from, to) { BrushPainter(Brush.linearGradient(listOf(from, to))) }
}

@Composable
fun RowDivider() {
    // The 16dp horizontal inset matches ValuePreference's 16dp padding, so the divider lines up
    // with the row text.
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MiuixTheme.colorScheme.dividerLine)
}

/** Icon inside an IconButton of the crop view. */
@Composable
fun CvIcon(icon: ImageVector) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = MiuixTheme.colorScheme.onBackground)
}

@Composable
fun CircleIcon(icon: ImageVector, background: Color, tint: Color, outer: Dp, inner: Dp) {
    // outer sets the circle's diameter and inner sets the glyph size inside it.
    Box(Modifier.size(outer).clip(CircleShape).background(background), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(inner), tint = tint)
    }
}

@Composable
fun SmallIcon(icon: ImageVector) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = MiuixTheme.colorScheme.onBackground)
}

/** A preference row that shows a value ([summary]) at its end. */
@Composable
fun ValuePreference(title: String, summary: String, onClick: () -> Unit, startAction: (@Composable () -> Unit)? = null) {
    // clickable comes before padding, so the whole row, insets included, is the touch target.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 12dp spacer is added only together with startAction, so without one the title starts
        // right at the padding edge.
        if (startAction != null) {
            startAction()
            Spacer(Modifier.size(12.dp))
        }
        Text(title, Modifier.weight(1f), style = MiuixTheme.textStyles.body1, color = MiuixTheme.colorScheme.onSurface)
        // The summary has no weight, so it is measured at its natural single-line width first. The
        // title then gets the rest of the row, which means a long summary can squeeze the title.
        Text(summary, style = MiuixTheme.textStyles.body2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, maxLines = 1)
    }
}

@Composable
fun SectionHint(text: String) {
    Text(text, Modifier.padding(horizontal = 20.dp, vertical = 4.dp), style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onBackgroundVariant)
}

@Composable
fun LoadingIndicator() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(32.dp))
    }
}

/** One guide step: its number (a tick once [done]), text, and an optional action. */
@Composable
fun NumberedStep(index: Int, title: String, detail: String, done: Boolean, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    // Top alignment keeps the badge level with the title when the detail text wraps.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
        val bg = if (done) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.surfaceContainerHigh
        val fg = if (done) MiuixTheme.colorScheme.onPrimary else MiuixTheme.colorScheme.onSurface
        Box(Modifier.size(28.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
            // A finished step shows the tick with a spoken description, and an open step shows its
            // index. For example, index 3 not done draws "3" on surfaceContainerHigh.
            if (done) Icon(MiuixIcons.Ok, contentDescription = "已完成", modifier = Modifier.size(16.dp), tint = fg)
            else Text("$index", style = MiuixTheme.textStyles.footnote1, fontWeight = FontWeight.Bold, color = fg)
        }
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MiuixTheme.textStyles.body1, fontWeight = FontWeight.Medium, color = MiuixTheme.colorScheme.onSurface)
            Text(detail, style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
            // The button appears only when both the label and the callback are given; either one
            // alone draws nothing.
            if (actionLabel != null && onAction != null) {
                Spacer(Modifier.height(6.dp))
                TextButton(actionLabel, onClick = onAction, colors = ButtonDefaults.textButtonColorsPrimary())
            }
        }
    }
}

/** Question / answer pairs of the FAQ page: not taking effect, faces not refreshing, permissions. */
val FAQ_ITEMS: List<Pair<String, String>> = listOf(
    "换了图，卡包里却没生效？" to "先确认 LSPosed 里已启用「卡面工坊」并勾选作用域「小米智能卡」，再在设置里「一键重启卡包」。卡包更新后仍不生效，可在设置里「清除 hook 点缓存」。",
    "首页一张卡面都没有？" to "卡包加载过的卡面才会被记录。先打开卡包把卡面浏览一遍，再回到首页点刷新。",
    "卡面不刷新，还是旧图？" to "卡包会缓存已加载的卡面。保存后用设置里的「一键重启卡包」让它重新加载，再把这张卡面浏览一遍。",
    "提示权限问题或需要 root？" to "替换图要复制到卡包私有目录再以 file:// 加载，这一步需要 root。请在 root 管理器里给本应用授权；没有 root 时会尝试 content:// 兜底。",
)

/** A card of the home grid: tap opens the editor, long press or the options button opens the sheet. */
@Composable
fun CardFaceTile(face: CardFaceItem, preview: String?, onOpen: () -> Unit, onOptions: () -> Unit, modifier: Modifier = Modifier) {
    // The stored replacement's file first, a remote replacement as it is, else the wallet's own image.
    val src = when {
        // isNullOrBlank lets a blank preview fall through. For example, preview "" with
        // replacementIsRemote true shows face.replacement.
        !preview.isNullOrBlank() -> preview
        face.replacementIsRemote -> face.replacement
        else -> face.url
    }
    // Long press and the options button both call onOptions, so the two ways of opening the sheet
    // stay the same.
    Card(modifier = modifier.fillMaxWidth(), cornerRadius = 16.dp, insideMargin = PaddingValues(0.dp), onClick = onOpen, onLongPress = onOptions) {
        Box {
            AppAsyncImage(src, face.displayName, Modifier.fillMaxWidth().aspectRatio(CARD_RATIO).clip(RoundedCornerShape(16.dp)), cardThumbnailGradient())
            // Box stacking puts the pill over the image, pinned to its top-end corner with a 6dp
            // inset.
            if (face.replaced) {
                StatusPill("已替换", MiuixTheme.colorScheme.primary, MiuixTheme.colorScheme.onPrimary, Modifier.align(Alignment.TopEnd).padding(6.dp))
            }
        }
        Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(face.displayName, Modifier.weight(1f), style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = onOptions) {
                Icon(MiuixIcons.Settings, contentDescription = "卡面选项", modifier = Modifier.size(18.dp), tint = MiuixTheme.colorScheme.onSurfaceVariantSummary)
            }
        }
    }
}

/** A catalog cell: a downloaded copy first, else the thumbnail proxy when [useThumbnails], else the full image. */
@Composable
fun CatalogTile(item: CatalogItem, local: File?, useThumbnails: Boolean, favorite: Boolean, onTap: () -> Unit, onToggleFav: () -> Unit) {
    val src = when {
        local != null -> "file://" + local.absolutePath
        // The thumbnail address is used only when no downloaded copy exists, because the checks
        // run in order.
        useThumbnails -> HibankCatalogSource.thumbnailUrl(item.imageUrl)
        else -> item.imageUrl
    }
    Card(modifier = Modifier.fillMaxWidth(), cornerRadius = 16.dp, insideMargin = PaddingValues(0.dp), onClick = onTap) {
        Box {
            AppAsyncImage(src, item.title, Modifier.fillMaxWidth().aspectRatio(CARD_RATIO).clip(RoundedCornerShape(16.dp)), cardThumbnailGradient())
            if (local != null) {
                StatusPill("已下载", MiuixTheme.colorScheme.primary, MiuixTheme.colorScheme.onPrimary, Modifier.align(Alignment.TopEnd).padding(6.dp))
            }
        }
        Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.title, style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle line is drawn only when it is not blank, so tiles without a
                // subtitle are one line shorter.
                if (item.subtitle.isNotBlank()) {
                    Text(item.subtitle, style = MiuixTheme.textStyles.footnote2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            IconButton(onClick = onToggleFav) {
                // The favourite mark is a text glyph rather than an icon. It is filled and in the
                // primary colour when favorite, and outlined and muted otherwise.
                Text(if (favorite) "★" else "☆", color = if (favorite) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurfaceVariantSummary)
            }
        }
    }
}
