package cn.ixvotra.app.ui.module

import androidx.compose.ui.geometry.Offset
import cn.ixvotra.app.domain.model.GraphPoint

/**
 * Maps a logical graph point to its screen offset within the viewport.
 */
internal fun screen(
    viewport: LineGraphViewport,
    point: GraphPoint,
): Offset = lineGraphToScreen(viewport, point)
