/*
 * Builds an ASCII PLY text from point-cloud vertices. A fixed header declares float x, y, z and
 * uchar red, green, blue properties, followed by one space-separated line per vertex.
 */
package cn.ixvotra.app.pointcloud.processing

import cn.ixvotra.app.pointcloud.parser.PointCloudVertex
import java.util.Locale

object PlyPointCloudExporter {
    fun encodeAscii(points: List<PointCloudVertex>): String {
        val builder = StringBuilder()
        builder.appendLine("ply")
        builder.appendLine("format ascii 1.0")
        // The declared count and the rows below come from the same list, so they always agree. An
        // empty list gives "element vertex 0" and no rows.
        builder.appendLine("element vertex ${points.size}")
        builder.appendLine("property float x")
        builder.appendLine("property float y")
        builder.appendLine("property float z")
        builder.appendLine("property uchar red")
        builder.appendLine("property uchar green")
        builder.appendLine("property uchar blue")
        builder.appendLine("end_header")
        points.forEach { point ->
            builder.append(trimFloat(point.x))
            builder.append(' ')
            builder.append(trimFloat(point.y))
            builder.append(' ')
            builder.append(trimFloat(point.z))
            builder.append(' ')
            // Channels are clamped to fit uchar, so 300 is written as 255 and -5 as 0.
            builder.append(point.r.coerceIn(0, 255))
            builder.append(' ')
            builder.append(point.g.coerceIn(0, 255))
            builder.append(' ')
            builder.append(point.b.coerceIn(0, 255))
            builder.appendLine()
        }
        return builder.toString()
    }

    // PLY needs '.' as decimal separator regardless of the device locale
    private fun trimFloat(value: Float): String {
        // Whole values print without decimals, so 2.0 gives "2". Other values print six decimals
        // with trailing zeros removed, so 1.25 gives "1.250000" and then "1.25".
        return if (value % 1f == 0f) String.format(Locale.US, "%.0f", value) else String.format(Locale.US, "%.6f", value).trimEnd('0').trimEnd('.')
    }
}
