/*
 * Holds the catalogue of project input schemas for the calculation modules, grouped by main
 * module, and looks up a module key's schema. Each group list is built once, at object
 * initialisation, from the form, table and file helpers. Those helpers turn flat runs of four
 * strings into field or column specs that carry a key, a label, a storage slot and a sample value.
 * The all getter joins the groups in a fixed order on every access. find first maps a legacy key
 * through the alias table, then scans that joined list for the first schema with a matching key.
 */
package cn.ixvotra.app.data.project

/**
 * Maps legacy module keys to current ones, and the lookup is one level deep. A key absent from
 * this map passes through unchanged, so an alias must point straight at a key declared below, not
 * at another alias. Two legacy map-sheet keys collapse onto the single "map-sheet" schema.
 */
private val legacyModuleAliases = mapOf(
    "virtual-focus-layout" to "virtual-focus",
    "three-point-layout" to "three-point",
    "s-curve-layout" to "s-curve",
    "egg-layout" to "egg-curve",
    "compound-curve-layout" to "compound",
    "compound-full-layout" to "comprehensive",
    "combo-layout" to "combo",
    "interchange-layout" to "ramp",
    "jd-full-layout" to "jd-full",
    "map-sheet-geo" to "map-sheet",
    "map-sheet-coord" to "map-sheet"
)

/**
 * A registry of schemas keyed by moduleKey; each schema also records its main module group and
 * input mode (form, table or file).
 */
object ModuleProjectSchemas {
    val all: List<ModuleProjectSchema>
        get() = buildList {
            // The group order sets search order: if two groups ever declared the same moduleKey,
            // find would return the one from the earlier group here.
            addAll(curveSchemas)
            addAll(baseMeasureSchemas)
            addAll(pointCloudSchemas)
            addAll(adjustSchemas)
            addAll(earthworkSchemas)
            addAll(terrainSchemas)
        }

    // Returns null for an unknown key. For example, find("egg-layout") normalises to "egg-curve"
    // and returns the curve form declared under that key, and find("map-sheet-coord") returns the
    // base-measure "map-sheet" form. Each call rebuilds all and scans it linearly.
    fun find(moduleKey: String): ModuleProjectSchema? = all.firstOrNull { it.moduleKey == normalizeModuleKey(moduleKey) }

    // Only exact, case-sensitive matches against the alias keys are translated.
    private fun normalizeModuleKey(moduleKey: String): String = legacyModuleAliases[moduleKey] ?: moduleKey

    // Builds a form-mode schema. moduleKey is passed in both the first and the third constructor
    // positions, and there are no columns. With no fields given, the field list is empty.
    private fun form(
        mainModule: String,
        moduleKey: String,
        fields: List<ProjectFieldSpec> = emptyList(),
        deferredReason: String? = null
    ) = ModuleProjectSchema(moduleKey, mainModule, moduleKey, ModuleInputMode.Form, fields, deferredReason = deferredReason)

    // Builds a table-mode schema: columns describe the repeated rows, and fields holds any extra
    // per-project parameters, which default to none.
    private fun table(
        mainModule: String,
        moduleKey: String,
        columns: List<ProjectColumnSpec>,
        fields: List<ProjectFieldSpec> = emptyList(),
        deferredReason: String? = null
    ) = ModuleProjectSchema(moduleKey, mainModule, moduleKey, ModuleInputMode.Table, fields, columns, deferredReason = deferredReason)

    // File-mode schemas carry neither fields nor columns, only the key, main module and mode.
    private fun file(mainModule: String, moduleKey: String) = ModuleProjectSchema(moduleKey, mainModule, moduleKey, ModuleInputMode.File)

    // Consumes the strings in groups of four: key, label, slot, sample. For example, "spacing",
    // "间距(m)", "col5", "20" becomes a Data-sourced field stored in slot col5 with sample "20". The
    // count must be a multiple of four; otherwise the last chunk is short and destructuring its
    // fourth element throws at object initialisation.
    private fun dataFields(vararg values: String): List<ProjectFieldSpec> = values.toList()
        .chunked(4)
        .map { (key, label, slot, sample) -> ProjectFieldSpec(key, label, ProjectValueSource.Data, slot, sample) }

    // Same four-string grouping as dataFields, but every spec is tagged
    // ProjectValueSource.Parameter, so these values sit alongside the module's data fields rather
    // than among them.
    private fun paramFields(vararg values: String): List<ProjectFieldSpec> = values.toList()
        .chunked(4)
        .map { (key, label, slot, sample) -> ProjectFieldSpec(key, label, ProjectValueSource.Parameter, slot, sample) }

    // Gives the ten shared stake-out parameters in slots param_0 through param_9. The curve forms
    // append this after their own data fields with +, so data fields keep their place ahead of
    // these parameters.
    private fun curveLayoutParamFields(): List<ProjectFieldSpec> = paramFields(
        "leftOffset", "左边距(m)", "param_0", "0",
        "rightOffset", "右边距(m)", "param_1", "0",
        "addStake", "加桩", "param_2", "",
        "stakeAngle", "边桩位置α", "param_3", "0",
        "increment", "递增方式", "param_4", "整桩号",
        "startStake", "起算桩号", "param_5", "按起点桩号",
        "stationX", "置镜点X(m)", "param_6", "0",
        "stationY", "置镜点Y(m)", "param_7", "0",
        "backSightX", "后视点X(m)", "param_8", "0",
        "backSightY", "后视点Y(m)", "param_9", "0"
    )

    // Column specs take the same key, label, slot, sample quadruples, but have no value source,
    // since columns always describe table rows.
    private fun columns(vararg values: String): List<ProjectColumnSpec> = values.toList()
        .chunked(4)
        .map { (key, label, slot, sample) -> ProjectColumnSpec(key, label, slot, sample) }

    // Gives three columns (name, X, Y) in slots col0 to col2, all with empty samples; area-calc
    // uses it.
    private fun point2dColumns() = columns("name", "点名", "col0", "", "x", "X", "col1", "", "y", "Y", "col2", "")
    // Gives four columns, adding elevation in col3. The grid, DTM earthwork and contour-draw
    // tables share it, and each call returns a fresh list.
    private fun point3dColumns() = columns(
        "name", "点名", "col0", "",
        "x", "X(m)", "col1", "",
        "y", "Y(m)", "col2", "",
        "h", "高程(m)", "col3", ""
    )

    // These traverse rows pair coordinates with an observed angle and side length; all four
    // traverse adjustment tables share this layout.
    private fun traverseColumns() = columns(
        "name", "点名", "col0", "",
        "x", "X(m)", "col1", "",
        "y", "Y(m)", "col2", "",
        "angle", "角度(dms)", "col3", "",
        "distance", "边长(m)", "col4", ""
    )

    // These level rows carry elevation, height difference and length instead of planimetric
    // coordinates; the three levelling tables share them.
    private fun levelColumns() = columns(
        "name", "点名", "col0", "",
        "elevation", "高程(m)", "col1", "",
        "heightDiff", "高差(m)", "col2", "",
        "distance", "边长(m)", "col3", ""
    )

    // The direction column is the only one with a non-empty sample ("右偏"); every other column
    // starts with an empty sample.
    private fun comboColumns() = columns("number", "编号", "col0", "", "station", "桩号", "col1", "", "radius", "半径", "col2", "", "direction", "方向", "col3", "右偏")
    // Eight columns, col0 to col7, each row carrying a segment's end station, start coordinates,
    // azimuth, radius and direction.
    private fun rampColumns() = columns("rampName", "匝道名", "col0", "", "segId", "段号", "col1", "", "endStation", "终点桩号", "col2", "", "startX", "起点X", "col3", "", "startY", "起点Y", "col4", "", "azimuth", "方位角", "col5", "", "radius", "半径", "col6", "", "direction", "方向", "col7", "右偏")
    // The turnDirection column in col7 defaults to "自动", while the other columns have empty
    // samples.
    private fun jdColumns() = columns("jdName", "交点名", "col0", "", "station", "桩号", "col1", "", "jdX", "X", "col2", "", "jdY", "Y", "col3", "", "radius", "半径", "col4", "", "ls1", "前缓和", "col5", "", "ls2", "后缓和", "col6", "", "turnDirection", "转向", "col7", "自动")
    // Each row holds one point's coordinates in both systems, old X/Y in col1–col2 and new X/Y in
    // col3–col4, which is the pairing the coord-transform table works from.
    private fun coordTransformColumns() = columns("name", "点名", "col0", "", "oldX", "旧X", "col1", "", "oldY", "旧Y", "col2", "", "newX", "新X", "col3", "", "newY", "新Y", "col4", "")
    // Resection rows hold a known point and the angle observed to it, with no point-name column.
    private fun resectionColumns() = columns("x", "X", "col0", "", "y", "Y", "col1", "", "angle", "观测角", "col2", "")
    // Thirteen columns, col0 to col12, so each row repeats the station, instrument and orientation
    // data next to a single detail observation.
    private fun detailSurveyColumns() = columns(
        "stationName", "测站名", "col0", "",
        "stationX", "测站X(m)", "col1", "",
        "stationY", "测站Y(m)", "col2", "",
        "stationH", "测站高程(m)", "col3", "",
        "instrumentH", "仪器高(m)", "col4", "",
        "prismHeight", "觇标高(m)", "col5", "",
        "directionName", "方向点名", "col6", "",
        "directionX", "方向点X(m)", "col7", "",
        "directionY", "方向点Y(m)", "col8", "",
        "detailName", "测量点名", "col9", "",
        "angle", "水平角(dms)", "col10", "",
        "distance", "斜距(m)", "col11", "",
        "heightDiff", "高差(m)", "col12", ""
    )

    // Each row is one contour: an elevation plus its whole coordinate string in a single col1
    // cell.
    private fun contourLineColumns() = columns("elevation", "高程", "col0", "", "coords", "坐标串", "col1", "")
    // Six columns per cross-section: a sequence number, the station, and one offset/elevation pair
    // for each side.
    private fun sectionColumns() = columns("no", "序号", "col0", "", "station", "桩号", "col1", "", "leftOffset", "左偏距(m)", "col2", "", "leftHeight", "左高程(m)", "col3", "", "rightOffset", "右偏距(m)", "col4", "", "rightHeight", "右高程(m)", "col5", "")
    // Unlike curveLayoutParamFields, each slot here equals its key, so stored values are found by
    // name rather than by param_N position. Several samples are empty, such as designElevation and
    // vcStartStation. volumeMethod defaults to "average_end".
    private fun sectionParamFields() = paramFields(
        "sectionInterval", "断面间距(m)", "sectionInterval", "20",
        "sectionWidth", "断面宽度(m)", "sectionWidth", "60",
        "designElevation", "设计高程(m)", "designElevation", "",
        "verticalGrade", "纵坡(%)", "verticalGrade", "0",
        "verticalRadius", "竖曲线半径(m)", "verticalRadius", "0",
        "vcStartStation", "竖曲线起点", "vcStartStation", "",
        "platformWidth", "路基宽度(m)", "platformWidth", "12",
        "slopeRatioCutLeft", "挖方左坡比", "slopeRatioCutLeft", "1.0",
        "slopeRatioCutRight", "挖方右坡比", "slopeRatioCutRight", "1.0",
        "slopeRatioFillLeft", "填方左坡比", "slopeRatioFillLeft", "1.5",
        "slopeRatioFillRight", "填方右坡比", "slopeRatioFillRight", "1.5",
        "ditchWidth", "边沟宽(m)", "ditchWidth", "0.6",
        "ditchDepth", "边沟深(m)", "ditchDepth", "0.4",
        "volumeMethod", "体积方法", "volumeMethod", "average_end",
        "soilSwelling", "松散系数", "soilSwelling", "1.0",
        "compaction", "压实系数", "compaction", "1.0"
    )

    // The curve group: nine form schemas followed by three table schemas. In every form the data
    // fields come before the parameter fields, because dataFields(...) is placed ahead of the
    // parameter list in each + concatenation.
    private val curveSchemas = listOf(
        form(
            "curve", "line-layout",
            dataFields(
                "startStation", "起桩号(m)", "col0", "0",
                "spacing", "间距(m)", "col5", "20",
                "startX", "起点坐标X(m)", "col1", "0",
                "endX", "终点坐标X(m)", "col3", "100",
                "startY", "起点坐标Y(m)", "col2", "0",
                "endY", "终点坐标Y(m)", "col4", "0"
            ) + paramFields(
                "leftOffset", "左边距(m)", "param_0", "0",
                "rightOffset", "右边距(m)", "param_1", "0",
                "addStake", "加桩", "param_2", "",
                "stakeAngle", "边桩位置α", "param_3", "0",
                "increment", "递增方式", "param_4", "整桩号",
                "startStake", "起算桩号", "param_5", "按起点桩号",
                "stationX", "置镜点X(m)", "param_6", "0",
                "stationY", "置镜点Y(m)", "param_7", "0",
                "backSightX", "后视点X(m)", "param_8", "0",
                "backSightY", "后视点Y(m)", "param_9", "0"
            )
        ),
        form(
            "curve", "circle-layout",
            dataFields(
                "radius", "半径", "col0", "300",
                "deflection", "转角", "col1", "45.0000",
                "jdStation", "交点桩号", "col2", "1000",
                "spacing", "桩间距", "col3", "20",
                "jdX", "交点X", "col4", "1000",
                "jdY", "交点Y", "col5", "1000",
                "zyAzimuth", "ZY方位角", "col6", "0"
            ) + curveLayoutParamFields()
        ),
        form(
            "curve", "vertical-layout",
            dataFields(
                "radius", "半径", "col0", "10000",
                "grade1", "前坡", "col1", "2",
                "grade2", "后坡", "col2", "-1",
                "bpdStation", "变坡点桩号", "col3", "1000",
                "bpdElevation", "变坡点高程", "col4", "100",
                "spacing", "桩间距", "col5", "20"
            ) + curveLayoutParamFields()
        ),
        form(
            "curve", "virtual-focus",
            dataFields(
                "jdStation", "交点A桩号", "col0", "2285.23",
                "jdX", "交点A X", "col1", "1000",
                "jdY", "交点A Y", "col2", "1000",
                "jaDeg", "转角A", "col3", "21.1256",
                "jbDeg", "转角B", "col4", "19.2840",
                "baselineAB", "导线边长AB", "col5", "98.42",
                "radius", "圆曲线半径", "col6", "260",
                "spiralLength", "缓和曲线长", "col7", "80",
                "azimuthDeg", "起点方位角", "col8", "45",
                "interval", "点间距(m)", "col9", "5"
            ) + curveLayoutParamFields()
        ),
        form(
            "curve", "three-point",
            dataFields(
                "jdStation", "交点A桩号", "col0", "2285.23",
                "jdX", "交点A X", "col1", "1000",
                "jdY", "交点A Y", "col2", "1000",
                "jaDeg", "转角A", "col3", "15.0000",
                "jbDeg", "转角B", "col4", "20.0000",
                "jcDeg", "转角C", "col5", "15.0000",
                "baselineAB", "导线边长AB", "col6", "90",
                "baselineBC", "导线边长BC", "col7", "90",
                "radius", "圆曲线半径", "col8", "260",
                "spiralLength", "缓和曲线长", "col9", "80",
                "azimuthDeg", "起点方位角", "col10", "45",
                "interval", "点间距(m)", "col11", "10"
            ) + curveLayoutParamFields()
        ),
        form(
            "curve", "s-curve",
            dataFields(
                "jdStation", "交点桩号", "col0", "1000",
                "jdX", "交点X", "col1", "1000",
                "jdY", "交点Y", "col2", "1000",
                "jaDeg", "前曲线转角", "col3", "25.0000",
                "jbDeg", "后曲线转角", "col4", "25.0000",
                "radiusA", "前曲线半径", "col5", "260",
                "spiralLengthA", "前缓和曲线长", "col6", "60",
                "spiralLengthB", "后缓和曲线长", "col7", "60",
                "radiusB", "后曲线半径", "col8", "260",
                "azimuthDeg", "计算方位角", "col9", "45",
                "interval", "点间距(m)", "col10", "10"
            ) + curveLayoutParamFields()
        ),
        form(
            "curve", "egg-curve",
            dataFields(
                "jdStation", "交点桩号", "col0", "1000",
                "jdX", "交点X", "col1", "1000",
                "jdY", "交点Y", "col2", "1000",
                "pjaDeg", "前交点转角", "col3", "25.0000",
                "pjbDeg", "后交点转角", "col4", "20.0000",
                "spiralLengthA", "前缓和曲线长", "col5", "60",
                "radiusA", "前圆曲线半径", "col6", "260",
                "compoundSpiralLength", "复形缓和曲线长", "col7", "40",
                "radiusB", "后圆曲线半径", "col8", "180",
                "spiralLengthB", "后缓和曲线长", "col9", "50",
                "dp", "点间距", "col10", "10",
                "azimuthDeg", "计算方位角", "col11", "45.0000",
                "interval", "加密点间距", "col12", "10"
            ) + curveLayoutParamFields()
        ),
        form(
            "curve", "compound",
            dataFields(
                "jdStation", "交点桩号", "col0", "1000",
                "jdX", "交点X", "col1", "1000",
                "jdY", "交点Y", "col2", "1000",
                "pjaDeg", "前交点转角", "col3", "25.0000",
                "pjbDeg", "后交点转角", "col4", "20.0000",
                "spiralLengthA", "前缓和曲线长", "col5", "60",
                "radiusA", "前圆曲线半径", "col6", "260",
                "radiusB", "后圆曲线半径", "col7", "180",
                "spiralLengthB", "后缓和曲线长", "col8", "50",
                "azimuthDeg", "计算方位角", "col9", "45.0000",
                "interval", "点间距", "col10", "10"
            ) + curveLayoutParamFields()
        ),
        form(
            "curve", "comprehensive",
            dataFields(
                "radius", "半径", "col0", "2000",
                "deflection", "转角", "col1", "39.0109",
                "jdStation", "交点桩号", "col2", "6790.306",
                "spiralLength", "缓和曲线长", "col3", "100",
                "spacing", "点间距", "col4", "20",
                "jdX", "交点X", "col5", "2591069.056",
                "jdY", "交点Y", "col6", "20478662.85",
                "zhAzimuth", "ZH方位角", "col7", "179.0138"
            ) + curveLayoutParamFields()
        ),
        table(
            "curve", "combo", comboColumns(),
            paramFields(
                "leftOffset", "左边距(m)", "param_0", "10",
                "rightOffset", "右边距(m)", "param_1", "10",
                "addStake", "加桩", "param_2", "",
                "stakeAngle", "边桩位置α", "param_3", "0",
                "increment", "递增方式", "param_4", "整桩号",
                "startStake", "起算桩号", "param_5", "坐标法",
                "startX", "起点坐标X(m)", "param_6", "2946083.433",
                "startY", "起点坐标Y(m)", "param_7", "466766.978",
                "startAzimuth", "起点切线方位角(°)", "param_8", "284.1201",
                "interval", "点间距(m)", "param_9", "5",
                "chainBreak", "断链", "param_10", "",
                "stationX", "置镜点X(m)", "param_11", "0",
                "stationY", "置镜点Y(m)", "param_12", "0",
                "backSightX", "后视点X(m)", "param_13", "0",
                "backSightY", "后视点Y(m)", "param_14", "0"
            )
        ),
        table(
            "curve", "ramp", rampColumns(),
            paramFields(
                "leftOffset", "左边距(m)", "leftOffset", "10",
                "rightOffset", "右边距(m)", "rightOffset", "10",
                "addStake", "加桩", "param_2", "",
                "stakeAngle", "边桩位置α", "param_3", "0",
                "interval", "点间距(m)", "interval", "20",
                "stationX", "置镜点X(m)", "param_6", "0",
                "stationY", "置镜点Y(m)", "param_7", "0",
                "backSightX", "后视点X(m)", "param_8", "0",
                "backSightY", "后视点Y(m)", "param_9", "0"
            )
        ),
        table(
            "curve", "jd-full", jdColumns(),
            paramFields(
                "leftOffset", "左边距(m)", "param_0", "25",
                "rightOffset", "右边距(m)", "param_1", "25",
                "addStake", "加桩", "param_2", "",
                "stakeAngle", "边桩位置α", "param_3", "0",
                "increment", "递增方式", "param_4", "整桩号",
                "startStake", "起算桩号", "param_5", "按起点桩号",
                "startAzimuth", "起始方位角(°)", "param_6", "45.3030",
                "endAzimuth", "终点方位角(°)", "param_7", "",
                "interval", "点间距(m)", "param_8", "20",
                "stationX", "置镜点X(m)", "param_9", "0",
                "stationY", "置镜点Y(m)", "param_10", "0",
                "backSightX", "后视点X(m)", "param_11", "0",
                "backSightY", "后视点Y(m)", "param_12", "0"
            )
        )
    )

    // In this group the slot assigned to a parameter key is set schema by schema. For example,
    // is500 sits in param_2 for the two Gauss forms but in param_1 for zone-convert, and
    // gauss-reverse leaves param_1 unused. Code reading a stored value must therefore go by that
    // schema's slot, not by the key.
    private val baseMeasureSchemas = listOf(
        form(
            "base-measure", "coord-forward",
            dataFields(
                "name", "点名", "col0", "P1",
                "x", "起点X", "col1", "1000",
                "y", "起点Y", "col2", "500",
                "azimuth", "方位角", "col3", "45.0000",
                "distance", "距离", "col4", "100"
            )
        ),
        form(
            "base-measure", "coord-reverse",
            dataFields(
                "name", "点名", "col0", "A-B",
                "ax", "A点X", "col1", "0",
                "ay", "A点Y", "col2", "0",
                "bx", "B点X", "col3", "100",
                "by", "B点Y", "col4", "100"
            )
        ),
        form(
            "base-measure", "gauss-forward",
            dataFields(
                "name", "点名", "col0", "P1",
                "latitude", "纬度B", "col1", "30.0000",
                "longitude", "经度L", "col2", "114.0000"
            ) + paramFields(
                "coordSys", "坐标系统", "param_0", "WGS84",
                "stripType", "分带方式", "param_1", "6度带",
                "is500", "Y含500公里", "param_2", "是"
            )
        ),
        form(
            "base-measure", "gauss-reverse",
            dataFields(
                "name", "点名", "col0", "P1",
                "x", "X", "col1", "3320113.397",
                "y", "Y", "col2", "500000.000",
                "centralMeridian", "中央经线", "col3", "111"
            ) + paramFields(
                "coordSys", "坐标系统", "param_0", "WGS84",
                "is500", "Y含500公里", "param_2", "是"
            )
        ),
        form(
            "base-measure", "zone-convert",
            dataFields(
                "name", "点名", "col0", "P1",
                "x", "换带前X", "col1", "3323905.467",
                "y", "换带前Y", "col2", "789525.461",
                "oldL0", "旧中央经线", "col3", "111",
                "newL0", "新中央经线", "col4", "117"
            ) + paramFields(
                "coordSys", "坐标系统", "param_0", "WGS84",
                "is500", "Y含500公里", "param_1", "是"
            )
        ),
        table(
            "base-measure", "coord-transform", coordTransformColumns(),
            paramFields(
                "model", "转换模型", "param_0", "四参数",
                "precision", "精度", "param_1", "4"
            )
        ),
        form(
            "base-measure", "forward-intersection",
            dataFields(
                "ax", "A点X", "col0", "0",
                "ay", "A点Y", "col1", "0",
                "bx", "B点X", "col2", "100",
                "by", "B点Y", "col3", "0",
                "cx", "C点X", "col4", "200",
                "cy", "C点Y", "col5", "0",
                "angleA1", "三角形1 A角", "col6", "45.0000",
                "angleB1", "三角形1 B角", "col7", "45.0000",
                "angleA2", "三角形2 A角", "col8", "45.0000",
                "angleB2", "三角形2 B角", "col9", "45.0000"
            )
        ),
        form(
            "base-measure", "side-intersection",
            dataFields(
                "ax", "A点X", "col0", "0",
                "ay", "A点Y", "col1", "0",
                "bx", "B点X", "col2", "100",
                "by", "B点Y", "col3", "0",
                "angleA", "A角", "col4", "45.0000",
                "angleB", "B角", "col5", "45.0000"
            )
        ),
        table("base-measure", "resection", resectionColumns()),
        form(
            "base-measure", "dist-resection",
            dataFields(
                "ax", "A点X", "col0", "0",
                "ay", "A点Y", "col1", "0",
                "bx", "B点X", "col2", "100",
                "by", "B点Y", "col3", "0",
                "cx", "C点X", "col4", "200",
                "cy", "C点Y", "col5", "0",
                "dA", "PA距离", "col6", "111.803",
                "dB", "PB距离", "col7", "50",
                "dC", "PC距离", "col8", "111.803"
            )
        ),
        form(
            "base-measure", "angle-dist-resection",
            dataFields(
                "ax", "A点X", "col0", "0",
                "ay", "A点Y", "col1", "0",
                "bx", "B点X", "col2", "100",
                "by", "B点Y", "col3", "0",
                "s1", "PA距离", "col4", "70.711",
                "s2", "PB距离", "col5", "70.711",
                "beta", "夹角β", "col6", "90.0000"
            )
        ),
        table("base-measure", "area-calc", point2dColumns()),
        form(
            "base-measure", "map-sheet",
            dataFields(
                "name", "编号", "col0", "P1",
                "latitude", "纬度B", "col1", "30.0000",
                "longitude", "经度L", "col2", "114.0000"
            ) + paramFields(
                "scale", "比例尺", "param_0", "1:1万"
            )
        ),
        table("base-measure", "detail-survey", detailSurveyColumns())
    )

    // The point-cloud modules take file input only, so they have no field or column specs.
    private val pointCloudSchemas = listOf(
        file("point-cloud", "point-cloud-process"),
        file("point-cloud", "point-cloud-viewer")
    )
    // All seven adjustment modules are plain tables with no parameter fields. Their column layout
    // comes only from the traverse or level helper.
    private val adjustSchemas = listOf(
        table("adjust", "closed-traverse", traverseColumns()),
        table("adjust", "link-traverse", traverseColumns()),
        table("adjust", "branch-traverse", traverseColumns()),
        table("adjust", "free-traverse", traverseColumns()),
        table("adjust", "closed-level", levelColumns()),
        table("adjust", "link-level", levelColumns()),
        table("adjust", "branch-level", levelColumns())
    )

    // In the earthwork parameters each slot equals its key. Samples such as originX, originY and
    // designPoints start empty, and the designPoints label spells out its expected "X,Y,H;..."
    // entry format.
    private val earthworkSchemas = listOf(
        table(
            "earthwork", "grid-earthwork", point3dColumns(),
            paramFields(
                "gridSize", "方格边长", "gridSize", "10",
                "designType", "设计面类型", "designType", "水平面",
                "designHeight", "设计高程", "designHeight", "10",
                "originX", "起点X", "originX", "",
                "originY", "起点Y", "originY", "",
                "rotation", "旋转角", "rotation", "0",
                "slopeStartX", "坡面起点X", "slopeStartX", "0",
                "slopeStartY", "坡面起点Y", "slopeStartY", "0",
                "slopeBaseH", "坡面基准高程", "slopeBaseH", "10",
                "slopeX", "X坡度", "slopeX", "0",
                "slopeY", "Y坡度", "slopeY", "0",
                "slopeRotation", "坡面旋转角", "slopeRotation", "0",
                "designPoints", "设计点(X,Y,H;...)", "designPoints", ""
            )
        ),
        table(
            "earthwork", "dtm-earthwork", point3dColumns(),
            paramFields(
                "designType", "设计面类型", "designType", "水平面",
                "designHeight", "设计高程", "designHeight", "10",
                "slopeStartX", "坡面起点X", "slopeStartX", "0",
                "slopeStartY", "坡面起点Y", "slopeStartY", "0",
                "slopeBaseH", "坡面基准高程", "slopeBaseH", "10",
                "slopeX", "X坡度", "slopeX", "0",
                "slopeY", "Y坡度", "slopeY", "0",
                "slopeRotation", "坡面旋转角", "slopeRotation", "0",
                "designPoints", "设计点(X,Y,H;...)", "designPoints", ""
            )
        ),
        table("earthwork", "section-earthwork", sectionColumns(), sectionParamFields()),
        table(
            "earthwork", "contour-earthwork", contourLineColumns(),
            paramFields(
                "spacingMode", "采样模式", "spacingMode", "手动采样",
                "spacing", "采样间距", "spacing", "2",
                "noise", "扰动", "noise", "0",
                "designType", "设计类型", "designType", "水平面",
                "designHeight", "设计高程", "designHeight", "11",
                "slopeBaseH", "坡面基准高程", "slopeBaseH", "11",
                "slopeX", "X坡度", "slopeX", "0",
                "slopeY", "Y坡度", "slopeY", "0",
                "slopeRotation", "坡面旋转角", "slopeRotation", "0"
            )
        )
    )

    // The terrain group holds one table and one file-mode schema.
    private val terrainSchemas = listOf(
        table(
            "terrain", "contour-draw", point3dColumns(),
            paramFields(
                "contourInterval", "等高距", "contourInterval", "1",
                "indexMultiple", "计曲线倍数", "indexMultiple", "5",
                "minElevation", "最低高程", "minElevation", "",
                "maxElevation", "最高高程", "maxElevation", "",
                "smoothFactor", "平滑系数", "smoothFactor", "3"
            )
        ),
        file("terrain", "dwg-viewer")
    )
}
