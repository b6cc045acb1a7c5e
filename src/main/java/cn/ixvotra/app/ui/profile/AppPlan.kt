/*
 * Holds one plan's display data; price is kept as a String rather than a number, and features is a
 * plain list of texts.
 */
package cn.ixvotra.app.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AppPlan(
    val id: String,
    val title: String,
    val price: String,
    val subtitle: String,
    val icon: ImageVector,
    val color: Color,
    val features: List<String>,
    val note: String,
)
