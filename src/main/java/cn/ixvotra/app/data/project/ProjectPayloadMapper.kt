/*
 * Converts a module's input state (single fields plus optional table rows) into a stored project
 * payload and back again. restore fills the state only when the payload's main and sub module
 * match the schema, and legacy aliases also count as a match. It takes Data fields from the first
 * data row and Parameter fields through a chain of fallbacks. buildPayload and buildJson write
 * state out keyed by projectKey, while the value helpers read single values or rows from an
 * existing state. The object holds no mutable state, only fixed alias and key tables.
 */
package cn.ixvotra.app.data.project

import java.time.Instant

object ProjectPayloadMapper {
    /**
     * A payload whose mainModule is in this set passes matches whatever the schema's own
     * mainModule is.
     */
    private val legacyMainModules = setOf("curve", "base", "adjust", "earthwork", "topomap")
    /**
     * Older subModule keys are mapped to current ones before comparing with schema.subModule, so
     * both map-sheet variants resolve to "map-sheet".
     */
    private val legacySubModuleAliases = mapOf(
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

    fun restore(schema: ModuleProjectSchema, payload: StandardProjectPayload?): ModuleProjectInputState {
        // A null payload, or one saved for another module, yields plain defaults, so no value from
        // a mismatched payload reaches the fields.
        if (payload == null || !matches(payload, schema)) return defaults(schema)
        // With no data rows, firstRow is an empty map and every Data field falls back to its
        // default.
        val firstRow = payload.data.firstOrNull().orEmpty()
        val fields = schema.fields.associate { field ->
            val value = when (field.source) {
                ProjectValueSource.Data -> firstRow[field.projectKey]
                ProjectValueSource.Parameter -> parameterValue(schema.moduleKey, field.key, field.projectKey, payload)
            }
            // Blank counts as missing here, so a stored "  " becomes field.defaultValue.
            field.key to (value?.takeIf { it.isNotBlank() } ?: field.defaultValue)
        }
        val rows = if (schema.rowColumns.isEmpty()) {
            emptyList()
        } else {
            // Every payload row becomes one state row, so the row count is kept as saved.
            payload.data.map { item ->
                schema.rowColumns.flatMap { column ->
                    val value = item[column.projectKey]?.takeIf { it.isNotBlank() } ?: column.defaultValue
                    // Each value is stored under both column.key and column.projectKey, so later
                    // lookups by either name succeed; readers check key first, then projectKey.
                    listOf(column.key to value, column.projectKey to value)
                }.toMap()
            }
        }
        return ModuleProjectInputState(fields = fields, rows = rows)
    }

    fun defaults(schema: ModuleProjectSchema): ModuleProjectInputState = ModuleProjectInputState(
        fields = schema.fields.associate { it.key to it.defaultValue },
        rows = emptyList()
    )

    fun buildPayload(
        schema: ModuleProjectSchema,
        state: ModuleProjectInputState,
        savedAt: String = Instant.now().toString()
    ): StandardProjectPayload {
        val data = buildRows(schema, state)
        val parameters = buildParameters(schema, state)
        // The version is always written as 2; savedAt defaults to the current instant in ISO-8601
        // form.
        return StandardProjectPayload(
            version = 2,
            savedAt = savedAt,
            mainModule = schema.mainModule,
            subModule = schema.subModule,
            data = data,
            parameters = parameters
        )
    }

    fun buildJson(
        schema: ModuleProjectSchema,
        state: ModuleProjectInputState,
        savedAt: String = Instant.now().toString()
    ): String {
        val payload = buildPayload(schema, state, savedAt)
        // The codec receives the payload's parts but not its version.
        return StandardProjectPayloadCodec.build(
            mainModule = payload.mainModule,
            subModule = payload.subModule,
            data = payload.data,
            parameters = payload.parameters,
            savedAt = payload.savedAt
        )
    }

    fun dataValue(
        schema: ModuleProjectSchema,
        state: ModuleProjectInputState?,
        projectKey: String,
        rowIndex: Int = 0
    ): String? {
        return if (state == null) {
            null
        } else {
            // Row columns are searched first; only if projectKey names no column is it looked up
            // among Data fields.
            val column = schema.rowColumns.firstOrNull { it.projectKey == projectKey }
            if (column != null) {
                // An out-of-range rowIndex or a blank cell gives null.
                state.rows.getOrNull(rowIndex)?.let { row -> row[column.key] ?: row[column.projectKey] }?.takeIf { it.isNotBlank() }
            } else {
                // Plain data fields only exist in the first row
                rowIndex.takeIf { it == 0 }?.let {
                    // For rowIndex 1 on a plain Data field the result is null, because such fields
                    // are written only into the single first row.
                    schema.fields.firstOrNull {
                        it.source == ProjectValueSource.Data && it.projectKey == projectKey
                    }?.let { field ->
                        state.fields[field.key]
                            ?: field.defaultValue
                    }
                }?.takeIf { it.isNotBlank() }
            }
        }
    }

    fun parameterValue(
        schema: ModuleProjectSchema,
        state: ModuleProjectInputState?,
        projectKey: String
    ): String? {
        return if (state == null) {
            null
        } else {
            // Only Parameter fields are searched; a field missing from state falls back to its
            // default, and a blank result becomes null.
            schema.fields.firstOrNull {
                it.source == ProjectValueSource.Parameter && it.projectKey == projectKey
            }?.let { field ->
                state.fields[field.key]
                    ?: field.defaultValue
            }?.takeIf { it.isNotBlank() }
        }
    }

    fun dataRowsByProjectKey(
        schema: ModuleProjectSchema,
        state: ModuleProjectInputState?,
        projectKeys: List<String>
    ): List<Map<String, String>> {
        return if (state == null || state.rows.isEmpty()) {
            emptyList()
        } else {
            // Each output row has exactly the requested projectKeys; a key with no matching
            // column, or a missing cell, maps to "".
            state.rows.map { row ->
                projectKeys.associateWith { projectKey ->
                    schema.rowColumns.firstOrNull { it.projectKey == projectKey }
                        ?.let { column ->
                            row[column.key] ?: row[column.projectKey]
                        }
                        .orEmpty()
                }
            }
        }
    }

    /**
     * Clears savedAt, drops blank values and sorts keys, so two payloads with the same content
     * normalize to equal values.
     */
    fun normalize(payload: StandardProjectPayload): StandardProjectPayload = payload.copy(
        savedAt = "",
        data = payload.data.map { row -> row.filterValues { it.isNotBlank() }.toSortedMap() },
        parameters = payload.parameters.filterValues { it.isNotBlank() }.toSortedMap()
    )

    private fun buildRows(
        schema: ModuleProjectSchema,
        state: ModuleProjectInputState
    ): List<Map<String, String>> {
        // When the schema has row columns, Data fields are not written at all, and zero state rows
        // give empty data.
        return if (schema.rowColumns.isNotEmpty()) {
            state.rows.map { row ->
                schema.rowColumns.associate { column ->
                    column.projectKey to (row[column.key] ?: row[column.projectKey] ?: column.defaultValue)
                }
            }
        } else {
            val rowFields = schema.fields.filter { it.source == ProjectValueSource.Data }
            if (rowFields.isEmpty()) {
                emptyList()
            } else {
                // Data fields without row columns always form exactly one row, which restore reads
                // back as firstRow.
                listOf(rowFields.associate { field -> field.projectKey to (state.fields[field.key] ?: field.defaultValue) })
            }
        }
    }

    private fun buildParameters(
        schema: ModuleProjectSchema,
        state: ModuleProjectInputState
    ): Map<String, String> {
        return schema.fields
            .filter { it.source == ProjectValueSource.Parameter }
            .associate { field -> field.projectKey to (state.fields[field.key] ?: field.defaultValue) }
    }

    private fun matches(payload: StandardProjectPayload, schema: ModuleProjectSchema): Boolean {
        // A blank subModule or mainModule matches any schema; for example subModule "egg-layout"
        // matches a schema whose subModule is "egg-curve".
        return (payload.subModule.isBlank() || normalizeSubModuleKey(payload.subModule) == schema.subModule) &&
            (payload.mainModule.isBlank() || payload.mainModule == schema.mainModule || payload.mainModule in legacyMainModules)
    }

    private fun normalizeSubModuleKey(key: String): String = legacySubModuleAliases[key] ?: key

    private fun parameterValue(
        moduleKey: String,
        fieldKey: String,
        projectKey: String,
        payload: StandardProjectPayload
    ): String? {
        // Precedence runs jd-full-layout positional keys, then design_points from extraFields,
        // then the field's own projectKey, then module-specific legacy keys; the first non-null
        // wins.
        return iosJdFullLayoutParameterValue(fieldKey, payload)
            ?: extraFieldParameterValue(fieldKey, payload)
            ?: payload.parameters[projectKey]
            ?: legacyParameterValue(moduleKey, fieldKey, payload.parameters)
    }

    // Payloads saved under "jd-full-layout" store their parameters as positional keys
    private fun iosJdFullLayoutParameterValue(
        fieldKey: String,
        payload: StandardProjectPayload
    ): String? {
        // This compares the raw subModule, not the alias-normalized one.
        if (payload.subModule != "jd-full-layout") return null
        val key = when (fieldKey) {
            "startAzimuth" -> "param_4"
            "rightOffset" -> "param_3"
            "endAzimuth" -> "param_5"
            "interval" -> "param_0"
            "leftOffset" -> "param_2"
            "addStake" -> "param_1"
            "startStake" -> "param_7"
            "increment" -> "param_6"
            else -> null
        } ?: return null
        // A missing positional key yields null, so the chain moves on to the next source.
        return payload.parameters[key]
    }

    private fun extraFieldParameterValue(
        fieldKey: String,
        payload: StandardProjectPayload
    ): String? {
        // Only designPoints has an extra-field source; every other key returns null.
        return when (fieldKey) {
            "designPoints" -> designPointsText(payload.extraFields["design_points"])
            else -> null
        }
    }

    // Joins complete x/y/h points as "x,y,h" separated by ";"
    private fun designPointsText(value: Any?): String? {
        // Any value that is not a list, including null, gives null.
        val points = value as? List<*> ?: return null
        return points.mapNotNull { item ->
            val point = item as? Map<*, *> ?: return@mapNotNull null
            val x = point["x"]?.toString().orEmpty()
            val y = point["y"]?.toString().orEmpty()
            val h = point["h"]?.toString().orEmpty()
            // A point {x:1, y:2, h:3} becomes "1,2,3"; points lacking any coordinate are skipped,
            // and if none remain the empty join turns into null.
            if (x.isBlank() || y.isBlank() || h.isBlank()) null else "$x,$y,$h"
        }.joinToString(";").takeIf { it.isNotBlank() }
    }

    // Parameter keys used by older payloads of each module
    private fun legacyParameterValue(
        moduleKey: String,
        fieldKey: String,
        parameters: Map<String, String>
    ): String? {
        // This table is keyed by the schema's moduleKey, not by the payload's module, and is used
        // only after the projectKey lookup found nothing.
        val key = when (moduleKey) {
            "jd-full" -> when (fieldKey) {
                "startAzimuth" -> "startAzimuth"
                "rightOffset" -> "rightOffset"
                "endAzimuth" -> "endAzimuth"
                "interval" -> "interval"
                "leftOffset" -> "leftOffset"
                else -> null
            }
            "dtm-earthwork" -> when (fieldKey) {
                "slopeX" -> "param_6"
                "slopeY" -> "param_7"
                "designType" -> "param_0"
                "designHeight" -> "param_1"
                "slopeStartX" -> "param_3"
                "slopeStartY" -> "param_4"
                "slopeBaseH" -> "param_5"
                else -> null
            }
            "grid-earthwork" -> when (fieldKey) {
                "gridSize" -> "param_0"
                "originX" -> "param_1"
                "originY" -> "param_2"
                "rotation" -> "param_3"
                "designHeight" -> "param_4"
                else -> null
            }
            "combo" -> when (fieldKey) {
                "startX" -> "startX"
                "startY" -> "startY"
                "startAzimuth" -> "startAzimuth"
                "rightOffset" -> "rightOffset"
                "interval" -> "interval"
                "leftOffset" -> "leftOffset"
                else -> null
            }
            else -> null
        } ?: return null
        // A mapped key that is absent from parameters still gives null, leaving restore to use the
        // field default.
        return parameters[key]
    }
}
