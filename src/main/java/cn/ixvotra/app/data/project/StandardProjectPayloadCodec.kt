package cn.ixvotra.app.data.project

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/**
 * Reads and writes the standard project file, one JSON object:
 *
 * ```
 * {
 *   "schemaVersion": 2,
 *   "savedAt": "2025-01-01T08:00:00Z",
 *   "mainModule": "curve",
 *   "subModule": "jd-full",
 *   "data": [{"col0": "JD1", "col1": "K0+100", "col2": 3000.5}],
 *   "parameters": {"param_0": "20", "interval": "10"},
 *   "design_points": [{"x": 1, "y": 2, "h": 3}]
 * }
 * ```
 *
 * - `schemaVersion` may be left out (2); `savedAt` is ISO-8601 or may be left out ("").
 * - `data` rows are objects keyed col0..N (or a form schema's slot keys); `parameters` is keyed
 *   param_N or by name. Numbers and booleans are read as text, null as "".
 * - Every other top-level key (such as `design_points`) is kept in
 *   [StandardProjectPayload.extraFields] as plain values, arrays as List and objects as Map.
 * - Module keys are kept as written, legacy ones such as "jd-full-layout" included.
 * - A text is a standard payload only when it is a JSON object naming `mainModule` or
 *   `subModule`; anything else parses to null.
 */
object StandardProjectPayloadCodec {
    private val knownKeys = setOf("schemaVersion", "savedAt", "mainModule", "subModule", "data", "parameters")

    fun parse(json: String): StandardProjectPayload? {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        if (!root.has("mainModule") && !root.has("subModule")) return null
        val rows = root.optJSONArray("data")
        return StandardProjectPayload(
            version = root.optInt("schemaVersion", 2),
            savedAt = root.text("savedAt"),
            mainModule = root.text("mainModule"),
            subModule = root.text("subModule"),
            data = List(rows?.length() ?: 0) { index -> rows?.optJSONObject(index)?.textMap().orEmpty() },
            parameters = root.optJSONObject("parameters")?.textMap().orEmpty(),
            extraFields = root.keys().asSequence()
                .filter { it !in knownKeys && !root.isNull(it) }
                .associateWith { plainValue(root.get(it)) }
        )
    }

    fun summary(json: String): ProjectPayloadSummary? = parse(json)?.let { payload ->
        ProjectPayloadSummary(
            mainModule = payload.mainModule,
            subModule = payload.subModule,
            rowCount = payload.data.size,
            parameterCount = payload.parameters.size,
            savedAt = payload.savedAt
        )
    }

    fun build(
        mainModule: String,
        subModule: String,
        data: List<Map<String, String>>,
        parameters: Map<String, String>,
        savedAt: String = Instant.now().toString()
    ): String = JSONObject()
        .put("schemaVersion", 2)
        .put("savedAt", savedAt)
        .put("mainModule", mainModule)
        .put("subModule", subModule)
        .put("data", JSONArray(data.map { JSONObject(it) }))
        .put("parameters", JSONObject(parameters))
        .toString(2)

    private fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)

    private fun JSONObject.textMap(): Map<String, String> =
        keys().asSequence().associateWith { text(it) }

    private fun plainValue(value: Any): Any = when (value) {
        is JSONArray -> List(value.length()) { index -> value.opt(index)?.takeIf { it != JSONObject.NULL }?.let(::plainValue) }
        is JSONObject -> value.keys().asSequence().associateWith { key -> value.opt(key)?.takeIf { it != JSONObject.NULL }?.let(::plainValue) }
        else -> value
    }
}
