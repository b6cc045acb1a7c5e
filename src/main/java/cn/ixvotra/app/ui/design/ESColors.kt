package cn.ixvotra.app.ui.design

import androidx.compose.ui.graphics.Color

object ESColors {
    val background = Color(0xFFF7FAFC)
    val surface = Color.White
    val surfaceMuted = Color(0xFFF3F6FA)
    val panelTint = Color(0xFFF1F5F9)
    val textPrimary = Color(0xFF111827)
    val textSecondary = Color(0xFF64748B)
    val textTertiary = Color(0xFF94A3B8)
    val stroke = Color(0xFFDCE5EF)
    val strokeSoft = Color(0xFFE8EEF5)
    val primary = Color(0xFF1764D8)
    val primarySoft = Color(0xFFE8F0FF)
    val danger = Color(0xFFEF4444)
    val dangerSoft = Color(0xFFFFEDED)
    val redBtn = Color(0xFFEF4444)
    val success = Color(0xFF059669)
    val successSoft = Color(0xFFE8F7EF)
    val warning = Color(0xFFF59E0B)
    val warningSoft = Color(0xFFFFF7E6)
    val curve = Color(0xFFFF5A1F)
    val base = Color(0xFF2563EB)
    val pointCloud = Color(0xFF0F8A83)
    /**
     * Same value as warning, so the two cannot be told apart.
     */
    val earthwork = Color(0xFFF59E0B)
    val adjust = Color(0xFF7C3AED)
    val terrain = Color(0xFF0891B2)

    /**
     * Keys must match those in ESIcons.groupIcon. Matching is exact and case-sensitive, and any
     * unknown or empty key falls back to primary.
     */
    fun moduleAccent(groupKey: String): Color = when (groupKey) {
        "terrain" -> terrain
        "adjust" -> adjust
        "point-cloud" -> pointCloud
        "curve" -> curve
        "base-measure" -> base
        "earthwork" -> earthwork
        else -> primary
    }
}
