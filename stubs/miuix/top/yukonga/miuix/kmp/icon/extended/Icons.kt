// Stand-in for the miuix UI kit, written for this project from its callers (extended icons).
// Plain placeholders: one solid shape each, told apart by their outline.
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.ui.graphics.vector.ImageVector
import top.yukonga.miuix.kmp.icon.MiuixIcons

val MiuixIcons.Add: ImageVector get() = shape("Add", "M10 4h4v6h6v4h-6v6h-4v-6H4v-4h6z") // plus
val MiuixIcons.Minus: ImageVector get() = shape("Minus", "M4 10h16v4H4z") // bar
val MiuixIcons.Back: ImageVector get() = shape("Back", "M16 3L6 12l10 9z") // triangle left
val MiuixIcons.Play: ImageVector get() = shape("Play", "M8 3l10 9-10 9z") // triangle right
val MiuixIcons.Refresh: ImageVector get() = shape("Refresh", "M12 3l9 17H3z") // triangle up
val MiuixIcons.Reset: ImageVector get() = shape("Reset", "M3 4h18l-9 17z") // triangle down
val MiuixIcons.Ok: ImageVector get() = shape("Ok", "M2 12l3-3 4 4 10-10 3 3-13 13z") // check
val MiuixIcons.Clear: ImageVector get() = shape("Clear", "M6 3l6 6 6-6 3 3-6 6 6 6-3 3-6-6-6 6-3-3 6-6-6-6z") // cross
val MiuixIcons.Delete: ImageVector get() = shape("Delete", "M4 5h16l-3 16H7z") // trapezoid
val MiuixIcons.Home: ImageVector get() = shape("Home", "M12 2l10 9v11H2V11z") // house
val MiuixIcons.Photos: ImageVector get() = shape("Photos", "M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0z") // circle
val MiuixIcons.Settings: ImageVector get() = shape("Settings", "M8 2h8l6 6v8l-6 6H8l-6-6V8z") // octagon
val MiuixIcons.Background: ImageVector get() = shape("Background", "M7 3h10l5 9-5 9H7l-5-9z") // hexagon
val MiuixIcons.Info: ImageVector get() = shape("Info", "M10 3h4v18h-4z") // upright bar
val MiuixIcons.Help: ImageVector get() = shape("Help", "M12 2l10 10-10 10L2 12z") // diamond
val MiuixIcons.Hide: ImageVector get() = shape("Hide", "M2 14a10 10 0 0 1 20 0z") // half disc
val MiuixIcons.Image: ImageVector get() = shape("Image", "M3 3h18v18H3z") // square
val MiuixIcons.Album: ImageVector get() = shape("Album", "M2 7h20v10H2z") // wide rectangle
val MiuixIcons.BankCards: ImageVector get() = shape("BankCards", "M7 5h15l-5 14H2z") // parallelogram
val MiuixIcons.Blocklist: ImageVector get() = shape("Blocklist", "M3 4h18v3H3zM3 10.5h18v3H3zM3 17h18v3H3z") // three bars
val MiuixIcons.Notes: ImageVector get() = shape("Notes", "M5 2h10l5 5v15H5z") // page, folded corner
val MiuixIcons.CloudFill: ImageVector get() = shape("CloudFill", "M6 19a5 5 0 0 1 0-10a7 7 0 0 1 13 2a4 4 0 0 1 0 8z") // cloud
val MiuixIcons.Copy: ImageVector get() = shape("Copy", "M8 2h14v14h-6v6H2V8h6z") // two squares joined
val MiuixIcons.Link: ImageVector get() = shape("Link", "M7 8h10a4 4 0 0 1 0 8H7a4 4 0 0 1 0-8z") // capsule
val MiuixIcons.Rename: ImageVector get() = shape("Rename", "M3 21v-4L16 4l4 4L7 21z") // pencil
val MiuixIcons.Theme: ImageVector get() = shape("Theme", "M12 2l3 7h7l-6 4.5 2.5 8L12 16l-6.5 5.5 2.5-8L2 9h7z") // star
