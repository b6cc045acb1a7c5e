package cn.ixvotra.app.ui.design

import androidx.compose.ui.graphics.Color

object ESColors {
    val Background = Color(0xFFF7FAFC)
    val Surface = Color.White
    val SurfaceMuted = Color(0xFFF3F6FA)
    val PanelTint = Color(0xFFF1F5F9)
    val TextPrimary = Color(0xFF111827)
    val TextSecondary = Color(0xFF64748B)
    val TextTertiary = Color(0xFF94A3B8)
    val Stroke = Color(0xFFDCE5EF)
    val Primary = Color(0xFF1764D8)
    val PrimarySoft = Color(0xFFE8F0FF)
    val Danger = Color(0xFFEF4444)
    val DangerSoft = Color(0xFFFFEDED)
    val Success = Color(0xFF059669)
    val SuccessSoft = Color(0xFFE8F7EF)
    val Warning = Color(0xFFF59E0B)
    val WarningSoft = Color(0xFFFFF7E6)
    val Curve = Color(0xFFFF5A1F)
    val Base = Color(0xFF2563EB)
    val PointCloud = Color(0xFF0F8A83)
    /**
     * Same value as Warning, so the two cannot be told apart.
     */
    val Earthwork = Color(0xFFF59E0B)
    val Adjust = Color(0xFF7C3AED)
    val Terrain = Color(0xFF0891B2)

    /**
     * Keys must match those in ESIcons.groupIcon. Matching is exact and case-sensitive, and any
     * unknown or empty key falls back to Primary.
     */
    fun moduleAccent(groupKey: String): Color = when (groupKey) {
        "terrain" -> Terrain
        "adjust" -> Adjust
        "point-cloud" -> PointCloud
        "curve" -> Curve
        "base-measure" -> Base
        "earthwork" -> Earthwork
        else -> Primary
    }
}
