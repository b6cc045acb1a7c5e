/*
 * Renders the body of a dialog for picking a saved project: a header with a title and a cancel
 * link, a search bar, two tabs with counts, and a list or an empty state below them. The search
 * text and the cloud flag are read and written through the caller's MutableState objects, so every
 * keystroke and tab change reaches the caller. The list is shown exactly as passed in, and no
 * filtering happens here. Tapping a row reads that project's file through the repository and hands
 * the parsed payload and file name to onOpen.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.ixvotra.app.data.files.ProjectItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.project.StandardProjectPayload
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESIcons
import cn.ixvotra.app.ui.design.ESSearchBar

import java.time.format.DateTimeFormatter

// Content of the schema module "open file" dialog; search text and tab selection live in the caller's state.
@Composable
internal fun ModuleOpenFileDialogContent(
    filteredProjects: List<ProjectItem>,
    onDismiss: () -> Unit,
    searchTextState: MutableState<String>,
    selectedCloudState: MutableState<Boolean>,
    formatter: DateTimeFormatter,
    repository: ProjectRepository,
    onOpen: (StandardProjectPayload, String) -> Unit,
) {
    // These are delegated properties, so assigning searchText or selectedCloud writes straight
    // into the caller-owned states and recomposes every reader.
    var searchText by searchTextState
    var selectedCloud by selectedCloudState
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The Box's content alignment centres the title, while the cancel text pins
                    // itself to the start edge with its own align, so both share one line.
                    Text("打开文件", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "取消",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .clickable(onClick = onDismiss)
                            .padding(4.dp),
                        color = ESColors.primary,
                    )
                }
                // Clearing sets the text to an empty string, which counts as blank, so an empty
                // list then shows the "nothing saved yet" wording instead of "not found".
                ESSearchBar(
                    value = searchText,
                    onValueChange = { searchText = it },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    placeholder = "搜索文件名...",
                    onClear = { searchText = "" },
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ESColors.surface),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The count is the size of the list as passed in, so while a search is active
                    // it counts matches, not all saved projects.
                    OpenFileTab(
                        label = "本地 (${filteredProjects.size})",
                        selected = !selectedCloud,
                        modifier = Modifier.weight(1f),
                        onClick = { selectedCloud = false },
                    )
                    Box(modifier = Modifier.width(1.dp).height(28.dp).background(ESColors.stroke))
                    // The cloud count is fixed at zero, and selecting this tab always shows the
                    // cloud empty state.
                    OpenFileTab(
                        label = "云端 (0)",
                        selected = selectedCloud,
                        modifier = Modifier.weight(1f),
                        onClick = { selectedCloud = true },
                    )
                }
                HorizontalDivider(color = ESColors.stroke)
                // Branch order matters here. The cloud flag is checked first, so even a non-empty
                // local list is hidden on the cloud tab. Only after that does an empty list choose
                // its message through isBlank, which treats whitespace such as "   " as blank.
                when {
                    selectedCloud -> ModuleEmptyState(
                        icon = ESIcons.files,
                        title = "云端项目",
                        subtitle = "登录后可同步并打开云端项目。",
                    )
                    filteredProjects.isEmpty() -> ModuleEmptyState(
                        icon = ESIcons.files,
                        title = if (searchText.isBlank()) "本地项目" else "未找到文件",
                        subtitle = if (searchText.isBlank()) "保存项目后会显示在这里。" else "请调整关键词后再试。",
                    )
                    else -> Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each row's lambda captures its own item. If readStandardProject returns
                        // null, the tap does nothing and onOpen is not called.
                        filteredProjects.forEachIndexed { index, item ->
                            OpenFileProjectRow(
                                item = item,
                                formatter = formatter,
                                onOpen = {
                                    repository.readStandardProject(item.file)?.let { onOpen(it, item.fileName) }
                                },
                            )
                            // Dividers go only between rows. With three items, indices 0 and 1 get
                            // one, and index 2, the lastIndex, does not.
                            if (index < filteredProjects.lastIndex) {
                                HorizontalDivider(modifier = Modifier.padding(start = 66.dp), color = ESColors.stroke)
                            }
                        }
                    }
                }
            }
}
