/*
 * Turns one module's form state into a report table by choosing a calculator from the module key
 * and formatting what it returns. calculateModule builds the project payload for the calculators
 * that take data and parameters, and builds a ModuleInput for the ones that read typed fields and
 * rows directly. Every curve key goes on to calculateCurve, which assembles that calculator's
 * input and turns its stake points into rows, plan points and a summary through curveResult.
 * Whenever a calculator reports an error, errorCalculation builds a one-cell table, and the
 * errorMessage getter reads the message back out of it. The small helpers m, k and dms give every
 * number, station and angle its display form.
 */
package cn.ixvotra.app.ui.module

import cn.ixvotra.app.data.project.ModuleProjectInputState
import cn.ixvotra.app.data.project.ModuleProjectSchema
import cn.ixvotra.app.data.project.ProjectPayloadMapper
import cn.ixvotra.app.data.project.ProjectValueSource
import cn.ixvotra.app.domain.adjust.AdjustCalculator
import cn.ixvotra.app.domain.base.BaseMeasureCalculator
import cn.ixvotra.app.domain.contour.ContourCalculator
import cn.ixvotra.app.domain.curve.CurveCalculator
import cn.ixvotra.app.domain.curve.CurveCalculator.LinePoint
import cn.ixvotra.app.domain.curve.CurveCalculator.PointType
import cn.ixvotra.app.domain.earthwork.EarthworkCalculator
import cn.ixvotra.app.domain.model.GraphPoint
import cn.ixvotra.app.domain.model.TableResult
import cn.ixvotra.app.domain.model.TableSection

/** Title of the table a calculator gives when it reports an error; its one cell holds the message. */
internal const val CalculationErrorTitle = "计算错误"

/**
 * One module calculation: the report table (columns, rows, sections, summary, graph points) and, for
 * contour-draw, the contour output the 3D view draws.
 *
 * Error convention: when a calculator reports an error (the curve outputs' errorMessage, the contour
 * and earthwork calculators' error tables) [result] is a table titled [CalculationErrorTitle] whose one
 * cell is the message, also given by [errorMessage]. Adjust and base-measure calculators have no error
 * field; their tables (e.g. an adjust "提示" table, or no rows) pass through as they are.
 */
internal data class ModuleCalculation(
    val result: TableResult,
    val contour: ContourCalculator.ContourOutput? = null,
) {
    /**
     * The message is the first cell of the first row, so a table with this title and no rows gives
     * null. Any other title always gives null, even if the table's text reads like an error.
     */
    val errorMessage: String? get() = if (result.title == CalculationErrorTitle) result.rows.firstOrNull()?.firstOrNull() else null
}

/**
 * Runs the calculator of [schema]'s module on [state] (the typed fields and rows). Meant for after a
 * granted licence check. Throws IllegalArgumentException for a key with no calculation (File mode).
 */
internal fun calculateModule(schema: ModuleProjectSchema, state: ModuleProjectInputState): ModuleCalculation {
    // Fields are not read here; ModuleInput reads them when the branch asks for them, and rows are
    // built only on first use.
    val input = ModuleInput(schema, state)
    // The payload is built for every key, including curve and row-driven keys that never read it,
    // and before an unknown key reaches the throwing else branch.
    val payload = ProjectPayloadMapper.buildPayload(schema, state)
    val data = payload.data
    val params = payload.parameters
    // Each key string has to match the schema's moduleKey exactly. A key that matches no case
    // throws IllegalArgumentException instead of returning an error table.
    return when (schema.moduleKey) {
        "line-layout", "circle-layout", "vertical-layout", "virtual-focus", "three-point", "s-curve",
        "egg-curve", "compound", "comprehensive", "combo", "ramp", "jd-full" -> calculateCurve(schema.moduleKey, input)
        "coord-forward" -> ModuleCalculation(BaseMeasureCalculator.calcCoordForward(data))
        "coord-reverse" -> ModuleCalculation(BaseMeasureCalculator.calcCoordReverse(data))
        "gauss-forward" -> ModuleCalculation(BaseMeasureCalculator.calcGaussForward(data, params))
        "gauss-reverse" -> ModuleCalculation(BaseMeasureCalculator.calcGaussReverse(data, params))
        "zone-convert" -> ModuleCalculation(BaseMeasureCalculator.calcZoneConvert(data, params))
        "coord-transform" -> ModuleCalculation(BaseMeasureCalculator.calcCoordTransform(data, params))
        "forward-intersection" -> ModuleCalculation(BaseMeasureCalculator.calcForwardIntersection(data))
        "side-intersection" -> ModuleCalculation(BaseMeasureCalculator.calcSideIntersection(data))
        "resection" -> ModuleCalculation(BaseMeasureCalculator.calcResection(data))
        "dist-resection" -> ModuleCalculation(BaseMeasureCalculator.calcDistResection(data))
        "angle-dist-resection" -> ModuleCalculation(BaseMeasureCalculator.calcAngleDistResection(data))
        "area-calc" -> ModuleCalculation(BaseMeasureCalculator.calcArea(data))
        "map-sheet" -> ModuleCalculation(BaseMeasureCalculator.calcMapSheetGeo(data, params))
        "detail-survey" -> ModuleCalculation(BaseMeasureCalculator.calcDetailSurvey(data))
        "closed-traverse", "link-traverse", "branch-traverse", "free-traverse" -> {
            // free-traverse, the only key left at this point, gets the mode "undefined", and
            // AdjustCalculator receives that text as it stands.
            val mode = when (schema.moduleKey) {
                "closed-traverse" -> "close"
                "link-traverse" -> "accord"
                "branch-traverse" -> "branch"
                else -> "undefined"
            }
            // Cells are looked up by the row column key, not the project key, and come back as
            // trimmed text, with "" for a missing cell. No numbers are parsed here; the calculator
            // gets the strings.
            val rows = input.rows.map { AdjustCalculator.TraverseRow(it.cell("name"), it.cell("x"), it.cell("y"), it.cell("angle"), it.cell("distance")) }
            // Only the table from the traverse output is kept, and it is passed on without
            // checking for errors.
            ModuleCalculation(AdjustCalculator.calcTraverse(rows, mode).table)
        }
        "closed-level", "link-level", "branch-level" -> {
            val mode = when (schema.moduleKey) {
                "closed-level" -> "close"
                "link-level" -> "accord"
                else -> "branch"
            }
            // Each level row carries four text cells: name, elevation, height difference and
            // distance. Blank cells arrive as "".
            val rows = input.rows.map { AdjustCalculator.LevelRow(it.cell("name"), it.cell("elevation"), it.cell("heightDiff"), it.cell("distance")) }
            ModuleCalculation(AdjustCalculator.calcLevel(rows, mode).table)
        }
        "grid-earthwork" -> ModuleCalculation(EarthworkCalculator.calcGridEarthwork(data, params))
        "dtm-earthwork" -> ModuleCalculation(EarthworkCalculator.calcDtmEarthwork(data, params))
        "section-earthwork" -> ModuleCalculation(EarthworkCalculator.calcSectionEarthwork(data, params))
        "contour-earthwork" -> {
            // Each input row becomes one source line. For example, a coords cell of "1,2；3,4;5"
            // gives [(1.0, 2.0), (3.0, 4.0)], because "5" has only one number. A blank elevation
            // cell becomes NaN, not 0.0.
            val contours = input.rows.map { row ->
                // 坐标串: "x,y;x,y;…" (vertices with fewer than two numbers are dropped).
                val coords = row.cell("coords").split(';', '；').mapNotNull { vertex ->
                    val v = vertex.split(',', '，').mapNotNull { it.trim().toDoubleOrNull() }
                    // Parts that are not numbers are dropped before indexing. So "a,2,3" gives
                    // (2.0, 3.0), and any numbers after the first two are ignored.
                    if (v.size >= 2) v[0] to v[1] else null
                }
                ContourCalculator.SourceContourLine(row.cell("elevation").toDoubleOrNull() ?: Double.NaN, coords)
            }
            // Of the text choices, only "手动采样" and "水平面" are mapped, to "manual" and "uniform";
            // any other value passes through untranslated. The num fields fall back to 0.0 when
            // blank, but designHeight falls back to NaN.
            val output = ContourCalculator.calcContourEarthwork(
                ContourCalculator.ContourEarthworkInput(
                    contours = contours,
                    spacingMode = input.text("spacingMode").let { if (it == "手动采样") "manual" else it },
                    spacing = input.num("spacing"),
                    noise = input.num("noise"),
                    designType = input.text("designType").let { if (it == "水平面") "uniform" else it },
                    designHeight = input.text("designHeight").toDoubleOrNull() ?: Double.NaN,
                    slopeBaseHeight = input.num("slopeBaseH"),
                    slopeXPercent = input.num("slopeX"),
                    slopeYPercent = input.num("slopeY"),
                    slopeRotationDeg = input.num("slopeRotation"),
                ),
            )
            // Only the output's table is kept, so earthwork results never carry a contour for the
            // 3D view.
            ModuleCalculation(output.table)
        }
        "contour-draw" -> {
            // Point rows use all-or-nothing parsing. The return@mapNotNull inside the map leaves
            // the row lambda, so a row with any blank or non-numeric x, y or h is dropped whole.
            // indexMultiple and smoothFactor default to 5 and 3 when they are not integers, and a
            // blank elevation bound becomes null.
            val output = ContourCalculator.calcContourDraw(
                ContourCalculator.ContourInput(
                    points = input.rows.mapNotNull { row ->
                        val (x, y, h) = listOf("x", "y", "h").map { row.cell(it).toDoubleOrNull() ?: return@mapNotNull null }
                        // The name cell is not checked, so a blank name reaches the calculator as
                        // "".
                        ContourCalculator.PointInput(row.cell("name"), x, y, h)
                    },
                    contourInterval = input.num("contourInterval"),
                    indexMultiple = input.text("indexMultiple").toIntOrNull() ?: 5,
                    minElevation = input.text("minElevation").toDoubleOrNull(),
                    maxElevation = input.text("maxElevation").toDoubleOrNull(),
                    smoothFactor = input.text("smoothFactor").toIntOrNull() ?: 3,
                ),
            )
            // The table goes through whatever calcContourDraw gives. The contour output is
            // attached only when its errorMessage is null, so the 3D view gets nothing to draw
            // after an error.
            ModuleCalculation(output.table, output.takeIf { it.errorMessage == null })
        }
        else -> throw IllegalArgumentException("模块 ${schema.moduleKey} 没有计算")
    }
}

/** Typed reads of the input through the payload helpers; field values and cells come back trimmed, blank as "". */
private class ModuleInput(val schema: ModuleProjectSchema, val state: ModuleProjectInputState) {
    /**
     * Rows are built on first access and then cached for this instance. Each row maps the column
     * key to the value stored under its project key, trimmed. A missing value becomes "".
     */
    val rows: List<Map<String, String>> by lazy {
        // Every row has an entry for each schema row column, so the cell lookups below get ""
        // instead of null for the schema's own columns.
        ProjectPayloadMapper.dataRowsByProjectKey(schema, state, schema.rowColumns.map { it.projectKey })
            .map { row -> schema.rowColumns.associate { it.key to row[it.projectKey].orEmpty().trim() } }
    }

    /**
     * first throws NoSuchElementException when the schema has no field with this key. Every key a
     * branch reads, including the shared curve fields, must therefore exist in that module's
     * schema.
     */
    fun text(key: String): String {
        val field = schema.fields.first { it.key == key }
        // The field's source decides which payload helper supplies the value, and a null from
        // either helper becomes "".
        return when (field.source) {
            ProjectValueSource.Data -> ProjectPayloadMapper.dataValue(schema, state, field.projectKey)
            ProjectValueSource.Parameter -> ProjectPayloadMapper.parameterValue(schema, state, field.projectKey)
        }.orEmpty().trim()
    }

    /**
     * Blank and non-numeric text both read as 0.0, so an empty field cannot be told apart from an
     * entered zero.
     */
    fun num(key: String): Double = text(key).toDoubleOrNull() ?: 0.0

    /**
     * Stations follow the same rule as num: text that does not parse as a station reads as 0.0.
     */
    fun station(key: String): Double = stationValue(text(key)) ?: 0.0

    /** The 加桩 field: stations separated by ASCII or full-width commas; entries that don't parse are dropped. */
    fun addStakes(): List<Double> = text("addStake").split(',', '，').mapNotNull { stationValue(it) }
}

private fun Map<String, String>.cell(key: String): String = this[key].orEmpty()

/** "K1+234.5" → 1234.5; a plain number is metres; null when the text doesn't parse. */
private fun stationValue(raw: String): Double? {
    // Trace: " k1+234.5 " is trimmed and uppercased to "K1+234.5", loses its prefix to become
    // "1+234.5", and then gives 1 × 1000 + 234.5 = 1234.5.
    val text = raw.trim().uppercase().removePrefix("K")
    // Text with no '+' is plain metres, so "120" gives 120.0 and "" gives null.
    if (!text.contains('+')) return text.toDoubleOrNull()
    // The kilometre part is the text before the first '+', so "+5" has an empty part here and
    // gives null.
    val km = text.substringBefore('+').toDoubleOrNull() ?: return null
    // Everything after the first '+' must parse, so "1+2+3" gives null because "2+3" is not a
    // number.
    return text.substringAfter('+').toDoubleOrNull()?.let { km * 1000.0 + it }
}

/**
 * The offsets, stake angle, station and back-sight coordinates and the 加桩 field are read for every
 * curve key before branching, so each curve schema must define all of them. For combo rows, a
 * direction cell containing "左" gives -1, and anything else, blank included, gives 1.
 */
private fun calculateCurve(key: String, input: ModuleInput): ModuleCalculation = with(input) {
    val left = num("leftOffset")
    val right = num("rightOffset")
    val angle = num("stakeAngle")
    val sx = num("stationX")
    val sy = num("stationY")
    val bx = num("backSightX")
    val by = num("backSightY")
    // The form curves take parsed stations; combo, ramp and jd-full take the 加桩 text as it stands.
    val stakes = addStakes()
    // ramp never reads increment or startStake, so its schema may leave them out; every other
    // curve key must define both.
    val increment = if (key == "ramp") "" else text("increment")
    val start = if (key == "ramp") "" else text("startStake")
    when (key) {
        "line-layout" -> CurveCalculator.calcLine(
            CurveCalculator.LineInput(
                station("startStation"), num("startX"), num("startY"), num("endX"), num("endY"), num("spacing"),
                left, right, stakes, angle, increment, start, sx, sy, bx, by,
            ),
        ).let {
            // Each plan-curve branch follows the same pattern: the calculator output goes to
            // curveResult, which turns a non-null errorMessage into the error table and otherwise
            // uses these pairs as the summary.
            curveResult("直线放样成果表", it.points, it.errorMessage, listOf(
                "直线长度" to m(it.lineLength), "方位角" to dms(it.azimuth), "终点桩号" to k(it.endStation),
            ))
        }
        "circle-layout" -> CurveCalculator.calcCircle(
            CurveCalculator.CircleInput(
                num("radius"), num("deflection"), station("jdStation"), num("spacing"), num("jdX"), num("jdY"), num("zyAzimuth"),
                left, right, stakes, angle, increment, start, sx, sy, bx, by,
            ),
        ).let {
            curveResult("圆曲线放样成果表", it.points, it.errorMessage, listOf(
                "半径R" to m(it.radius), "转角α" to dms(it.alpha), "切线长T" to m(it.tangentLength), "曲线长L" to m(it.curveLength),
                "外矢距E" to m(it.externalDistance), "切曲差q" to m(it.tangentDefect),
                "ZY" to k(it.zyStation), "QZ" to k(it.qzStation), "YZ" to k(it.yzStation),
            ))
        }
        "vertical-layout" -> CurveCalculator.calcVertical(
            CurveCalculator.VerticalInput(num("radius"), num("grade1"), num("grade2"), station("bpdStation"), num("bpdElevation"), num("spacing"), left, right),
        ).let {
            // This return leaves calculateCurve itself, because let is inline, so an error skips
            // the profile table below.
            if (it.errorMessage != null) return errorCalculation(it.errorMessage)
            // Vertical points carry x = station and y = design elevation: a profile, not a plan.
            ModuleCalculation(
                TableResult(
                    title = "竖曲线放样成果表",
                    columns = listOf("点名", "桩号", "设计高程(m)"),
                    rows = it.points.map { p -> listOf(p.label(), k(p.station), m(p.coordY)) },
                    summary = listOf(
                        "半径R" to m(it.radius), "坡差ω" to "%.4f".format(it.omega), "切线长T" to m(it.tangentLength),
                        "曲线长L" to m(it.curveLength), "外矢距E" to m(it.externalDistance),
                        "起点桩号" to k(it.bvcStation), "起点高程" to m(it.bvcElevation),
                        "终点桩号" to k(it.evcStation), "终点高程" to m(it.evcElevation),
                        "变坡点桩号" to k(it.bpdStation), "变坡点高程" to m(it.bpdElevation),
                        "曲线类型" to if (it.isConcave) "凹形" else "凸形",
                    ),
                    points = it.points.map { p -> GraphPoint(p.label(), p.station, p.coordY, p.graphType()) },
                ),
            )
        }
        "virtual-focus" -> CurveCalculator.calcVirtualFocus(
            CurveCalculator.VirtualFocusInput(
                station("jdStation"), num("jdX"), num("jdY"), num("jaDeg"), num("jbDeg"), num("baselineAB"), num("radius"),
                num("spiralLength"), num("azimuthDeg"), left, right, stakes, angle, increment, start, num("interval"), sx, sy, bx, by,
            ),
        ).let {
            // The summary joins three lists in order: the curve elements, the five main-point
            // stations, and then the coordinates of point B.
            curveResult("虚焦点平曲线成果表", it.points, it.errorMessage, listOf(
                "转角A" to dms(it.jaRad), "转角B" to dms(it.jbRad), "半径R" to m(it.radius), "缓和曲线长" to m(it.spiralLength),
                "基线AB" to m(it.baselineAB), "切线长TA" to m(it.tangentA), "切线长TB" to m(it.tangentB), "曲线长L" to m(it.curveLength),
                "外矢距E" to m(it.externalDistance), "切曲差q" to m(it.tangentDefect),
            ) + stations(it.zhStation, it.hyStation, it.qzStation, it.yhStation, it.hzStation) + listOf("B点X" to m(it.jdbX), "B点Y" to m(it.jdbY)))
        }
        "three-point" -> CurveCalculator.calcThreePoint(
            CurveCalculator.ThreePointInput(
                station("jdStation"), num("jdX"), num("jdY"), num("jaDeg"), num("jbDeg"), num("jcDeg"), num("baselineAB"), num("baselineBC"),
                num("radius"), num("spiralLength"), num("azimuthDeg"), left, right, stakes, angle, increment, start, num("interval"), sx, sy, bx, by,
            ),
        ).let {
            curveResult("三点圆平曲线成果表", it.points, it.errorMessage, listOf(
                "转角A" to dms(it.jaRad), "转角B" to dms(it.jbRad), "转角C" to dms(it.jcRad), "半径R" to m(it.radius),
                "缓和曲线长" to m(it.spiralLength), "基线AB" to m(it.baselineAB), "基线BC" to m(it.baselineBC), "AC" to m(it.ac),
                "切线长TA" to m(it.tangentA), "切线长TC" to m(it.tangentC), "曲线长L" to m(it.curveLength), "圆曲线长" to m(it.circularLength),
            ) + stations(it.zhStation, it.hyStation, it.qzStation, it.yhStation, it.hzStation) + listOf(
                "B点X" to m(it.jdbX), "B点Y" to m(it.jdbY), "C点X" to m(it.jdcX), "C点Y" to m(it.jdcY),
            ))
        }
        "s-curve" -> CurveCalculator.calcSCurve(
            CurveCalculator.SCurveInput(
                station("jdStation"), num("jdX"), num("jdY"), num("jaDeg"), num("jbDeg"), num("radiusA"), num("spiralLengthA"),
                num("spiralLengthB"), num("radiusB"), num("azimuthDeg"), left, right, stakes, angle, increment, start, num("interval"), sx, sy, bx, by,
            ),
        ).let {
            // The S, egg and compound branches share the twelve leading pairs through
            // pairElements. Only the station and end-point lists added after them differ.
            curveResult("S型曲线放样成果表", it.points, it.errorMessage, pairElements(it.pja, it.pjb, it.radiusA, it.radiusB, it.spiralLengthA, it.spiralLengthB,
                it.tangentA, it.tangentB, it.circularLengthA, it.circularLengthB, it.baselineAB, it.curveLength) + listOf(
                "ZH" to k(it.zhStation), "HY" to k(it.hyStation), "CZ" to k(it.czStation), "HC" to k(it.hcStation), "HZ" to k(it.hzStation),
                "终点X" to m(it.jdbX), "终点Y" to m(it.jdbY),
            ))
        }
        "egg-curve" -> CurveCalculator.calcEggCurve(
            CurveCalculator.EggCurveInput(
                station("jdStation"), num("jdX"), num("jdY"), num("pjaDeg"), num("pjbDeg"), num("spiralLengthA"), num("radiusA"),
                num("compoundSpiralLength"), num("radiusB"), num("spiralLengthB"), num("dp"), num("azimuthDeg"), left, right, stakes, angle,
                increment, start, num("interval"), sx, sy, bx, by,
            ),
        ).let {
            curveResult("卵曲线放样成果表", it.points, it.errorMessage, pairElements(it.pja, it.pjb, it.radiusA, it.radiusB, it.spiralLengthA, it.spiralLengthB,
                it.tangentA, it.tangentB, it.circularLengthA, it.circularLengthB, it.baselineAB, it.curveLength) + listOf(
                "复形缓和曲线长" to m(it.compoundSpiralLength), "ZH" to k(it.zhStation), "HY" to k(it.hyStation), "YH1" to k(it.yh1Station),
                "QZ" to k(it.qzStation), "YH2" to k(it.yh2Station), "HZ" to k(it.hzStation), "HZ点X" to m(it.jdbX), "HZ点Y" to m(it.jdbY),
            ))
        }
        "compound" -> CurveCalculator.calcCompoundCurve(
            CurveCalculator.CompoundCurveInput(
                station("jdStation"), num("jdX"), num("jdY"), num("pjaDeg"), num("pjbDeg"), num("spiralLengthA"), num("radiusA"),
                num("radiusB"), num("spiralLengthB"), num("azimuthDeg"), left, right, stakes, angle, increment, start, num("interval"), sx, sy, bx, by,
            ),
        ).let {
            curveResult("复曲线放样成果表", it.points, it.errorMessage, pairElements(it.pja, it.pjb, it.radiusA, it.radiusB, it.spiralLengthA, it.spiralLengthB,
                it.tangentA, it.tangentB, it.circularLengthA, it.circularLengthB, it.baselineAB, it.curveLength) + listOf(
                "ZH" to k(it.zhStation), "HY" to k(it.hyStation), "YH1" to k(it.yh1Station), "YH2" to k(it.yh2Station), "HZ" to k(it.hzStation),
                "HZ点X" to m(it.jdbX), "HZ点Y" to m(it.jdbY),
            ))
        }
        "comprehensive" -> CurveCalculator.calcComprehensiveCurve(
            CurveCalculator.ComprehensiveCurveInput(
                num("radius"), num("deflection"), station("jdStation"), num("spiralLength"), num("spacing"), num("jdX"), num("jdY"),
                num("zhAzimuth"), left, right, stakes, angle, increment, start, sx, sy, bx, by,
            ),
        ).let {
            // Unlike circle-layout, the deflection goes through CurveCalculator.dhhd before dms.
            curveResult("综合曲线放样成果表", it.points, it.errorMessage, listOf(
                "半径R" to m(it.radius), "转角α" to dms(CurveCalculator.dhhd(it.deflectionDMS)), "缓和曲线长" to m(it.spiralLength),
                "切线长T" to m(it.tangentLength), "曲线长L" to m(it.curveLength), "外矢距E" to m(it.externalDistance),
                "切曲差D" to m(it.tangentCurveDifference),
            ) + stations(it.zhStation, it.hyStation, it.qzStation, it.yhStation, it.hzStation))
        }
        "combo" -> CurveCalculator.calcCombo(
            CurveCalculator.ComboInput(
                elements = rows.map { row ->
                    CurveCalculator.ComboElementInput(
                        stationValue(row.cell("station")) ?: 0.0, row.cell("radius").toDoubleOrNull() ?: 0.0,
                        if (row.cell("direction").contains("左")) -1 else 1, row.cell("number"),
                    )
                },
                startX = num("startX"), startY = num("startY"), startAzimuthDeg = num("startAzimuth"), interval = num("interval"),
                leftOffset = left, rightOffset = right, addStake = text("addStake"), stakeAngle = angle, incrementMode = increment,
                startStakeMode = start, chainBreak = text("chainBreak"), stationX = sx, stationY = sy, backSightX = bx, backSightY = by,
            ),
        ).let { curveResult("组合线型放样成果表", it.points, it.errorMessage, it.summary) }
        "ramp" -> CurveCalculator.calcRamp(
            rows.map { row ->
                CurveCalculator.RampRowInput(
                    row.cell("rampName"), row.cell("segId"), row.cell("endStation"), row.cell("startX"), row.cell("startY"),
                    row.cell("azimuth"), row.cell("radius"), row.cell("direction"),
                )
            },
            left, right, num("interval"), text("addStake"), angle, sx, sy, bx, by,
        ).let { curveResult("匝道放样成果表", it.points, it.errorMessage, it.summary) }
        "jd-full" -> CurveCalculator.calcJDFullLayout(
            CurveCalculator.JDFullInput(
                jdRows = rows.map { row ->
                    CurveCalculator.JDFullRowInput(
                        row.cell("jdName"), row.cell("station"), row.cell("jdX").toDoubleOrNull() ?: 0.0, row.cell("jdY").toDoubleOrNull() ?: 0.0,
                        row.cell("radius").toDoubleOrNull() ?: 0.0, row.cell("ls1").toDoubleOrNull() ?: 0.0,
                        row.cell("ls2").toDoubleOrNull() ?: 0.0, row.cell("turnDirection"),
                    )
                },
                startAzimuthDeg = num("startAzimuth"), endAzimuthDeg = num("endAzimuth"), interval = num("interval"),
                leftOffset = left, rightOffset = right, addStake = text("addStake"), stakeAngle = angle, incrementMode = increment,
                startStakeMode = start, stationX = sx, stationY = sy, backSightX = bx, backSightY = by,
            ),
        ).let {
            // jd-full is the only branch with sections. The main points are formatted with k and
            // m, but the curve element cells are shown exactly as the calculator returns them.
            curveResult("交点法全线测设成果表", it.points, it.errorMessage, it.summary, listOf(
                TableSection("主点", listOf("点名", "桩号", "X(m)", "Y(m)"), it.mainPoints.map { p -> listOf(p.name, k(p.station), m(p.coordX), m(p.coordY)) }),
                TableSection(
                    "曲线要素", listOf("交点", "桩号", "半径", "转向", "T1", "T2", "曲线长", "外矢距", "圆曲线长"),
                    it.curveElements.map { e -> listOf(e.jdName, e.station, e.radius, e.turn, e.t1, e.t2, e.curveLen, e.extDist, e.lyLen) },
                ),
            ))
        }
        else -> throw IllegalArgumentException("模块 $key 不是曲线模块")
    }
}

/** Main-point codes; a centre stake whose name holds one of them is drawn as "main". */
private val mainPointCodes = setOf("QD", "ZD", "ZH", "HY", "QZ", "YH", "HZ", "ZY", "YZ", "YH1", "YH2", "CZ", "HC", "GQ")

/**
 * A blank name falls back to a label chosen by point type. The when covers all three PointType
 * values, so it needs no else branch.
 */
private fun LinePoint.label(): String = name.ifBlank {
    when (type) {
        PointType.LeftEdge -> "左边桩"
        PointType.RightEdge -> "右边桩"
        PointType.Center -> "中桩"
    }
}

/**
 * The name is split on spaces and hyphens, and only whole parts are compared. "ZH K1+200" and
 * "JD1-HY" are drawn as "main", but "ZHA" is not. Edge points always get their enum name, such as
 * "LeftEdge".
 */
private fun LinePoint.graphType(): String =
    if (type == PointType.Center && name.split(' ', '-').any { it in mainPointCodes }) "main" else type.name

/**
 * A stake table (a row per point: name, station, X, Y, azimuth, lay angle and distance from the
 * occupied station) with the curve elements as summary and the stakes as plan points (x = X north,
 * y = Y east).
 */
private fun curveResult(
    title: String,
    points: List<LinePoint>,
    error: String?,
    summary: List<Pair<String, String>>,
    sections: List<TableSection> = emptyList(),
): ModuleCalculation {
    // On error the points and summary are discarded, and the table holds only the message.
    if (error != null) return errorCalculation(error)
    return ModuleCalculation(
        TableResult(
            title = title,
            columns = listOf("点名", "桩号", "X(m)", "Y(m)", "方位角", "放样角", "放样距离(m)"),
            rows = points.map { p ->
                listOf(p.label(), k(p.station), m(p.coordX), m(p.coordY), dms(p.azimuth), dms(p.layAngle), m(p.layDistance))
            },
            summary = summary,
            points = points.map { p -> GraphPoint(p.label(), p.coordX, p.coordY, p.graphType(), group = p.rampName) },
            sections = sections,
        ),
    )
}

/**
 * This one-column, one-row table is exactly the shape ModuleCalculation.errorMessage reads back.
 */
private fun errorCalculation(message: String) =
    ModuleCalculation(TableResult(CalculationErrorTitle, listOf("错误"), listOf(listOf(message))))

/**
 * The pairs always come in the order ZH, HY, QZ, YH, HZ, whatever the curve computed.
 */
private fun stations(zh: Double, hy: Double, qz: Double, yh: Double, hz: Double) =
    listOf("ZH" to k(zh), "HY" to k(hy), "QZ" to k(qz), "YH" to k(yh), "HZ" to k(hz))

/** The elements shared by the two-arc curves (S, egg, compound). */
private fun pairElements(
    pja: Double, pjb: Double, radiusA: Double, radiusB: Double, spiralA: Double, spiralB: Double,
    tangentA: Double, tangentB: Double, circularA: Double, circularB: Double, baseline: Double, length: Double,
) = listOf(
    "前转角" to dms(pja), "后转角" to dms(pjb), "前半径" to m(radiusA), "后半径" to m(radiusB),
    "前缓和曲线长" to m(spiralA), "后缓和曲线长" to m(spiralB), "前切线长" to m(tangentA), "后切线长" to m(tangentB),
    "前圆曲线长" to m(circularA), "后圆曲线长" to m(circularB), "切线总长" to m(baseline), "曲线总长" to m(length),
)

/**
 * String.format uses the default locale, so the decimal separator follows the device settings;
 * 1.23456 shows as "1.235" where the separator is a point.
 */
private fun m(value: Double) = "%.3f".format(value)

/**
 * Station text comes entirely from CurveCalculator.formatStation, so the display form is set there
 * and not here.
 */
private fun k(station: Double) = CurveCalculator.formatStation(station)

/**
 * Angles are taken in radians and formatted by CurveCalculator.radToDms, so callers must pass
 * radians rather than degrees.
 */
private fun dms(rad: Double) = CurveCalculator.radToDms(rad)
