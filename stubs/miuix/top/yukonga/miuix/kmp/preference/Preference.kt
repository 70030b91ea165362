// Stand-in for the miuix UI kit, written for this project from its callers (preference package).
// A preference is one row: an optional start slot, title and summary, and an arrow or a switch.
package top.yukonga.miuix.kmp.preference

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
private fun PreferenceRow(
    title: String, summary: String?, startAction: (@Composable () -> Unit)?, enabled: Boolean,
    modifier: Modifier, end: @Composable RowScope.() -> Unit,
) = Row(
    modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.5f).padding(horizontal = 16.dp, vertical = 14.dp),
    Arrangement.spacedBy(12.dp), Alignment.CenterVertically,
) {
    startAction?.invoke()
    Column(Modifier.weight(1f)) {
        Text(title, color = MiuixTheme.colorScheme.onSurface, style = MiuixTheme.textStyles.body1)
        if (summary != null) Text(summary, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.footnote1)
    }
    end()
}

@Composable
fun ArrowPreference(
    title: String,
    modifier: Modifier = Modifier,
    summary: String? = null,
    startAction: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) = PreferenceRow(title, summary, startAction, enabled,
    modifier.clickable(enabled && onClick != null, role = Role.Button) { onClick?.invoke() }) {
    Icon(MiuixIcons.shape("Arrow", "M8 5.5l1.5-1.5 8 8-8 8-1.5-1.5 6.5-6.5z"), null, Modifier.size(16.dp),
        MiuixTheme.colorScheme.onSurfaceVariantSummary)
}

@Composable
fun SwitchPreference(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    summary: String? = null,
    startAction: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
) = PreferenceRow(title, summary, startAction, enabled,
    modifier.toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)) {
    Switch(checked, null, enabled = enabled)
}
