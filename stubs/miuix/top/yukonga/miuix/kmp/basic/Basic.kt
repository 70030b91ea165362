// Stand-in for the miuix UI kit, written for this project from its callers (basic package).
// Plain components on Compose foundation / material3, coloured from MiuixTheme.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme
import androidx.compose.material3.CircularProgressIndicator as M3Progress
import androidx.compose.material3.Icon as M3Icon
import androidx.compose.material3.Scaffold as M3Scaffold
import androidx.compose.material3.SnackbarHost as M3SnackbarHost
import androidx.compose.material3.Switch as M3Switch
import androidx.compose.material3.Text as M3Text
import androidx.compose.material3.TextField as M3TextField

typealias SnackbarHostState = androidx.compose.material3.SnackbarHostState
typealias SnackbarDuration = androidx.compose.material3.SnackbarDuration

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = MiuixTheme.textStyles.body1,
) = M3Text(text, modifier, color, fontSize, fontWeight = fontWeight, fontFamily = fontFamily,
    textAlign = textAlign, overflow = overflow, maxLines = maxLines, style = style)

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
    M3Icon(imageVector, contentDescription, modifier, tint)

@Composable
fun Icon(painter: Painter, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
    M3Icon(painter, contentDescription, modifier, tint)

@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable () -> Unit) =
    Box(modifier.size(40.dp).clip(CircleShape).clickable(enabled, role = Role.Button, onClick = onClick), Alignment.Center) { content() }

class ButtonColors(val color: Color, val textColor: Color)

object ButtonDefaults {
    @Composable fun buttonColors(color: Color = MiuixTheme.colorScheme.secondaryContainer, textColor: Color = MiuixTheme.colorScheme.onSurface) = ButtonColors(color, textColor)
    @Composable fun textButtonColors(color: Color = MiuixTheme.colorScheme.surfaceContainerHigh, textColor: Color = MiuixTheme.colorScheme.onSurface) = ButtonColors(color, textColor)
    @Composable fun textButtonColorsPrimary() = ButtonColors(MiuixTheme.colorScheme.primary, MiuixTheme.colorScheme.onPrimary)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    insideMargin: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) = CompositionLocalProvider(LocalContentColor provides colors.textColor) {
    Row(
        modifier.alpha(if (enabled) 1f else 0.5f).clip(RoundedCornerShape(16.dp)).background(colors.color)
            .clickable(enabled, role = Role.Button, onClick = onClick).padding(insideMargin),
        Arrangement.Center, Alignment.CenterVertically, content,
    )
}

@Composable
fun TextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, colors: ButtonColors = ButtonDefaults.textButtonColors()) =
    Button(onClick, modifier.defaultMinSize(minHeight = 48.dp), enabled, colors = colors) {
        Text(text, color = colors.textColor, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    }

class CardColors(val color: Color, val contentColor: Color)

object CardDefaults {
    @Composable fun defaultColors(color: Color = MiuixTheme.colorScheme.surfaceContainer, contentColor: Color = MiuixTheme.colorScheme.onSurface) = CardColors(color, contentColor)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Card(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 16.dp,
    insideMargin: PaddingValues = PaddingValues(0.dp),
    colors: CardColors = CardDefaults.defaultColors(),
    onClick: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
    var m = modifier.clip(RoundedCornerShape(cornerRadius)).background(colors.color)
    if (onClick != null || onLongPress != null) m = m.combinedClickable(onLongClick = onLongPress, onClick = onClick ?: {})
    Column(m.padding(insideMargin), content = content)
}

@Composable
fun Switch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier, enabled: Boolean = true) =
    M3Switch(checked, onCheckedChange, modifier, enabled = enabled)

@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    enabled: Boolean = true,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) = M3TextField(value, onValueChange, modifier, enabled, label = if (label.isEmpty()) null else ({ M3Text(label) }),
    singleLine = singleLine, keyboardOptions = keyboardOptions, shape = RoundedCornerShape(16.dp))

@Composable
fun SmallTitle(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier.padding(start = 28.dp, end = 28.dp, top = 12.dp, bottom = 8.dp),
        color = MiuixTheme.colorScheme.onBackgroundVariant, style = MiuixTheme.textStyles.footnote1)

@Composable
fun HorizontalDivider(modifier: Modifier = Modifier, thickness: Dp = 0.75.dp, color: Color = MiuixTheme.colorScheme.dividerLine) =
    Box(modifier.fillMaxWidth().height(thickness).background(color))

@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier, color: Color = MiuixTheme.colorScheme.primary) =
    M3Progress(modifier, color)

@Composable
fun SnackbarHost(state: SnackbarHostState, modifier: Modifier = Modifier) = M3SnackbarHost(state, modifier)

@Composable
fun SmallTopAppBar(title: String, modifier: Modifier = Modifier, navigationIcon: @Composable () -> Unit = {}) =
    Row(modifier.fillMaxWidth().background(MiuixTheme.colorScheme.surface).padding(horizontal = 12.dp).height(56.dp),
        Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        navigationIcon()
        Text(title, color = MiuixTheme.colorScheme.onSurface, style = MiuixTheme.textStyles.headline2)
    }

@Composable
fun FloatingNavigationBar(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    Box(Modifier.fillMaxWidth().padding(bottom = 16.dp), Alignment.Center) {
        Row(modifier.clip(CircleShape).background(MiuixTheme.colorScheme.surfaceContainer).padding(6.dp),
            Arrangement.spacedBy(4.dp), Alignment.CenterVertically, content)
    }

@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    containerColor: Color = MiuixTheme.colorScheme.background,
    content: @Composable (PaddingValues) -> Unit,
) = M3Scaffold(modifier, topBar, bottomBar, snackbarHost, containerColor = containerColor,
    contentColor = MiuixTheme.colorScheme.onBackground, content = content)
