/*
 * Groups an ordered list of field key strings under one title.
 */
package cn.ixvotra.app.ui.module

data class RowFieldGroup(val title: String, val keys: List<String>)
