/*
 * Names where a project field's value is taken from: data or parameters.
 */
package cn.ixvotra.app.data.project

enum class ProjectValueSource {
    Data,
    Parameter,
}
