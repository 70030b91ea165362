// Stand-in for the miuix UI kit, written for this project from its callers (icon package).
// The icons themselves are placeholders in icon/extended: one solid shape each.
package top.yukonga.miuix.kmp.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object MiuixIcons {
    private val cache = HashMap<String, ImageVector>()

    /** A 24x24 icon filled from one SVG path; built once per name. */
    fun shape(name: String, path: String): ImageVector = cache.getOrPut(name) {
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(addPathNodes(path), fill = SolidColor(Color.Black)).build()
    }
}
