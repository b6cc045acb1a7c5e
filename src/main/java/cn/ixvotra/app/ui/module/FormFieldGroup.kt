/*
 * Groups form field keys under a title, keeping their listed order.
 */
package cn.ixvotra.app.ui.module

data class FormFieldGroup(
    val title: String,
    val keys: List<String>
)
