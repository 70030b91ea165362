/*
 * Draws one selectable tab of the floating bottom bar, with an icon above a label, both tinted by
 * a single colour chosen from the selected flag.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 底部悬浮导航栏的一个 tab：图标在上、文字在下，选中时用主题色。 */
@Composable
fun FloatingTabItem(selected: Boolean, onClick: () -> Unit, icon: ImageVector, label: String) {
    // Icon and label both use this one colour, so selected and unselected tabs differ only in
    // tint.
    val color = if (selected) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurfaceVariantSummary
    // Clip comes before selectable, so the press ripple stays inside the pill shape (50 percent
    // corners); padding comes after it, so the padded area is also tappable.
    Column(
        Modifier.clip(RoundedCornerShape(50)).selectable(selected, onClick = onClick, role = Role.Tab).padding(horizontal = 20.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no description of its own; the label below names the tab.
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = color)
        Text(label, color = color, style = MiuixTheme.textStyles.footnote2)
    }
}
