/*
 * Converts TrashMetadata to and from a flat JSON object with three string keys; encode and decode
 * use the same key names, so a round trip keeps every field.
 */
package cn.ixvotra.app.data.files

import org.json.JSONObject

/**
 * The `<name>.trash.json` sidecar: `{"originalFileName":…,"originalCategory":…,"deletedAt":…}`.
 * decode never throws; empty or malformed text gives blank fields.
 */
object TrashMetadataCodec {
    fun encode(metadata: TrashMetadata): String = JSONObject()
        .put("originalFileName", metadata.originalFileName)
        .put("originalCategory", metadata.originalCategory)
        .put("deletedAt", metadata.deletedAt)
        .toString()

    fun decode(text: String): TrashMetadata {
        // Unparseable text falls back to an empty object, so each optString gives ""; a number
        // value is read back as its text.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
        return TrashMetadata(
            originalFileName = root.optString("originalFileName"),
            originalCategory = root.optString("originalCategory"),
            deletedAt = root.optString("deletedAt"),
        )
    }
}
