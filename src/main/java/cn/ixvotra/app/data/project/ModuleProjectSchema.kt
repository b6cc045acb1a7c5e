/*
 * Describes a module's identity, input mode, fields and row columns, with parameterFields
 * defaulting to the fields whose source is Parameter.
 */
package cn.ixvotra.app.data.project

data class ModuleProjectSchema(
    val moduleKey: String,
    val mainModule: String,
    val subModule: String,
    val inputMode: ModuleInputMode,
    val fields: List<ProjectFieldSpec> = emptyList(),
    val rowColumns: List<ProjectColumnSpec> = emptyList(),
    val parameterFields: List<ProjectFieldSpec> = fields.filter { it.source == ProjectValueSource.Parameter },
    val deferredReason: String? = null,
) {
    // Derived in the constructor, so copy with a new deferredReason recomputes it.
    val isDeferred: Boolean = deferredReason != null
}
