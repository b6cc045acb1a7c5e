/*
 * Shows the module-results section title with the match count appended in parentheses; for
 * example, three matches gives (3).
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.SubModule

@Composable
fun LazyItemScope.ModuleResultsHeader(moduleMatches: List<Pair<ModuleGroup, SubModule>>) {
    SectionTitle("模块结果 (${moduleMatches.size})")
}
