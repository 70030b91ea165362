// Stand-in for the miuix UI kit, written for this project from its callers (theme package).
// Colours are derived from a key colour on top of Compose material3; the look matches nothing.
package top.yukonga.miuix.kmp.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

enum class ColorSchemeMode { Light, Dark, System, MonetLight, MonetDark, MonetSystem }
enum class ThemeColorSpec { Spec2021 }
enum class ThemePaletteStyle { TonalSpot }

/** What [MiuixTheme] draws with: light/dark/system mode and, for the Monet modes, the key colour
 *  (null = the system's wallpaper colour where the platform has one). */
class ThemeController(
    val colorSchemeMode: ColorSchemeMode,
    val keyColor: Color? = null,
    val colorSpec: ThemeColorSpec = ThemeColorSpec.Spec2021,
    val paletteStyle: ThemePaletteStyle = ThemePaletteStyle.TonalSpot,
)

class Colors(
    val primary: Color, val onPrimary: Color, val primaryContainer: Color, val onPrimaryContainer: Color,
    val secondaryContainer: Color, val background: Color, val onBackground: Color, val onBackgroundVariant: Color,
    val surface: Color, val onSurface: Color, val surfaceContainer: Color, val surfaceContainerHigh: Color,
    val onSurfaceContainer: Color, val onSurfaceContainerVariant: Color, val onSurfaceVariantSummary: Color,
    val dividerLine: Color, val error: Color, val onError: Color, val isDark: Boolean,
)

class TextStyles(
    val title1: TextStyle, val title3: TextStyle, val headline2: TextStyle, val body1: TextStyle,
    val body2: TextStyle, val footnote1: TextStyle, val footnote2: TextStyle,
)

val DefaultKeyColor = Color(0xFF3482FF)

/** A full colour set from one key colour: the key becomes primary, containers are tints of it. */
fun colorsFor(key: Color, dark: Boolean): Colors = if (!dark) Colors(
    primary = key, onPrimary = Color.White, primaryContainer = lerp(Color.White, key, 0.2f),
    onPrimaryContainer = lerp(key, Color.Black, 0.4f), secondaryContainer = lerp(Color.White, key, 0.12f),
    background = Color(0xFFF7F7F7), onBackground = Color.Black, onBackgroundVariant = Color(0xFF8C93B0),
    surface = Color(0xFFF7F7F7), onSurface = Color.Black, surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFE8E8E8), onSurfaceContainer = Color.Black,
    onSurfaceContainerVariant = Color(0xFF666666), onSurfaceVariantSummary = Color(0xFF8A8A8A),
    dividerLine = Color(0xFFE0E0E0), error = Color(0xFFE94634), onError = Color.White, isDark = false,
) else Colors(
    primary = key, onPrimary = Color.White, primaryContainer = lerp(Color.Black, key, 0.35f),
    onPrimaryContainer = lerp(key, Color.White, 0.5f), secondaryContainer = lerp(Color(0xFF1A1A1A), key, 0.2f),
    background = Color.Black, onBackground = Color(0xFFF2F2F2), onBackgroundVariant = Color(0xFF9A9A9A),
    surface = Color.Black, onSurface = Color(0xFFF2F2F2), surfaceContainer = Color(0xFF242424),
    surfaceContainerHigh = Color(0xFF2D2D2D), onSurfaceContainer = Color(0xFFF2F2F2),
    onSurfaceContainerVariant = Color(0xFFB0B0B0), onSurfaceVariantSummary = Color(0xFF8F8F8F),
    dividerLine = Color(0xFF393939), error = Color(0xFFF0695A), onError = Color.White, isDark = true,
)

fun defaultTextStyles() = TextStyles(
    title1 = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold),
    title3 = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold),
    headline2 = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium),
    body1 = TextStyle(fontSize = 16.sp), body2 = TextStyle(fontSize = 14.sp),
    footnote1 = TextStyle(fontSize = 13.sp), footnote2 = TextStyle(fontSize = 11.sp),
)

internal val LocalColors = staticCompositionLocalOf { colorsFor(DefaultKeyColor, false) }
internal val LocalTextStyles = staticCompositionLocalOf { defaultTextStyles() }

/** Dialogs and sheets register their content here; [MiuixTheme] draws it above the whole screen. */
class OverlayEntry(val content: @Composable () -> Unit)
val LocalOverlayHost = staticCompositionLocalOf<SnapshotStateList<OverlayEntry>?> { null }

object MiuixTheme {
    val colorScheme: Colors @Composable @ReadOnlyComposable get() = LocalColors.current
    val textStyles: TextStyles @Composable @ReadOnlyComposable get() = LocalTextStyles.current
}

/**
 * The controller's colorSpec and paletteStyle are never read in this stub. Every colour is either
 * a fixed value or a straight lerp of the key colour toward white, black or a dark grey. Miuix, by
 * contrast, builds its Monet palette from that spec and style.
 */
@Composable
fun MiuixTheme(controller: ThemeController = ThemeController(ColorSchemeMode.System), content: @Composable () -> Unit) {
    val mode = controller.colorSchemeMode
    val dark = when (mode) {
        ColorSchemeMode.Light, ColorSchemeMode.MonetLight -> false
        ColorSchemeMode.Dark, ColorSchemeMode.MonetDark -> true
        ColorSchemeMode.System, ColorSchemeMode.MonetSystem -> isSystemInDarkTheme()
    }
    val monet = mode == ColorSchemeMode.MonetLight || mode == ColorSchemeMode.MonetDark || mode == ColorSchemeMode.MonetSystem
    val context = LocalContext.current
    val key = when {
        !monet -> DefaultKeyColor
        controller.keyColor != null -> controller.keyColor
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            (if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)).primary
        else -> DefaultKeyColor
    }
    val c = remember(key, dark) { colorsFor(key, dark) }
    val m3 = if (dark) darkColorScheme(
        primary = c.primary, onPrimary = c.onPrimary, primaryContainer = c.primaryContainer,
        onPrimaryContainer = c.onPrimaryContainer, secondaryContainer = c.secondaryContainer,
        background = c.background, onBackground = c.onBackground, surface = c.surfaceContainer, onSurface = c.onSurface,
        surfaceVariant = c.surfaceContainerHigh, surfaceContainerHighest = c.surfaceContainerHigh,
        onSurfaceVariant = c.onSurfaceVariantSummary, outline = c.dividerLine, error = c.error, onError = c.onError,
    ) else lightColorScheme(
        primary = c.primary, onPrimary = c.onPrimary, primaryContainer = c.primaryContainer,
        onPrimaryContainer = c.onPrimaryContainer, secondaryContainer = c.secondaryContainer,
        background = c.background, onBackground = c.onBackground, surface = c.surfaceContainer, onSurface = c.onSurface,
        surfaceVariant = c.surfaceContainerHigh, surfaceContainerHighest = c.surfaceContainerHigh,
        onSurfaceVariant = c.onSurfaceVariantSummary, outline = c.dividerLine, error = c.error, onError = c.onError,
    )
    val overlays = remember { mutableStateListOf<OverlayEntry>() }
    MaterialTheme(colorScheme = m3) {
        CompositionLocalProvider(
            LocalColors provides c,
            LocalTextStyles provides remember { defaultTextStyles() },
            LocalContentColor provides c.onBackground,
            LocalOverlayHost provides overlays,
        ) {
            Box(Modifier.fillMaxSize()) {
                content()
                overlays.toList().forEach { entry -> key(entry) { entry.content() } }
            }
        }
    }
}
