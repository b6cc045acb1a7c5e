/*
 * Builds the home screen as one scrolling list: a search field is always first, followed either by
 * search hits over local files and catalog modules, or by a category grid and a tabbed area of
 * frequent modules, recent modules or recent files. HomeScreen loads files and recent modules
 * once, derives frequent modules and search results from them under remember keys, and hands those
 * lists to the cards and rows in this file. Clicks are not handled here; they leave through the
 * three callbacks as module keys, group keys or a pair of strings for a project. ListRowSurface
 * gives every list row the same shape, border, padding and click handling.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.RecentModuleStore
import cn.ixvotra.app.data.model.SubModule
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESIcons
import cn.ixvotra.app.ui.design.ESModuleIcon
import cn.ixvotra.app.ui.design.ESRadius
import cn.ixvotra.app.ui.design.ESSpacing
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Fallback keys that pad the frequent grid when recent history has fewer than nine distinct
 * entries; each key is resolved through ModuleCatalog.findSubModule, so a key the catalog does not
 * know is dropped rather than shown.
 */
private val defaultFrequentModuleKeys = listOf(
    "point-cloud-process",
    "point-cloud-viewer",
    "dwg-viewer",
    "line-layout",
    "detail-survey",
    "ramp",
    "closed-traverse",
    "gauss-reverse",
)

/**
 * Owns all home state; onModuleClick receives a submodule key, onGroupClick a group key, and
 * onProjectClick two strings for a project file.
 */
@Composable
fun HomeScreen(
    onModuleClick: (String) -> Unit,
    onProjectClick: (String, String) -> Unit,
    onGroupClick: (String) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so one repository instance is reused by every file row for as long as this screen
    // stays in composition.
    val repository = remember { ProjectRepository(context) }
    val query = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf(HomeRecentTab.Frequent) }
    // Read once and capped at ten; with no remember key the list is not reloaded while the screen
    // stays in composition, and search only ever sees these ten files.
    val files = remember { repository.listLocalFiles().take(10) }
    val recent = remember { RecentModuleStore.recent(context, 10) }
    // Recent keys come first, so history outranks the defaults; distinct drops keys that appear in
    // both, take(9) fills three rows of the three-column grid, and mapNotNull removes unknown
    // keys, so the grid can end up with fewer than nine. Example: recent keys ramp and dwg-viewer
    // give ramp, dwg-viewer, then point-cloud-process, point-cloud-viewer, line-layout,
    // detail-survey, closed-traverse and gauss-reverse, which is eight in all because both recent
    // keys repeat in the defaults.
    val frequentModules = remember(recent) {
        (recent.map { it.second.key } + defaultFrequentModuleKeys)
            .distinct()
            .take(9)
            .mapNotNull(ModuleCatalog::findSubModule)
    }
    // Recomputed only when the query text changes; the keyword is trimmed, and a blank keyword
    // returns no results, because contains with an empty string would match every module. Matching
    // is case-insensitive on either name or description.
    val moduleResults = remember(query.value) {
        val keyword = query.value.trim()
        if (keyword.isBlank()) emptyList() else ModuleCatalog.allSubModules.filter { (_, module) ->
            module.name.contains(keyword, ignoreCase = true) || module.description.contains(keyword, ignoreCase = true)
        }
    }
    // Same trimming and blank rule as the module search, matched against file name or category.
    val fileResults = remember(query.value, files) {
        val keyword = query.value.trim()
        if (keyword.isBlank()) emptyList() else files.filter { item ->
            item.fileName.contains(keyword, ignoreCase = true) || item.category.contains(keyword, ignoreCase = true)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(ESColors.background),
        contentPadding = PaddingValues(ESSpacing.page),
        verticalArrangement = Arrangement.spacedBy(ESSpacing.lg),
    ) {
        item { HomeScreenSearchItem(query)(this) }
        // isNotBlank on the untrimmed query agrees with the trimmed blank checks above, so a query
        // made only of spaces shows the browse layout rather than an empty search result.
        if (query.value.isNotBlank()) {
            if (fileResults.isNotEmpty()) {
                item { FileResultsHeader(fileResults)(this) }
                items(fileResults.size) { index ->
                    FileResultItem(fileResults, repository, onProjectClick, index)
                }
            }
            if (moduleResults.isNotEmpty()) {
                item { ModuleResultsHeader(moduleResults) }
                items(moduleResults.size) { index ->
                    ModuleResultItem(moduleResults, onModuleClick, index)
                }
            }
            // Shown only when both lists are empty, so a hit in either list hides the empty card.
            if (fileResults.isEmpty() && moduleResults.isEmpty()) {
                item { EmptySearchContent(query) }
            }
        } else {
            item { ModuleCategoryGridContent(onGroupClick) }
            item { RecentTabsContent(tab) }
            // Only the selected tab's items are emitted below the tabs row; switching tabs
            // replaces those items.
            when (tab.value) {
                HomeRecentTab.Frequent -> item { FrequentModulesContent(frequentModules, onModuleClick) }
                HomeRecentTab.RecentModules -> if (recent.isEmpty()) {
                    item(content = emptyRecentModulesItem)
                } else {
                    // The row count is capped at six although ten entries were loaded; each index
                    // stays below six and is looked up in the full recent list.
                    items(recent.take(6).size) { index -> RecentModuleItem(recent, onModuleClick)(this, index) }
                }
                HomeRecentTab.RecentFiles -> if (files.isEmpty()) {
                    item(content = emptyRecentFilesItem)
                } else {
                    // Same six-item cap as the recent modules, with each index looked up in the
                    // full files list.
                    items(files.take(6).size) { index -> RecentFileItem(files, repository, onProjectClick)(this, index) }
                }
            }
        }
    }
}

@Composable
internal fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

/**
 * Two-column grid of group cards with a fixed 298 dp height, since a lazy grid placed inside a
 * vertically scrolling parent needs a bounded height. Items are keyed by group key, and lazy
 * layouts reject duplicate keys, so group keys must be unique within groups.
 */
@Composable
internal fun ModuleCategoryGrid(groups: List<ModuleGroup>, onOpenModuleGroup: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(ESSpacing.md)) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.height(298.dp),
            horizontalArrangement = Arrangement.spacedBy(ESSpacing.md),
            verticalArrangement = Arrangement.spacedBy(ESSpacing.md),
        ) {
            items(
                count = groups.size,
                key = ModuleCategoryGridKey({ it.key }, groups),
                span = ModuleCategoryGridSpan({ GridItemSpan(1) }, groups),
                contentType = ModuleCategoryGridContentType(ModuleCategoryGridNullContentType, groups),
                itemContent = { index -> ModuleGroupItemContent(groups) { OpenModuleGroupAction(onOpenModuleGroup, it)() }(this, index) },
            )
        }
    }
}

/**
 * Three columns at a fixed 248 dp height, keyed by submodule key, so each key must appear only
 * once in modules.
 */
@Composable
internal fun FrequentModuleGrid(modules: List<Pair<ModuleGroup, SubModule>>, onOpenModule: (String) -> Unit) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxWidth().height(248.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(
            count = modules.size,
            key = FrequentModuleGridKey(modules) { it.second.key },
            span = FrequentModuleGridSpan(modules) { GridItemSpan(1) },
            contentType = FrequentModuleGridContentType(modules, FrequentModuleGridNullContentType),
            itemContent = { index -> FrequentModuleGridItem(modules, onOpenModule)(this, index) },
        )
    }
}

/**
 * The accent colour comes from the group key and tints only the icon; tapping anywhere on the 88
 * dp card runs onClick.
 */
@Composable
internal fun ModuleGroupCard(group: ModuleGroup, onClick: () -> Unit) {
    val color = ESColors.moduleAccent(group.key)
    Surface(
        modifier = Modifier.fillMaxWidth().height(88.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = ESColors.surface,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, ESColors.stroke.copy(alpha = 0.65f)),
    ) {
        Box(Modifier.fillMaxSize().padding(14.dp)) {
            Icon(
                ESIcons.groupIcon(group.key),
                null,
                tint = color,
                modifier = Modifier.align(Alignment.TopStart).size(34.dp),
            )
            // Badge showing how many submodules the group has, drawn inside a 24 dp circle;
            // maxLines 1 keeps it on one line, and the top padding shifts the digits down within
            // the circle.
            Text(
                group.subModules.size.toString(),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(24.dp)
                    .background(color = ESColors.surfaceMuted, shape = CircleShape)
                    .padding(top = 2.dp),
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
                color = ESColors.textTertiary,
            )
            Text(
                group.name,
                modifier = Modifier.align(Alignment.BottomStart),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = ESColors.textPrimary,
            )
        }
    }
}

/**
 * Tapping passes the submodule key, not the group key; the icon lookup uses both keys, and the
 * group key also picks the tint.
 */
@Composable
internal fun FrequentModuleCard(group: ModuleGroup, module: SubModule, onOpenModule: (String) -> Unit) {
    val color = ESColors.moduleAccent(group.key)
    Surface(
        modifier = Modifier.fillMaxWidth().height(72.dp).clickable { onOpenModule(module.key) },
        shape = RoundedCornerShape(12.dp),
        color = ESColors.surface,
        border = BorderStroke(1.dp, ESColors.stroke.copy(alpha = 0.45f)),
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                ESIcons.subModuleIcon(module.key, group.key),
                null,
                tint = color,
                modifier = Modifier.size(30.dp),
            )
            Text(
                module.name,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                color = ESColors.textPrimary,
            )
        }
    }
}

/**
 * The row responds to taps only for files in the 项目 category that also have a module name; other
 * files look the same but ignore taps.
 */
@Composable
internal fun RecentFileRow(item: LocalFileItem, moduleName: String?, onClick: () -> Unit) {
    ListRowSurface(
        enabled = item.category == "项目" && moduleName != null,
        onClick = onClick,
    ) {
        ESModuleIcon(ESIcons.files, fileAccent(item.category), Modifier.size(38.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
            Text(item.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            // The subtitle joins the module name (or the category when there is none), the
            // formatted size and the last-update time as month-day hours:minutes in the device's
            // default zone, separated by a middle dot.
            Text(
                listOfNotNull(
                    moduleName ?: item.category,
                    ProjectRepository.formatFileSize(item.sizeBytes),
                    item.updatedAt.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm")),
                ).joinToString(" · "),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = ESColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Uses the same condition as enabled above, so the open icon appears only on rows that
        // accept taps; change both together.
        if (item.category == "项目" && moduleName != null) {
            Icon(ESIcons.open, contentDescription = "打开项目", tint = ESColors.textTertiary)
        }
    }
}

/**
 * The row is always clickable and passes the submodule key; its second line joins the group name
 * and the module description, cut to a single line.
 */
@Composable
internal fun SubModuleRow(group: ModuleGroup, module: SubModule, onOpenModule: (String) -> Unit) {
    ListRowSurface(onClick = { onOpenModule(module.key) }) {
        ESModuleIcon(
            ESIcons.subModuleIcon(module.key, group.key),
            ESColors.moduleAccent(group.key),
            Modifier.size(38.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
            Text(module.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(
                "${group.name} · ${module.description}",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = ESColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Shared shell for list rows: a full-width bordered surface that takes clicks over its whole area
 * when enabled, with the content laid out in a vertically centred Row so callers can give a middle
 * column weight(1f).
 */
@Composable
private fun ListRowSurface(
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(ESRadius.card),
        color = ESColors.surface,
        border = BorderStroke(1.dp, ESColors.stroke),
    ) {
        Row(
            modifier = Modifier.padding(ESSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(ESSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/**
 * Echoes the query exactly as given in the subtitle, inside typographic quotes.
 */
@Composable
internal fun EmptySearchCard(query: String) {
    EmptyStateCard(
        title = "未找到相关内容",
        subtitle = "没有匹配“$query”的模块或文件",
    )
}

/**
 * Title and secondary subtitle stacked in a bordered card that has the same shape and border as
 * the list rows.
 */
@Composable
internal fun EmptyStateCard(title: String, subtitle: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(ESRadius.card),
        color = ESColors.surface,
        border = BorderStroke(1.dp, ESColors.stroke),
    ) {
        Column(
            modifier = Modifier.padding(ESSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(ESSpacing.xs),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = ESColors.textSecondary,
            )
        }
    }
}

/**
 * Accent colour by category literal; any other category falls back to the secondary text colour.
 */
private fun fileAccent(category: String) = when (category) {
    "项目" -> ESColors.primary
    "点云" -> ESColors.pointCloud
    "成果" -> ESColors.adjust
    else -> ESColors.textSecondary
}
