/*
 * Checks the inputs of a curve, earthwork, terrain or adjust project and turns every problem found
 * into one message for the user. validate picks a checker from the schema's main module and module
 * key. Each checker gathers error strings into a list through shared helpers that append to the
 * list instead of throwing. Row cells are read by column key, with the column's project key as a
 * fallback. The object keeps no state between calls.
 */
package cn.ixvotra.app.domain.curve

import cn.ixvotra.app.data.project.ModuleInputMode
import cn.ixvotra.app.data.project.ModuleProjectInputState
import cn.ixvotra.app.data.project.ModuleProjectSchema
import cn.ixvotra.app.data.project.ProjectValueSource
import kotlin.math.hypot

object CurveInputValidator {
    /**
     * Returned only when the chosen checker reports no errors.
     */
    private const val successMessage = "✅ 数据全部通过，逻辑正确"

    fun validate(schema: ModuleProjectSchema, state: ModuleProjectInputState): String {
        // The curve branch is tested first. The section-earthwork key is matched before the
        // earthwork, terrain and adjust branch, so that module gets its own checker whatever its
        // main module is. Any other module gives an empty list and therefore the success message.
        val errors = when {
            schema.mainModule == "curve" -> when (schema.moduleKey) {
                "jd-full" -> validateJdFull(schema, state)
                "ramp" -> validateRamp(schema, state)
                "combo" -> validateCombo(schema, state)
                else -> validateFormCurve(schema, state)
            }
            schema.moduleKey == "section-earthwork" -> validateSectionEarthwork(state)
            schema.mainModule == "earthwork" || schema.mainModule == "terrain" || schema.mainModule == "adjust" -> validateTableModule(schema, state)
            else -> emptyList()
        }
        // With errors, the message is a header holding the count, then one error per line, then a
        // fixed hint; two errors give a header with 2 and two lines below it.
        return if (errors.isEmpty()) {
            successMessage
        } else {
            "❌ 发现 ${errors.size} 项问题：\n" + errors.joinToString(separator = "\n") + "\n\n💡 建议：补全空值并清除字母/符号"
        }
    }

    private fun validateFormCurve(schema: ModuleProjectSchema, state: ModuleProjectInputState): List<String> {
        val errors = mutableListOf<String>()
        // Only fields whose source is Data are required, and a label containing 桩号 is checked as a
        // station instead of a plain number.
        schema.fields
            .filter { it.source == ProjectValueSource.Data }
            .forEach { field -> requireInputValue(state.fields[field.key].orEmpty(), field.label, errors) }
        // The coincidence check runs only when all four coordinates parse; start (5,5) and end
        // (5,5) give distance 0, which is at most 1e-9, so an error is added.
        if (schema.moduleKey == "line-layout") {
            val startX = state.fields["startX"].asDouble()
            val startY = state.fields["startY"].asDouble()
            val endX = state.fields["endX"].asDouble()
            val endY = state.fields["endY"].asDouble()
            if (startX != null && startY != null && endX != null && endY != null && hypot(endX - startX, endY - startY) <= 1.0e-9) {
                errors += "起点和终点不能重合"
            }
        }
        // Positivity applies to these keys and to any field labelled with 半径. Blank or non-numeric
        // values give null from asDouble and are skipped here, so such a field is reported at most
        // once.
        val positiveKeys = setOf("spacing", "interval", "dp")
        schema.fields
            .filter { it.key in positiveKeys || it.label.contains("半径") }
            .forEach { field ->
                state.fields[field.key].asDouble()?.let { if (it <= 0.0) errors += "【${field.label}】需>0" }
            }
        return errors
    }

    private fun validateCombo(schema: ModuleProjectSchema, state: ModuleProjectInputState): List<String> {
        val errors = mutableListOf<String>()
        if (state.rows.isEmpty()) errors += "无曲线元素"
        // Elements are numbered from 1 in messages. The number column must be non-blank, the
        // station is required and the radius is optional.
        state.rows.forEachIndexed { index, row ->
            val number = index + 1
            if (row.value(schema, "number").isBlank()) errors += "元素${number}类型未选"
            requireStation(row.value(schema, "station"), "元素${number}桩号", errors)
            validateOptionalNumber(row.value(schema, "radius"), "元素${number}半径", errors)
        }
        requireNumber(state.fields["interval"].orEmpty(), "间距", errors, positive = true)
        return errors
    }

    private fun validateRamp(schema: ModuleProjectSchema, state: ModuleProjectInputState): List<String> {
        val errors = mutableListOf<String>()
        if (state.rows.isEmpty()) errors += "无匝道数据"
        state.rows.forEachIndexed { index, row ->
            val rampNo = index + 1
            val rampName = row.value(schema, "rampName").ifBlank { "第${rampNo}条" }
            // The first row and every named row start a new ramp and need a start point
            val isPrimary = index == 0 || row.value(schema, "rampName").isNotBlank()
            // Every segment needs an end station, whether or not it starts a new ramp.
            requireStation(row.value(schema, "endStation"), "匝道「$rampName」段${rampNo}终点桩号", errors)
            if (isPrimary) {
                requireNumber(row.value(schema, "startX"), "匝道「$rampName」段${rampNo}起点X", errors)
                requireNumber(row.value(schema, "startY"), "匝道「$rampName」段${rampNo}起点Y", errors)
                requireNumber(row.value(schema, "azimuth"), "匝道「$rampName」段${rampNo}方位角", errors)
            } else {
                validateOptionalNumber(row.value(schema, "startX"), "匝道「$rampName」段${rampNo}起点X", errors)
                validateOptionalNumber(row.value(schema, "startY"), "匝道「$rampName」段${rampNo}起点Y", errors)
                validateOptionalNumber(row.value(schema, "azimuth"), "匝道「$rampName」段${rampNo}方位角", errors)
            }
            validateOptionalNumber(row.value(schema, "radius"), "匝道「$rampName」段${rampNo}半径", errors)
        }
        requireNumber(state.fields["interval"].orEmpty(), "点间距", errors, positive = true)
        return errors
    }

    private fun validateJdFull(schema: ModuleProjectSchema, state: ModuleProjectInputState): List<String> {
        val errors = mutableListOf<String>()
        if (state.rows.isEmpty()) errors += "无交点数据"
        state.rows.forEachIndexed { index, row ->
            val name = row.value(schema, "jdName").ifBlank { "JD${index + 1}" }
            requireNumber(row.value(schema, "jdX"), "$name 坐标X(m)", errors)
            requireNumber(row.value(schema, "jdY"), "$name 坐标Y(m)", errors)
            // The last intersection point may leave its radius blank, while every earlier point
            // must give one.
            if (index == state.rows.lastIndex) {
                validateOptionalNumber(row.value(schema, "radius"), "$name 半径(m)", errors)
            } else {
                requireNumber(row.value(schema, "radius"), "$name 半径(m)", errors)
            }
            // Transition lengths are checked only when filled in, so blank ls1 or ls2 adds no
            // error.
            row.value(schema, "ls1").takeIf { it.isNotBlank() }?.let {
                requireNumber(it, "$name 前缓和(m)", errors)
            }
            row.value(schema, "ls2").takeIf { it.isNotBlank() }?.let {
                requireNumber(it, "$name 后缓和(m)", errors)
            }
        }
        requireNumber(state.fields["startAzimuth"].orEmpty(), "起始方位角(°)", errors)
        requireNumber(state.fields["interval"].orEmpty(), "点间距", errors, positive = true)
        return errors
    }

    private fun validateSectionEarthwork(state: ModuleProjectInputState): List<String> {
        val errors = mutableListOf<String>()
        // A row counts as a section when any of col1 to col5 is non-blank, so fully empty rows are
        // ignored.
        val validSections = state.rows.filter { row -> listOf("col1", "col2", "col3", "col4", "col5").any { row[it].orEmpty().isNotBlank() } }
        // Returning early means per-cell errors appear only once at least two sections exist; one
        // section yields just this single message.
        if (validSections.size < 2) {
            errors += "至少需要2个有效断面"
            return errors
        }
        validSections.forEachIndexed { index, row ->
            val sectionName = row["col1"].orEmpty().ifBlank { "第${index + 1}个断面" }
            requireStation(row["col1"].orEmpty(), "$sectionName 桩号", errors)
            requireNumber(row["col2"].orEmpty(), "$sectionName 左偏距(m)", errors)
            requireNumber(row["col3"].orEmpty(), "$sectionName 左高程(m)", errors)
            requireNumber(row["col4"].orEmpty(), "$sectionName 右偏距(m)", errors)
            requireNumber(row["col5"].orEmpty(), "$sectionName 右高程(m)", errors)
        }
        validateOptionalNumber(state.fields["designElevation"].orEmpty(), "设计高程(m)", errors)
        validateOptionalNumber(state.fields["verticalGrade"].orEmpty(), "纵坡(%)", errors)
        validateOptionalNumber(state.fields["verticalRadius"].orEmpty(), "竖曲线半径(m)", errors)
        // Only width and the two coefficients must be above zero; the other optional values may be
        // zero or negative.
        validateOptionalNumber(state.fields["platformWidth"].orEmpty(), "路基宽度(m)", errors, positive = true)
        validateOptionalNumber(state.fields["ditchWidth"].orEmpty(), "边沟宽(m)", errors)
        validateOptionalNumber(state.fields["ditchDepth"].orEmpty(), "边沟深(m)", errors)
        validateOptionalNumber(state.fields["soilSwelling"].orEmpty(), "松散系数", errors, positive = true)
        validateOptionalNumber(state.fields["compaction"].orEmpty(), "压实系数", errors, positive = true)
        return errors
    }

    private fun validateTableModule(schema: ModuleProjectSchema, state: ModuleProjectInputState): List<String> {
        // Only Table and TextTable input modes are checked, and any other mode always passes.
        if (schema.inputMode != ModuleInputMode.Table && schema.inputMode != ModuleInputMode.TextTable) return emptyList()
        // A row is filled when some column has a non-blank cell under its key or, failing that,
        // under its project key.
        val filledRows = state.rows.filter { row -> schema.rowColumns.any { column -> row[column.key].orEmpty().ifBlank { row[column.projectKey].orEmpty() }.isNotBlank() } }
        // For example, grid-earthwork with two filled rows fails and asks for 3 rows, while an
        // unlisted key needs 1.
        val requiredRows = when (schema.moduleKey) {
            "contour-earthwork" -> 2
            "grid-earthwork", "dtm-earthwork", "contour-draw" -> 3
            else -> 1
        }
        return if (filledRows.size < requiredRows) {
            listOf(if (requiredRows == 1) "至少需要1行有效数据" else "至少需要${requiredRows}行有效数据")
        } else emptyList()
    }

    private fun requireNumber(raw: String, label: String, errors: MutableList<String>, positive: Boolean = false) {
        val value = raw.trim()
        // The checks run in order blank, non-numeric, then non-positive, so one field adds at most
        // one error.
        when {
            value.isBlank() -> errors += "【$label】未填"
            value.asDouble() == null -> errors += "【$label】非数字"
            positive && value.asDouble()!! <= 0.0 -> errors += "【$label】需>0"
        }
    }

    private fun requireInputValue(raw: String, label: String, errors: MutableList<String>) {
        if (label.contains("桩号")) requireStation(raw, label, errors) else requireNumber(raw, label, errors)
    }

    private fun validateOptionalNumber(raw: String, label: String, errors: MutableList<String>, positive: Boolean = false) {
        val value = raw.trim()
        if (value.isBlank()) return
        when {
            value.asDouble() == null -> errors += "【$label】非数字"
            positive && value.asDouble()!! <= 0.0 -> errors += "【$label】需>0"
        }
    }

    /**
     * A station passes when, after uppercasing, removing one leading K and deleting every plus
     * sign, it parses as a number; k1+234.5 becomes 1234.5 and passes.
     */
    private fun requireStation(raw: String, label: String, errors: MutableList<String>) {
        val value = raw.trim()
        when {
            value.isBlank() -> errors += "【$label】未填"
            value.uppercase().removePrefix("K").replace("+", "").toDoubleOrNull() == null -> errors += "【$label】非桩号"
        }
    }

    // Reads a row cell by column key, falling back to the column's project key when blank
    private fun Map<String, String>.value(schema: ModuleProjectSchema, key: String): String {
        // When no column has this key, only the key itself is read and a blank cell yields an
        // empty string.
        val column = schema.rowColumns.firstOrNull { it.key == key }
        return this[key].orEmpty().ifBlank { column?.let { this[it.projectKey].orEmpty() }.orEmpty() }
    }

    /**
     * Null input, a blank string and unparseable text all give null, and surrounding whitespace is
     * ignored.
     */
    private fun String?.asDouble(): Double? = this?.trim()?.toDoubleOrNull()
}
