/*
 * Reads ASCII DXF text as pairs of lines (a group code, then its value) and collects entities only
 * inside the ENTITIES section. parse gathers each entity's codes and points in shared local state,
 * and flushEntity turns that state into a typed Entity through parseEntity whenever a new entity
 * starts, the section ends or the input ends. flushEntity also counts entities per layer and per
 * type. Document.toTable then turns those counts into table rows and samples each entity's
 * geometry into GraphPoints through toGraphPoints. Infinite, NaN or oversized coordinates become 0
 * through clamp.
 */
package cn.ixvotra.app.domain.dxf

import cn.ixvotra.app.domain.model.GraphPoint
import cn.ixvotra.app.domain.model.TableResult
import kotlin.math.cos
import kotlin.math.sin

/**
 * 纯 Kotlin ASCII DXF 图纸解析器。
 *
 * 统计图层与实体类型数量，并把实体几何转换为 GraphPoint。
 */
object DxfParser {

    /**
     * parse maps each code-0 name to one of these constants with valueOf, so the names must match
     * the DXF entity names exactly; any other name becomes UNKNOWN, and flushEntity drops it.
     */
    enum class EntityType {
        LINE,
        CIRCLE,
        ARC,
        ELLIPSE,
        LWPOLYLINE,
        POLYLINE,
        POINT,
        TEXT,
        MTEXT,
        SPLINE,
        HATCH,
        INSERT,
        DIMENSION,
        UNKNOWN
    }

    /**
     * Only x and y are kept. start holds the first endpoint of a LINE and the insertion position
     * of POINT, TEXT, MTEXT and INSERT, while polyline-like types use points instead.
     */
    data class Entity(
        val type: EntityType,
        val layer: String = "0",
        val start: Pair<Double, Double>? = null,
        val end: Pair<Double, Double>? = null,
        val center: Pair<Double, Double>? = null,
        val radius: Double? = null,
        val startAngle: Double? = null,
        val endAngle: Double? = null,
        val points: List<Pair<Double, Double>> = emptyList(),
        val closed: Boolean = false,
        val text: String? = null,
        val height: Double? = null,
        val rotation: Double? = null,
        val blockName: String? = null
    )

    data class Document(
        val entities: List<Entity>,
        val layers: Map<String, Int>,
        val typeCounts: Map<String, Int>,
        val totalEntities: Int
    ) {
        /**
         * Entity rows come first, sorted by type name, and layer rows follow, sorted by layer
         * name. toSortedMap ignores the count-descending order that parse gave the layer map.
         */
        fun toTable(): TableResult {
            val headers = listOf("类别", "名称", "数量")
            val rows = mutableListOf<List<String>>()
            typeCounts.toSortedMap().forEach { (type, count) -> rows += listOf("实体", type, count.toString()) }
            layers.toSortedMap().forEach { (layer, count) -> rows += listOf("图层", layer, count.toString()) }

            return TableResult(
                title = "DXF/DWG查看器解析结果",
                columns = headers,
                rows = rows,
                summary = listOf(
                    "实体总数" to totalEntities.toString(),
                    "图层数" to layers.size.toString(),
                    "支持格式" to "ASCII DXF"
                ),
                points = toGraphPoints(entities)
            )
        }
    }

    /**
     * maxEntities caps how many entities flushEntity keeps. Once the cap is reached, later
     * entities add neither records nor layer or type counts.
     */
    fun parse(content: String, maxEntities: Int = 50_000): Document {
        // Removing carriage returns lets CRLF files split into the same code and value lines as LF
        // files.
        val lines = content.replace("\r", "").lines()
        val entities = mutableListOf<Entity>()
        val layerCounts = mutableMapOf<String, Int>()
        val typeCounts = mutableMapOf<String, Int>()

        var inEntities = false
        var currentType = ""
        var currentLayer = "0"
        // Holds the entity's group codes with one value per code, so a repeated code keeps only
        // its last value.
        var data = linkedMapOf<Int, String>()
        var polyPoints = mutableListOf<Pair<Double, Double>>()

        // Runs before currentType is replaced by the next entity name, so the collected state
        // always belongs to the entity just finished.
        fun flushEntity() {
            if (currentType.isBlank()) return
            if (entities.size >= maxEntities) return
            // valueOf throws for names outside the enum, and runCatching turns that failure into
            // UNKNOWN.
            val type = runCatching { EntityType.valueOf(currentType) }.getOrDefault(EntityType.UNKNOWN)
            if (type == EntityType.UNKNOWN) {
                // unsupported entity: drop it but clear the collected state
                currentType = ""
                currentLayer = "0"
                data = linkedMapOf()
                polyPoints = mutableListOf()
                return
            }

            // Only supported types reach this point, so the layer and type totals always add up to
            // entities.size.
            layerCounts[currentLayer] = (layerCounts[currentLayer] ?: 0) + 1
            typeCounts[currentType] = (typeCounts[currentType] ?: 0) + 1
            entities += parseEntity(type, currentLayer, data, polyPoints.toList())

            currentType = ""
            currentLayer = "0"
            data = linkedMapOf()
            polyPoints = mutableListOf()
        }

        var i = 0
        // Steps two lines at a time, so a trailing unpaired line is ignored. A pair whose code
        // line is not an integer is skipped but still consumed.
        while (i < lines.size - 1) {
            val groupCode = lines[i].trim().toIntOrNull()
            val value = lines[i + 1].trim()
            i += 2
            if (groupCode == null) continue

            if (groupCode == 0 && value == "SECTION") continue
            // Only a section named ENTITIES turns collection on, so HEADER, TABLES, BLOCKS and any
            // other sections fall through to the inEntities check below and are skipped.
            if (groupCode == 2 && value == "ENTITIES") {
                inEntities = true
                continue
            }
            // Closing the entity section flushes the entity still being read. Other ENDSEC markers
            // do nothing here.
            if (groupCode == 0 && value == "ENDSEC") {
                if (inEntities) {
                    flushEntity()
                    inEntities = false
                }
                continue
            }
            if (!inEntities) continue

            if (groupCode == 0) {
                // In an old-style POLYLINE, each VERTEX opens a new point at (0,0) that later 10
                // and 20 codes fill in. VERTEX and SEQEND do not flush, so the points stay with
                // the polyline until the next entity starts.
                if (currentType == "POLYLINE" && value == "VERTEX") {
                    polyPoints += Pair(0.0, 0.0)
                } else if (currentType == "POLYLINE" && value == "SEQEND") {
                    // keep polyline points
                } else {
                    flushEntity()
                    currentType = value
                }
                continue
            }

            // Code 8 is read for every type, so the last layer name seen before the next entity
            // wins.
            if (groupCode == 8) currentLayer = value
            when (currentType) {
                "LWPOLYLINE", "SPLINE", "HATCH" -> {
                    // Each 10 opens a new point and each 20 sets the y of the newest one. For
                    // example, 10=1, 20=2, 10=3, 20=4 gives (1,2) and (3,4). A 20 before any 10
                    // goes into data.
                    if (groupCode == 10) polyPoints += Pair(clamp(value.toDoubleOrNull() ?: 0.0), 0.0)
                    else if (groupCode == 20 && polyPoints.isNotEmpty()) {
                        polyPoints[polyPoints.lastIndex] = polyPoints.last().copy(second = clamp(value.toDoubleOrNull() ?: 0.0))
                    } else data[groupCode] = value
                }
                "POLYLINE" -> {
                    // A 10 or 20 that comes before the first VERTEX has no point to update, so it
                    // goes into data like any other code. Other codes after the first VERTEX are
                    // the vertices' own, so a vertex's 70 flags don't replace the polyline's.
                    if (groupCode == 10 && polyPoints.isNotEmpty()) {
                        polyPoints[polyPoints.lastIndex] = polyPoints.last().copy(first = clamp(value.toDoubleOrNull() ?: 0.0))
                    } else if (groupCode == 20 && polyPoints.isNotEmpty()) {
                        polyPoints[polyPoints.lastIndex] = polyPoints.last().copy(second = clamp(value.toDoubleOrNull() ?: 0.0))
                    } else if (polyPoints.isEmpty()) data[groupCode] = value
                }
                else -> data[groupCode] = value
            }
        }
        flushEntity()

        return Document(
            entities = entities,
            layers = layerCounts.toList().sortedByDescending { it.second }.toMap(),
            typeCounts = typeCounts,
            totalEntities = entities.size
        )
    }

    private fun parseEntity(type: EntityType, layer: String, data: Map<Int, String>, points: List<Pair<Double, Double>>): Entity {
        // Missing or non-numeric values give null. Callers turn null coordinates into 0.0, while
        // radius, angles and height may stay null.
        fun d(code: Int): Double? = data[code]?.toDoubleOrNull()?.let { clamp(it) }
        fun s(code: Int): String? = data[code]
        return when (type) {
            EntityType.LINE -> Entity(type, layer, Pair(d(10) ?: 0.0, d(20) ?: 0.0), Pair(d(11) ?: 0.0, d(21) ?: 0.0))
            EntityType.CIRCLE -> Entity(type, layer, center = Pair(d(10) ?: 0.0, d(20) ?: 0.0), radius = d(40))
            EntityType.ARC -> Entity(type, layer, center = Pair(d(10) ?: 0.0, d(20) ?: 0.0), radius = d(40), startAngle = d(50), endAngle = d(51))
            EntityType.LWPOLYLINE, EntityType.POLYLINE, EntityType.SPLINE ->
                Entity(type, layer, points = points, closed = ((s(70)?.toIntOrNull() ?: 0) and 1) == 1)
            EntityType.POINT -> Entity(type, layer, Pair(d(10) ?: 0.0, d(20) ?: 0.0))
            EntityType.TEXT, EntityType.MTEXT -> Entity(type, layer, Pair(d(10) ?: 0.0, d(20) ?: 0.0), text = s(1), height = d(40), rotation = d(50))
            EntityType.INSERT -> Entity(type, layer, Pair(d(10) ?: 0.0, d(20) ?: 0.0), rotation = d(50), blockName = s(2))
            // ELLIPSE and DIMENSION coordinates go into data, so their points list stays empty,
            // while HATCH carries the points collected for it during parsing.
            EntityType.ELLIPSE, EntityType.HATCH, EntityType.DIMENSION, EntityType.UNKNOWN -> Entity(type, layer, points = points)
        }
    }

    /**
     * Maps NaN, infinities and any magnitude above 1e15 to 0.0, and leaves other values unchanged.
     */
    private fun clamp(value: Double): Double = if (value.isInfinite() || value.isNaN() || kotlin.math.abs(value) > 1e15) 0.0 else value

    private fun toGraphPoints(entities: List<Entity>): List<GraphPoint> {
        val result = mutableListOf<GraphPoint>()
        entities.forEachIndexed { index, entity ->
            val prefix = entity.type.name.take(3) + (index + 1)
            when (entity.type) {
                EntityType.LINE -> {
                    entity.start?.let { result += GraphPoint("${prefix}S", it.first, it.second, "LINE", group = entity.layer) }
                    entity.end?.let { result += GraphPoint("${prefix}E", it.first, it.second, "LINE", group = entity.layer) }
                }
                EntityType.CIRCLE -> {
                    entity.center?.let { c ->
                        val r = entity.radius ?: 0.0
                        result += GraphPoint("${prefix}C", c.first, c.second, "CIRCLE", group = entity.layer)
                        // With a positive radius, adds the four axis points. For example, center
                        // (1,1) and r=2 give (3,1), (1,3), (-1,1) and (1,-1). A zero or missing
                        // radius leaves only the center.
                        if (r > 0) {
                            result += GraphPoint("${prefix}0", c.first + r, c.second, "CIRCLE", group = entity.layer)
                            result += GraphPoint("${prefix}90", c.first, c.second + r, "CIRCLE", group = entity.layer)
                            result += GraphPoint("${prefix}180", c.first - r, c.second, "CIRCLE", group = entity.layer)
                            result += GraphPoint("${prefix}270", c.first, c.second - r, "CIRCLE", group = entity.layer)
                        }
                    }
                }
                EntityType.ARC -> {
                    val c = entity.center
                    val r = entity.radius ?: 0.0
                    val start = entity.startAngle ?: 0.0
                    // A missing end angle reuses the start angle, so all three arc samples
                    // coincide. Arcs run counter-clockwise, so an end below the start crosses 0°
                    // and gets 360 added.
                    val end = (entity.endAngle ?: start).let { if (it < start) it + 360.0 else it }
                    if (c != null) {
                        result += GraphPoint("${prefix}C", c.first, c.second, "ARC", group = entity.layer)
                    }
                    if (c != null && r > 0) {
                        // The middle sample uses the mean of the two angles in degrees, for
                        // example 30 and 90 give 60, and 350 and 10 (370) give 360.
                        listOf(start, (start + end) / 2, end).forEachIndexed { i, deg ->
                            val rad = Math.toRadians(deg)
                            result += GraphPoint("${prefix}A${i + 1}", c.first + cos(rad) * r, c.second + sin(rad) * r, "ARC", group = entity.layer)
                        }
                    }
                }
                EntityType.LWPOLYLINE, EntityType.POLYLINE, EntityType.HATCH, EntityType.SPLINE, EntityType.ELLIPSE, EntityType.DIMENSION, EntityType.UNKNOWN -> {
                    entity.points.forEachIndexed { i, p -> result += GraphPoint("${prefix}P${i + 1}", p.first, p.second, entity.type.name, group = entity.layer) }
                    // A closed shape repeats its first point, again labelled P1, after the last
                    // one so the outline returns to its start.
                    if (entity.closed && entity.points.isNotEmpty()) {
                        val p = entity.points.first()
                        result += GraphPoint("${prefix}P1", p.first, p.second, entity.type.name, group = entity.layer)
                    }
                }
                EntityType.POINT -> entity.start?.let { result += GraphPoint(prefix, it.first, it.second, "POINT", group = entity.layer) }
                // A TEXT or MTEXT point is labelled with its text, and the prefix is used only
                // when the text is missing or blank.
                EntityType.TEXT, EntityType.MTEXT -> entity.start?.let { result += GraphPoint(entity.text?.takeIf { t -> t.isNotBlank() } ?: prefix, it.first, it.second, entity.type.name, group = entity.layer) }
                // An INSERT point is labelled with its block name, falling back to the prefix when
                // the name is missing or blank.
                EntityType.INSERT -> entity.start?.let { result += GraphPoint(entity.blockName?.takeIf { b -> b.isNotBlank() } ?: prefix, it.first, it.second, "INSERT", group = entity.layer) }
            }
        }
        return result
    }
}
