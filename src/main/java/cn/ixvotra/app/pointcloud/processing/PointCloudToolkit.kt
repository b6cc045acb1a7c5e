/*
 * Reads point clouds from PLY (ASCII and binary), OBJ vertex lines and LAS files into
 * PointCloudVertex lists, then filters, transforms, measures and re-encodes them. Byte input goes
 * through parsePointCloudBytes, which picks a parser by file extension or magic bytes. Text input
 * goes through parseTextPointCloud. Every parser caps its output at maxPoints. The binary PLY and
 * LAS readers spread that cap evenly over the stored records. Uncoloured points get the grey 180.
 * stats supplies the bounding box and table that registerToOrigin, cropToCenter, measure and
 * localAnalysis build on, and the results carry TableResult objects for display.
 */
package cn.ixvotra.app.pointcloud.processing

import cn.ixvotra.app.domain.model.TableResult
import cn.ixvotra.app.pointcloud.parser.PointCloudVertex
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

object PointCloudToolkit {
    /**
     * Upper size limit, 100 MiB, used by both canBrowseDirectly and directBrowsePolicyText.
     */
    const val DirectBrowseLimitBytes: Long = 100L * 1024L * 1024L

    fun parseAsciiPly(content: String, maxPoints: Int = 200_000): List<PointCloudVertex> {
        // Stripping carriage returns lets CRLF files split into clean lines and match "end_header"
        // exactly.
        val lines = content.replace("\r", "").lines()
        val endHeader = lines.indexOfFirst { it.trim() == "end_header" }
        if (endHeader < 0) return emptyList()
        // Collects the last word of every property line in the header, across all elements, so a
        // column index is the position of the property among these lines.
        val properties = lines.take(endHeader)
            .filter { it.trim().startsWith("property ") }
            .mapNotNull { line -> line.trim().split(Regex("\\s+")).lastOrNull() }
        val xIndex = properties.indexOf("x")
        val yIndex = properties.indexOf("y")
        val zIndex = properties.indexOf("z")
        // Without all three coordinates there is nothing to place, so the whole file yields no
        // points.
        if (xIndex < 0 || yIndex < 0 || zIndex < 0) return emptyList()
        // Colour columns are optional; an index of -1 makes getOrNull below return null, giving
        // the default 180.
        val rIndex = properties.indexOfFirst { it == "red" || it == "r" }
        val gIndex = properties.indexOfFirst { it == "green" || it == "g" }
        val bIndex = properties.indexOfFirst { it == "blue" || it == "b" }
        // Only the declared vertex rows are read; rows of later elements such as faces follow them.
        val vertexCount = lines.take(endHeader).firstOrNull { it.trim().startsWith("element vertex ") }
            ?.trim()?.split(Regex("\\s+"))?.getOrNull(2)?.toIntOrNull()
        // When the vertex count is missing or unreadable, every line after the header is tried as
        // a vertex.
        return lines.drop(endHeader + 1).take(vertexCount ?: Int.MAX_VALUE).asSequence()
            .mapNotNull { line ->
                val parts = line.trim().split(Regex("\\s+"))
                val required = maxOf(xIndex, yIndex, zIndex)
                // Rows too short to hold every coordinate column are skipped rather than failing.
                if (parts.size <= required) return@mapNotNull null
                val x = parts[xIndex].toFloatOrNull() ?: return@mapNotNull null
                val y = parts[yIndex].toFloatOrNull() ?: return@mapNotNull null
                val z = parts[zIndex].toFloatOrNull() ?: return@mapNotNull null
                // Colours must be integers here; a float colour such as 0.5 fails toIntOrNull and
                // falls back to 180.
                val r = parts.getOrNull(rIndex)?.toIntOrNull()?.coerceIn(0, 255) ?: 180
                val g = parts.getOrNull(gIndex)?.toIntOrNull()?.coerceIn(0, 255) ?: 180
                val b = parts.getOrNull(bIndex)?.toIntOrNull()?.coerceIn(0, 255) ?: 180
                PointCloudVertex(x, y, z, r, g, b)
            }
            .take(maxPoints)
            .toList()
    }

    /**
     * Only lines beginning with "v " count, so faces, normals ("vn") and texture coordinates
     * ("vt") are ignored. A vertex needs three numeric coordinates and may carry three optional
     * colour values after them.
     */
    fun parseObj(content: String, maxPoints: Int = 200_000): List<PointCloudVertex> = content.replace("\r", "").lineSequence()
        .mapNotNull { line ->
            val text = line.trim()
            if (!text.startsWith("v ")) return@mapNotNull null
            val parts = text.split(Regex("\\s+"))
            val x = parts.getOrNull(1)?.toFloatOrNull() ?: return@mapNotNull null
            val y = parts.getOrNull(2)?.toFloatOrNull() ?: return@mapNotNull null
            val z = parts.getOrNull(3)?.toFloatOrNull() ?: return@mapNotNull null
            val r = parts.getOrNull(4)?.toColorComponent() ?: 180
            val g = parts.getOrNull(5)?.toColorComponent() ?: 180
            val b = parts.getOrNull(6)?.toColorComponent() ?: 180
            PointCloudVertex(x, y, z, r, g, b)
        }
        .take(maxPoints)
        .toList()

    fun parseTextPointCloud(fileName: String, content: String, maxPoints: Int = 200_000): List<PointCloudVertex> {
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".obj") -> parseObj(content, maxPoints)
            lower.endsWith(".ply") -> parseAsciiPly(content, maxPoints)
            // A file without a known extension whose first line is the PLY magic word is still
            // read as PLY. Anything else is treated as OBJ.
            content.lineSequence().firstOrNull()?.trim() == "ply" -> parseAsciiPly(content, maxPoints)
            else -> parseObj(content, maxPoints)
        }
    }

    fun parsePointCloudBytes(fileName: String, bytes: ByteArray, maxPoints: Int = 200_000): List<PointCloudVertex> {
        val lower = fileName.lowercase()
        return when {
            // The LAS check comes first, so bytes starting with "LASF" are parsed as LAS even
            // under a .ply name.
            lower.endsWith(".las") || bytes.isLas() -> parseLas(bytes, maxPoints)
            lower.endsWith(".ply") || bytes.isPly() -> parsePly(bytes, maxPoints)
            else -> parseTextPointCloud(fileName, bytes.toString(Charsets.UTF_8), maxPoints)
        }
    }

    fun parsePly(bytes: ByteArray, maxPoints: Int = 200_000): List<PointCloudVertex> {
        // A missing "ply" magic or "end_header" marker yields an empty list instead of an error.
        val header = parsePlyHeader(bytes) ?: return emptyList()
        return when (header.format) {
            "binary_little_endian" -> parseBinaryPly(bytes, header, ByteOrder.LITTLE_ENDIAN, maxPoints)
            "binary_big_endian" -> parseBinaryPly(bytes, header, ByteOrder.BIG_ENDIAN, maxPoints)
            "ascii" -> parseAsciiPly(bytes.toString(Charsets.UTF_8), maxPoints)
            else -> emptyList()
        }
    }

    /**
     * Both ends of the range are inclusive, so a file of exactly 100 MiB qualifies and a negative
     * size never does.
     */
    fun canBrowseDirectly(fileName: String, sizeBytes: Long): Boolean = sizeBytes in 0..DirectBrowseLimitBytes && isSupportedPointCloudFile(fileName)

    private fun isSupportedPointCloudFile(fileName: String): Boolean {
        val lower = fileName.lowercase()
        return lower.endsWith(".ply") || lower.endsWith(".obj") || lower.endsWith(".las")
    }

    /**
     * Checks run in order: an unsupported extension wins over size, and any size not above the
     * limit (negative included) gets the direct-parse text.
     */
    fun directBrowsePolicyText(fileName: String, sizeBytes: Long): String = when {
        !isSupportedPointCloudFile(fileName) -> "非点云格式，需转换后浏览"
        sizeBytes > DirectBrowseLimitBytes -> "超过100MB，建议生成分块/瓦片后浏览"
        else -> "100MB内点云文件，直接解析浏览"
    }

    fun parseLas(bytes: ByteArray, maxPoints: Int = 200_000): List<PointCloudVertex> {
        // 227 bytes covers every fixed header field read below up to the z offset at 171.
        if (bytes.size < 227 || !bytes.isLas()) return emptyList()
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Fixed LAS public header fields: point data offset, point format, record length, legacy point count
        val pointOffset = buffer.getInt(96).coerceAtLeast(0)
        // Only the low six bits are kept as the point format id.
        val formatId = buffer.get(104).toInt() and 0x3F
        val recordLength = buffer.getShort(105).toInt() and 0xFFFF
        // Read as unsigned 32-bit so counts above Int.MAX_VALUE stay positive.
        val legacyCount = buffer.getInt(107).toLong() and 0xFFFFFFFFL
        // 64-bit point count of LAS 1.4 headers takes precedence when present; before version 1.4
        // (minor version byte 25) those bytes already hold VLRs or points.
        val extendedCount = if (bytes.size >= 255 && bytes[25] >= 4) buffer.getLong(247).takeIf { it > 0L } else null
        // A zero or absent 64-bit count falls back to the 32-bit field.
        val pointCount = extendedCount ?: legacyCount
        // Stored coordinates are integers; real value = raw * scale + offset per axis.
        val xScale = buffer.getDouble(131)
        val yScale = buffer.getDouble(139)
        val zScale = buffer.getDouble(147)
        val xOffset = buffer.getDouble(155)
        val yOffset = buffer.getDouble(163)
        val zOffset = buffer.getDouble(171)
        // Records shorter than 12 bytes cannot hold the three 32-bit coordinates.
        if (pointOffset <= 0 || recordLength < 12 || pointOffset >= bytes.size) return emptyList()
        // The header count is trusted only as far as whole records actually fit in the file, so a
        // truncated file yields fewer points instead of reading past the end.
        val availableCount = minOf(pointCount, ((bytes.size - pointOffset) / recordLength).coerceAtLeast(0).toLong())
        val sampleLimit = minOf(availableCount, maxPoints.toLong()).toInt()
        if (availableCount <= 0L || sampleLimit <= 0) return emptyList()
        // Byte offset of the RGB fields inside a point record, by point data format
        val colorOffset = when (formatId) {
            // Formats other than those listed carry no RGB at a known position here and get the
            // default colour.
            2 -> 20
            3, 5 -> 28
            7, 8 -> 30
            else -> -1
        }
        return List(sampleLimit) { sampleIndex ->
            // Evenly spaced sampling over the records present, first and last included
            val pointIndex = if (sampleLimit <= 1) 0 else (sampleIndex.toLong() * (availableCount - 1) / (sampleLimit - 1)).toInt()
            val record = pointOffset + pointIndex * recordLength
            // A failed bounds check yields null, which filterNotNull at the end removes.
            if (record + 12 > bytes.size) return@List null
            val rawX = buffer.getInt(record)
            val rawY = buffer.getInt(record + 4)
            val rawZ = buffer.getInt(record + 8)
            val colorRecord = record + colorOffset
            val r: Int
            val g: Int
            val b: Int
            // Colour is read only when the six RGB bytes lie inside both the file and the declared
            // record length.
            if (colorOffset >= 0 && colorRecord + 6 <= bytes.size && colorOffset + 6 <= recordLength) {
                r = buffer.getShort(colorRecord).toInt().and(0xFFFF).toLasColorByte()
                g = buffer.getShort(colorRecord + 2).toInt().and(0xFFFF).toLasColorByte()
                b = buffer.getShort(colorRecord + 4).toInt().and(0xFFFF).toLasColorByte()
            } else {
                r = 180
                g = 180
                b = 180
            }
            // Coordinates are computed in Double and only then narrowed to Float.
            PointCloudVertex(
                x = (rawX * xScale + xOffset).toFloat(),
                y = (rawY * yScale + yOffset).toFloat(),
                z = (rawZ * zScale + zOffset).toFloat(),
                r = r,
                g = g,
                b = b
            )
        }.filterNotNull()
    }

    fun stats(points: List<PointCloudVertex>): Stats {
        // An empty list has no bounds, which callers read as "nothing to measure".
        val bounds = points.takeIf { it.isNotEmpty() }?.let {
            Bounds(
                minX = it.minOf(PointCloudVertex::x),
                maxX = it.maxOf(PointCloudVertex::x),
                minY = it.minOf(PointCloudVertex::y),
                maxY = it.maxOf(PointCloudVertex::y),
                minZ = it.minOf(PointCloudVertex::z),
                maxZ = it.maxOf(PointCloudVertex::z)
            )
        }
        val table = TableResult(
            title = "点云浏览统计",
            columns = listOf("指标", "值"),
            rows = buildList {
                add(listOf("点数", points.size.toString()))
                if (bounds != null) {
                    add(listOf("X范围", "${bounds.minX.fmt()} ~ ${bounds.maxX.fmt()}"))
                    add(listOf("Y范围", "${bounds.minY.fmt()} ~ ${bounds.maxY.fmt()}"))
                    add(listOf("Z范围", "${bounds.minZ.fmt()} ~ ${bounds.maxZ.fmt()}"))
                }
            },
            summary = listOf("点数" to points.size.toString(), "格式" to "PLY / OBJ / LAS / 内存点云")
        )
        return Stats(points.size, bounds, table)
    }

    /**
     * Replaces all points that fall into the same cube of side voxelSize with one averaged point.
     * A non-positive size returns the input unchanged.
     */
    fun voxelDownsample(points: List<PointCloudVertex>, voxelSize: Float): List<PointCloudVertex> {
        if (voxelSize <= 0f) return points
        val buckets = linkedMapOf<Triple<Int, Int, Int>, MutableList<PointCloudVertex>>()
        points.forEach { point ->
            val key = Triple(
                floor(point.x / voxelSize).toInt(),
                floor(point.y / voxelSize).toInt(),
                floor(point.z / voxelSize).toInt()
            )
            // The linked map keeps voxels in the order each was first hit, so output order follows
            // input order.
            buckets.getOrPut(key) { mutableListOf() }.add(point)
        }
        return buckets.values.map { group ->
            PointCloudVertex(
                x = group.sumOf { it.x.toDouble() }.toFloat() / group.size,
                y = group.sumOf { it.y.toDouble() }.toFloat() / group.size,
                z = group.sumOf { it.z.toDouble() }.toFloat() / group.size,
                r = (group.sumOf(PointCloudVertex::r) / group.size).coerceIn(0, 255),
                g = (group.sumOf(PointCloudVertex::g) / group.size).coerceIn(0, 255),
                b = (group.sumOf(PointCloudVertex::b) / group.size).coerceIn(0, 255)
            )
        }
    }

    /**
     * Keeps a point when at least minNeighbors other points lie within radius of it. Clouds of ten
     * or fewer points, or a non-positive radius, are returned as is.
     */
    fun radiusDenoise(points: List<PointCloudVertex>, radius: Float, minNeighbors: Int = 2): List<PointCloudVertex> {
        if (points.size <= 10 || radius <= 0f) return points
        // A grid of cell size radius maps each cell to indices of its points, so any point within
        // radius lies in the same or an adjacent cell.
        val buckets = linkedMapOf<Triple<Int, Int, Int>, MutableList<Int>>()
        points.forEachIndexed { index, point ->
            buckets.getOrPut(point.voxelKey(radius)) { mutableListOf() }.add(index)
        }
        val radiusSquared = radius * radius
        val filtered = points.mapIndexedNotNull { index, point ->
            val center = point.voxelKey(radius)
            var neighborCount = 0
            // Visits the 27 cells around the point's cell instead of comparing against every
            // point.
            for (dx in -1..1) {
                for (dy in -1..1) {
                    for (dz in -1..1) {
                        buckets[Triple(center.first + dx, center.second + dy, center.third + dz)].orEmpty().forEach { neighborIndex ->
                            if (neighborIndex == index) return@forEach
                            val neighbor = points[neighborIndex]
                            if (point.distanceSquaredTo(neighbor) <= radiusSquared) {
                                // Returns as soon as enough neighbours are found, skipping the
                                // remaining cells.
                                neighborCount++
                                if (neighborCount >= minNeighbors) return@mapIndexedNotNull point
                            }
                        }
                    }
                }
            }
            null
        }
        // If every point would be removed, the original cloud is returned instead of an empty one.
        return if (filtered.isNotEmpty()) filtered else points
    }

    /**
     * Shifts the cloud so its bounding-box centre, not its mean, sits at the origin. Example: x
     * from 2 to 10 gives cx = 6, so x = 2 becomes -4.
     */
    fun registerToOrigin(points: List<PointCloudVertex>): List<PointCloudVertex> {
        val bounds = stats(points).bounds ?: return points
        val cx = (bounds.minX + bounds.maxX) / 2f
        val cy = (bounds.minY + bounds.maxY) / 2f
        val cz = (bounds.minZ + bounds.maxZ) / 2f
        return points.map { it.copy(x = it.x - cx, y = it.y - cy, z = it.z - cz) }
    }

    /**
     * Keeps points inside an axis-aligned box. Bounds are inclusive and each min/max pair may be
     * given in either order.
     */
    fun cropByBounds(
        points: List<PointCloudVertex>,
        minX: Float,
        maxX: Float,
        minY: Float,
        maxY: Float,
        minZ: Float,
        maxZ: Float
    ): List<PointCloudVertex> = points.filter { point ->
        point.x in minOf(minX, maxX)..maxOf(minX, maxX) &&
            point.y in minOf(minY, maxY)..maxOf(minY, maxY) &&
            point.z in minOf(minZ, maxZ)..maxOf(minZ, maxZ)
    }

    fun cropToCenter(points: List<PointCloudVertex>, keepRatio: Float = 0.8f): List<PointCloudVertex> {
        val bounds = stats(points).bounds ?: return points
        // The ratio is clamped, so at least 5% of each axis span is kept and values above 1 keep
        // everything.
        val ratio = keepRatio.coerceIn(0.05f, 1.0f)
        // Trims an equal margin from both ends of each axis. Example: x from 0 to 10 with ratio
        // 0.8 trims 1 per side, keeping 1 to 9.
        val cropped = cropByBounds(
            points,
            minX = bounds.minX + (bounds.maxX - bounds.minX) * (1f - ratio) / 2f,
            maxX = bounds.maxX - (bounds.maxX - bounds.minX) * (1f - ratio) / 2f,
            minY = bounds.minY + (bounds.maxY - bounds.minY) * (1f - ratio) / 2f,
            maxY = bounds.maxY - (bounds.maxY - bounds.minY) * (1f - ratio) / 2f,
            minZ = bounds.minZ + (bounds.maxZ - bounds.minZ) * (1f - ratio) / 2f,
            maxZ = bounds.maxZ - (bounds.maxZ - bounds.minZ) * (1f - ratio) / 2f
        )
        // An empty crop falls back to the uncropped points.
        return cropped.ifEmpty { points }
    }

    fun measure(points: List<PointCloudVertex>): MeasurementResult {
        val bounds = stats(points).bounds
        // The diagonal comes from the bounding-box spans only. Example: spans 3, 4 and 0 give
        // sqrt(9 + 16 + 0) = 5.
        val distance = if (bounds == null) 0.0 else sqrt((bounds.maxX - bounds.minX).squared().toDouble() + (bounds.maxY - bounds.minY).squared() + (bounds.maxZ - bounds.minZ).squared())
        // Footprint and volume are bounding-box products, not the area or volume the points
        // actually cover.
        val footprint = if (bounds == null) 0.0 else abs((bounds.maxX - bounds.minX) * (bounds.maxY - bounds.minY)).toDouble()
        val volume = if (bounds == null) 0.0 else abs((bounds.maxX - bounds.minX) * (bounds.maxY - bounds.minY) * (bounds.maxZ - bounds.minZ)).toDouble()
        val table = TableResult(
            title = "点云测量",
            columns = listOf("测量项", "值"),
            rows = listOf(
                listOf("包围盒对角线", "%.3f m".format(distance)),
                listOf("XY投影面积", "%.3f m²".format(footprint)),
                listOf("包围盒体积", "%.3f m³".format(volume)),
                listOf("参与点数", points.size.toString())
            ),
            summary = listOf("距离" to "%.3f m".format(distance), "面积" to "%.3f m²".format(footprint), "体积" to "%.3f m³".format(volume))
        )
        return MeasurementResult(distance, footprint, volume, table)
    }

    /**
     * Estimates cut and fill against a horizontal plane at planeZ by binning points into square XY
     * cells of side gridSize. Each cell is represented by its mean height.
     */
    fun calcPlaneVolume(points: List<PointCloudVertex>, planeZ: Double, gridSize: Double): VolumeResult {
        if (points.isEmpty() || gridSize <= 0.0) return volumeResult(0.0, 0.0, planeZ, 0)
        val grid = points.groupBy { point ->
            Pair(floor(point.x / gridSize).toInt(), floor(point.y / gridSize).toInt())
        }
        var cut = 0.0
        var fill = 0.0
        grid.values.forEach { cell ->
            val height = cell.map { it.z.toDouble() }.average() - planeZ
            val cellVolume = abs(height) * gridSize * gridSize
            // A cell exactly at plane height adds zero to fill.
            if (height > 0) cut += cellVolume else fill += cellVolume
        }
        // The last value is the number of occupied cells, not the number of points.
        return volumeResult(cut, fill, planeZ, grid.size)
    }

    /**
     * Builds the result and its display table; the "sampledPoints" value is shown in the grid-cell
     * row.
     */
    private fun volumeResult(cut: Double, fill: Double, planeZ: Double, sampledPoints: Int): VolumeResult = VolumeResult(
        cutVolume = cut,
        fillVolume = fill,
        planeZ = planeZ,
        sampledPoints = sampledPoints,
        table = TableResult(
            title = "点云切面土方估算",
            columns = listOf("指标", "值"),
            rows = listOf(
                listOf("挖方(m³)", "%.3f".format(cut)),
                listOf("填方(m³)", "%.3f".format(fill)),
                listOf("切面标高(m)", "%.3f".format(planeZ)),
                listOf("参与网格", sampledPoints.toString())
            ),
            summary = listOf(
                "挖方" to "%.3f m³".format(cut),
                "填方" to "%.3f m³".format(fill),
                "切面标高" to "%.3f m".format(planeZ)
            )
        )
    )

    /**
     * Extends the stats table with a rough shape verdict from the ratio of vertical to horizontal
     * extent.
     */
    fun localAnalysis(points: List<PointCloudVertex>): Stats {
        val base = stats(points)
        val verdict = base.bounds?.let { bounds ->
            val spanX = bounds.maxX - bounds.minX
            val spanY = bounds.maxY - bounds.minY
            val spanZ = bounds.maxZ - bounds.minZ
            when {
                // Example: spans X 10, Y 5, Z 1 compare 1 against 10 * 0.18 = 1.8, giving the flat
                // or ground verdict. A Z span above 8.5 would give the vertical-structure verdict
                // instead.
                spanZ < max(spanX, spanY) * 0.18f -> "以平面/地面类点云为主"
                spanZ > max(spanX, spanY) * 0.85f -> "存在明显竖向结构，可能包含墙面、构筑物或边坡"
                else -> "空间结构较均衡，可继续进行建模、测量或分割"
            }
        } ?: "暂无点云数据"
        // Keeps the point count and bounds and adds one row and one summary entry.
        return base.copy(
            table = base.table.copy(
                title = "点云本地识别",
                rows = base.table.rows + listOf(listOf("本地判断", verdict)),
                summary = base.table.summary + listOf("判断" to verdict)
            )
        )
    }

    /**
     * Writes one "v" line per point with colours divided by 255, matching parseObj, which scales
     * values of at most 1.0 back to 0 to 255.
     */
    fun encodeAsciiObj(points: List<PointCloudVertex>): String = buildString {
        appendLine("# IXVOTRA point cloud OBJ")
        points.forEach { point ->
            appendLine("v ${point.x} ${point.y} ${point.z} ${point.r.coerceIn(0, 255) / 255.0} ${point.g.coerceIn(0, 255) / 255.0} ${point.b.coerceIn(0, 255) / 255.0}")
        }
    }

    /**
     * Checks only the three-byte "ply" magic at the start of the data.
     */
    private fun ByteArray.isPly(): Boolean = size >= 3 && this[0].toInt() == 'p'.code && this[1].toInt() == 'l'.code && this[2].toInt() == 'y'.code

    /**
     * LAS data starts with the four-byte signature "LASF".
     */
    private fun ByteArray.isLas(): Boolean = size >= 4 &&
        this[0].toInt() == 'L'.code &&
        this[1].toInt() == 'A'.code &&
        this[2].toInt() == 'S'.code &&
        this[3].toInt() == 'F'.code

    // 16-bit LAS colour channels are scaled down to 8 bits
    private fun Int.toLasColorByte(): Int = (if (this > 0xFF) this shr 8 else this).coerceIn(0, 255)

    /**
     * Returns null unless the data starts with "ply" and contains "end_header". headerByteLength
     * marks where vertex data begins.
     */
    private fun parsePlyHeader(bytes: ByteArray): PlyHeader? {
        if (!bytes.isPly()) return null
        // Takes the first occurrence of the marker in the whole byte array.
        val marker = bytes.indexOfAscii("end_header") ?: return null
        var headerEnd = marker + "end_header".length
        // Steps past one optional CR and LF after the marker so binary data starts on the
        // following byte.
        if (headerEnd < bytes.size && bytes[headerEnd].toInt() == '\r'.code) headerEnd++
        if (headerEnd < bytes.size && bytes[headerEnd].toInt() == '\n'.code) headerEnd++
        val headerText = bytes.copyOfRange(0, headerEnd).toString(Charsets.UTF_8)
        val lines = headerText.replace("\r", "").lines()
        var format = ""
        var vertexCount = 0
        val vertexProperties = mutableListOf<PlyProperty>()
        var currentElement = ""
        // Property lines count only while the most recent element line was "vertex", so face
        // properties are not mixed into the vertex layout.
        lines.forEach { raw ->
            val parts = raw.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
            when {
                parts.size >= 3 && parts[0] == "format" -> format = parts[1]
                parts.size >= 3 && parts[0] == "element" -> {
                    currentElement = parts[1]
                    if (currentElement == "vertex") vertexCount = parts[2].toIntOrNull() ?: 0
                }
                currentElement == "vertex" && parts.size >= 3 && parts[0] == "property" -> {
                    // List properties are recorded only so parseBinaryPly can reject them; their
                    // size cannot be known from the header.
                    if (parts[1] == "list") {
                        vertexProperties += PlyProperty(name = parts.last(), type = parts.getOrElse(3) { "" }, isList = true)
                    } else {
                        vertexProperties += PlyProperty(name = parts[2], type = parts[1], isList = false)
                    }
                }
            }
        }
        return PlyHeader(
            format = format,
            vertexCount = vertexCount,
            vertexProperties = vertexProperties,
            headerByteLength = headerEnd
        )
    }

    private fun parseBinaryPly(bytes: ByteArray, header: PlyHeader, order: ByteOrder, maxPoints: Int): List<PointCloudVertex> {
        // A missing or zero vertex count gives no points.
        if (header.vertexCount <= 0) return emptyList()
        // A list property has a variable per-vertex length, so fixed-stride addressing would be
        // wrong.
        if (header.vertexProperties.any { it.isList }) return emptyList()
        // Unknown type names contribute size 0, which shifts later offsets.
        val stride = header.vertexProperties.sumOf { plyScalarSize(it.type) }
        if (stride <= 0 || header.headerByteLength >= bytes.size) return emptyList()
        val xOffset = header.vertexProperties.offsetOf("x")
        val yOffset = header.vertexProperties.offsetOf("y")
        val zOffset = header.vertexProperties.offsetOf("z")
        if (xOffset < 0 || yOffset < 0 || zOffset < 0) return emptyList()
        val rOffset = header.vertexProperties.offsetOf("red", "r")
        val gOffset = header.vertexProperties.offsetOf("green", "g")
        val bOffset = header.vertexProperties.offsetOf("blue", "b")
        val xProperty = header.vertexProperties.first { it.name == "x" }
        val yProperty = header.vertexProperties.first { it.name == "y" }
        val zProperty = header.vertexProperties.first { it.name == "z" }
        val rProperty = header.vertexProperties.firstOrNull { it.name == "red" || it.name == "r" }
        val gProperty = header.vertexProperties.firstOrNull { it.name == "green" || it.name == "g" }
        val bProperty = header.vertexProperties.firstOrNull { it.name == "blue" || it.name == "b" }
        // Limits the header count to the whole vertices present in the data, so a truncated file
        // is read only as far as it goes.
        val availableVertexCount = ((bytes.size - header.headerByteLength) / stride).coerceAtMost(header.vertexCount)
        if (availableVertexCount <= 0) return emptyList()
        val sampleLimit = minOf(availableVertexCount, maxPoints)
        val buffer = ByteBuffer.wrap(bytes).order(order)
        return List(sampleLimit) { sampleIndex ->
            // Spread the samples evenly over all available vertices
            val vertexIndex = if (sampleLimit <= 1) 0 else ((sampleIndex.toLong() * (availableVertexCount - 1)) / (sampleLimit - 1)).toInt()
            val vertexOffset = header.headerByteLength + vertexIndex * stride
            PointCloudVertex(
                x = readPlyScalar(buffer, vertexOffset + xOffset, xProperty.type).toFloat(),
                y = readPlyScalar(buffer, vertexOffset + yOffset, yProperty.type).toFloat(),
                z = readPlyScalar(buffer, vertexOffset + zOffset, zProperty.type).toFloat(),
                r = rProperty?.let { readPlyColor(buffer, vertexOffset + rOffset, it.type) } ?: 180,
                g = gProperty?.let { readPlyColor(buffer, vertexOffset + gOffset, it.type) } ?: 180,
                b = bProperty?.let { readPlyColor(buffer, vertexOffset + bOffset, it.type) } ?: 180
            )
        }
    }

    /**
     * Returns the byte offset of the first property matching any name, by summing the sizes before
     * it, or -1 if none matches. Example: float x, y, z then uchar red gives 12 for red.
     */
    private fun List<PlyProperty>.offsetOf(vararg names: String): Int {
        var offset = 0
        forEach { property ->
            if (property.name in names) return offset
            offset += plyScalarSize(property.type)
        }
        return -1
    }

    /**
     * Byte sizes of the PLY scalar types; an unknown type gives 0.
     */
    private fun plyScalarSize(type: String): Int = when (type.lowercase()) {
        "char", "int8", "uchar", "uint8", "uchar8" -> 1
        "short", "int16", "ushort", "uint16" -> 2
        "int", "int32", "uint", "uint32", "float", "float32" -> 4
        "double", "float64" -> 8
        else -> 0
    }

    /**
     * Unsigned types are widened with masks so values such as 255 are not read as -1. An unknown
     * type reads as 0.0.
     */
    private fun readPlyScalar(buffer: ByteBuffer, offset: Int, type: String): Double = when (type.lowercase()) {
        "char", "int8" -> buffer.get(offset).toDouble()
        "uchar", "uint8", "uchar8" -> (buffer.get(offset).toInt() and 0xFF).toDouble()
        "short", "int16" -> buffer.getShort(offset).toDouble()
        "ushort", "uint16" -> (buffer.getShort(offset).toInt() and 0xFFFF).toDouble()
        "int", "int32" -> buffer.getInt(offset).toDouble()
        "uint", "uint32" -> (buffer.getInt(offset).toLong() and 0xFFFFFFFFL).toDouble()
        "float", "float32" -> buffer.getFloat(offset).toDouble()
        "double", "float64" -> buffer.getDouble(offset)
        else -> 0.0
    }

    private fun readPlyColor(buffer: ByteBuffer, offset: Int, type: String): Int {
        val value = readPlyScalar(buffer, offset, type)
        // Floating colours of at most 1.0 are treated as normalized and scaled by 255. Integer
        // colours are clamped to 0 to 255.
        return when (type) {
            "float", "float32", "double", "float64" -> (if (value <= 1.0) (value * 255.0) else value).toInt().coerceIn(0, 255)
            else -> value.toInt().coerceIn(0, 255)
        }
    }

    /**
     * Plain byte-by-byte search. It returns null for an empty needle or data shorter than the
     * needle.
     */
    private fun ByteArray.indexOfAscii(text: String): Int? {
        val needle = text.encodeToByteArray()
        if (needle.isEmpty() || size < needle.size) return null
        for (i in 0..(size - needle.size)) {
            var matched = true
            for (j in needle.indices) {
                if (this[i + j] != needle[j]) {
                    matched = false
                    break
                }
            }
            if (matched) return i
        }
        return null
    }

    // Values up to 1.0 are treated as normalized colour channels
    private fun String.toColorComponent(): Int? = toDoubleOrNull()?.let { value ->
        (if (value <= 1.0) (value * 255.0) else value).toInt().coerceIn(0, 255)
    }

    /**
     * Same floor-based cell key as voxelDownsample, used by radiusDenoise with the radius as cell
     * size.
     */
    private fun PointCloudVertex.voxelKey(size: Float): Triple<Int, Int, Int> = Triple(
        floor(x / size).toInt(),
        floor(y / size).toInt(),
        floor(z / size).toInt()
    )

    /**
     * Squared distance, compared with radius squared so no square root is needed.
     */
    private fun PointCloudVertex.distanceSquaredTo(other: PointCloudVertex): Float =
        (x - other.x).squared() + (y - other.y).squared() + (z - other.z).squared()

    private fun Float.squared(): Float = this * this

    /**
     * Three decimals, matching the other tables.
     */
    private fun Float.fmt(): String = "%.3f".format(this)

    /**
     * headerByteLength is the offset of the first vertex byte, after the trailing line break.
     */
    private data class PlyHeader(
        val format: String,
        val vertexCount: Int,
        val vertexProperties: List<PlyProperty>,
        val headerByteLength: Int
    )

    /**
     * For list properties, type holds the item type and name the last word of the line.
     */
    private data class PlyProperty(
        val name: String,
        val type: String,
        val isList: Boolean
    )

    data class Bounds(val minX: Float, val maxX: Float, val minY: Float, val maxY: Float, val minZ: Float, val maxZ: Float)
    /**
     * bounds is null when there are no points.
     */
    data class Stats(val pointCount: Int, val bounds: Bounds?, val table: TableResult)
    data class MeasurementResult(val distance: Double, val footprintArea: Double, val boundingVolume: Double, val table: TableResult)
    /**
     * sampledPoints counts occupied grid cells from calcPlaneVolume, or 0 for empty input or
     * non-positive grid size.
     */
    data class VolumeResult(val cutVolume: Double, val fillVolume: Double, val planeZ: Double, val sampledPoints: Int, val table: TableResult)
}
