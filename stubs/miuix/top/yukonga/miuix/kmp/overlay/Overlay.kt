// Stand-in for the miuix UI kit, written for this project from its callers (overlay package).
// A dialog or sheet is drawn above the whole screen by MiuixTheme's overlay layer while `show` is
// true; back press or a tap on the dimmed area outside calls onDismissRequest.
package top.yukonga.miuix.kmp.overlay

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.LocalOverlayHost
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.OverlayEntry

@Composable
fun OverlayDialog(
    show: Boolean,
    modifier: Modifier = Modifier,
    title: String? = null,
    summary: String? = null,
    onDismissRequest: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = OverlayPanel(show, modifier, title, summary, onDismissRequest, sheet = false, content)

@Composable
fun OverlayBottomSheet(
    show: Boolean,
    modifier: Modifier = Modifier,
    title: String? = null,
    onDismissRequest: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = OverlayPanel(show, modifier, title, null, onDismissRequest, sheet = true, content)

@Composable
private fun OverlayPanel(
    show: Boolean, modifier: Modifier, title: String?, summary: String?, onDismissRequest: (() -> Unit)?,
    sheet: Boolean, content: @Composable ColumnScope.() -> Unit,
) {
    val body by rememberUpdatedState<@Composable () -> Unit> {
        val dismiss = { onDismissRequest?.invoke(); Unit }
        BackHandler(onBack = dismiss)
        Box(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))
                .clickable(remember { MutableInteractionSource() }, null, onClick = dismiss))
            val shape = if (sheet) RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp) else RoundedCornerShape(28.dp)
            Column(
                modifier.align(if (sheet) Alignment.BottomCenter else Alignment.Center)
                    .padding(horizontal = if (sheet) 0.dp else 20.dp).fillMaxWidth().clip(shape)
                    .background(MiuixTheme.colorScheme.surfaceContainer).pointerInput(Unit) { detectTapGestures { } }
                    .padding(24.dp),
            ) {
                if (title != null) Text(title, Modifier.fillMaxWidth(), color = MiuixTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center, style = MiuixTheme.textStyles.headline2)
                if (summary != null) Text(summary, Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary, textAlign = TextAlign.Center, style = MiuixTheme.textStyles.body2)
                if (title != null || summary != null) Spacer(Modifier.height(16.dp))
                content()
            }
        }
    }
    val host = LocalOverlayHost.current
    if (host == null) { if (show) body(); return }
    val entry = remember { OverlayEntry { body() } }
    DisposableEffect(show) {
        if (show) host.add(entry)
        onDispose { host.remove(entry) }
    }
}
