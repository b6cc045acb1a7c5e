/*
 * Builds DXF text as group-code/value line pairs: pointsDocument turns each PointEntity into a
 * POINT entity, adds a TEXT label when its name is not blank, then wraps everything in
 * baseDocument's empty HEADER and ENTITIES sections ending in EOF.
 */
package cn.ixvotra.app.export.dxf

import java.util.Locale

/**
 * 生成简单的 DXF 文档（点与文字实体）。
 */
object DxfExporter {

    /**
     * Entities must already be complete code/value lines ending in a newline, since they are
     * inserted verbatim before ENDSEC.
     */
    fun baseDocument(entities: String): String = buildString {
        appendLine("0"); appendLine("SECTION"); appendLine("2"); appendLine("HEADER")
        appendLine("0"); appendLine("ENDSEC")
        appendLine("0"); appendLine("SECTION"); appendLine("2"); appendLine("ENTITIES")
        append(entities)
        appendLine("0"); appendLine("ENDSEC")
        appendLine("0"); appendLine("EOF")
    }

    fun pointsDocument(points: List<PointEntity>): String = buildString {
        points.forEach { entity ->
            append(point(entity.layer, entity.x, entity.y, entity.z))
            // Empty or whitespace-only names give no label; labels share the point's layer and
            // exact coordinates.
            if (entity.name.isNotBlank()) append(text(entity.layer, entity.name, entity.x, entity.y, entity.z))
        }
    }.let { baseDocument(it) }

    /**
     * The two-dimensional overload puts the point at Z 0.0.
     */
    fun point(layer: String, x: Double, y: Double): String =
        point(layer, x, y, 0.0)

    fun point(layer: String, x: Double, y: Double, z: Double): String = buildString {
        appendLine("0"); appendLine("POINT")
        appendLine("8"); appendLine(layer)
        // Codes 10/20/30 hold X/Y/Z to three decimals, so 1.23456 becomes 1.235, always with a
        // decimal point whatever the device locale.
        appendLine("10"); appendLine("%.3f".format(Locale.US, x))
        appendLine("20"); appendLine("%.3f".format(Locale.US, y))
        appendLine("30"); appendLine("%.3f".format(Locale.US, z))
    }

    fun text(layer: String, text: String, x: Double, y: Double, z: Double = 0.0): String = buildString {
        appendLine("0"); appendLine("TEXT")
        appendLine("8"); appendLine(layer)
        appendLine("10"); appendLine("%.3f".format(Locale.US, x))
        appendLine("20"); appendLine("%.3f".format(Locale.US, y))
        appendLine("30"); appendLine("%.3f".format(Locale.US, z))
        // Code 40 is the text height, fixed at 1.000 for every label.
        appendLine("40"); appendLine("1.000")
        // The label must fit on one line, because an embedded newline would start a new code/value
        // pair.
        appendLine("1"); appendLine(text)
    }

    data class PointEntity(
        val layer: String,
        val name: String,
        val x: Double,
        val y: Double,
        val z: Double = 0.0
    )
}
