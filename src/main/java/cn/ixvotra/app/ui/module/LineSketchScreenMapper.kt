/*
 * Returns a closure that maps each graph point to a screen offset for one fixed viewport.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.ui.geometry.Offset

import cn.ixvotra.app.domain.model.GraphPoint

internal fun LineSketchScreenMapper(viewport: LineGraphViewport): (GraphPoint) -> Offset = { point: GraphPoint -> screen(viewport, point) }
