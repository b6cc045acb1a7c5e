/*
 * Drives IosSchemaWorkspace as the host does: a ModuleHostState with fresh state holders is
 * provided through LocalModuleHost, actions are sent by changing counters in actionEvents, and
 * results are read back from actionMessage, exportDialog, pendingAction, projectFileName and
 * openDialogVisible. Loading a sample and calculating finish after a delay, so the tests poll
 * actionMessage instead of asserting right after waitForIdle. One composition is reused across
 * modules, with key() forcing a fresh workspace per module.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.data.project.ModuleInputMode
import cn.ixvotra.app.data.project.ModuleProjectSchemas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The schema workspace driven as the host drives it; a calculate event here is what a granted licence check sends. */
@RunWith(RobolectricTestRunner::class)
class ModuleHostScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Every key must have a catalog sub-module or the !! throws; new holders per call keep one
     * module's messages and events from leaking into the next.
     */
    private fun hostFor(key: String) = ModuleHostState(
        key, ModuleProjectSchemas.find(key), ModuleCatalog.findSubModule(key)!!.second, null,
        mutableStateOf(""), mutableStateOf(ModuleActionEvents()), mutableStateOf(""), mutableStateOf(null), mutableStateOf(null), mutableStateOf(false),
    )

    /**
     * The rule allows setContent once, so later modules are shown by writing the returned setter;
     * key(moduleKey) then discards the previous workspace's remembered state.
     */
    private fun show(first: ModuleHostState): (ModuleHostState) -> Unit {
        var current by mutableStateOf(first)
        rule.setContent { key(current.moduleKey) { CompositionLocalProvider(LocalModuleHost provides current) { IosSchemaWorkspace(current.sub!!.name) } } }
        return { current = it }
    }

    /**
     * Polls every 20 ms, letting Compose settle each time, and fails with "timed out" after 15
     * seconds.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20); rule.waitForIdle()
        }
    }

    /**
     * The workspace reacts to a changed events value, so each action is sent by writing a copy
     * with one counter raised or set.
     */
    private fun ModuleHostState.send(change: (ModuleActionEvents) -> ModuleActionEvents) { actionEvents.value = change(actionEvents.value); rule.waitForIdle() }

    private fun ModuleHostState.exampleThenCalculate() {
        // Cleared so the waits below cannot be satisfied by a message left from the previous
        // module.
        actionMessage.value = ""
        rule.onNodeWithText("示例").performClick()
        await { actionMessage.value == "已载入示例数据" }
        send { it.copy(calculate = it.calculate + 1) }
        // Any message starting with "计算" ends the wait, including a failure; callers then assert
        // the exact success text.
        await { actionMessage.value.startsWith("计算") }
    }

    @Test
    fun everySchemaModuleSampleGivesAReport() {
        val keys = ModuleProjectSchemas.all.filter { it.inputMode != ModuleInputMode.File }.map { it.moduleKey }
        assertEquals(38, keys.size)
        var switchTo: (ModuleHostState) -> Unit = {}
        keys.forEachIndexed { index, key ->
            val host = hostFor(key)
            // Only the first module composes; later ones swap host state and wait for
            // recomposition before clicking the sample button.
            if (index == 0) switchTo = show(host) else { switchTo(host); rule.waitForIdle() }
            host.exampleThenCalculate()
            assertEquals(key, "计算完成", host.actionMessage.value)
            rule.onAllNodesWithText("报表").onFirst().assertExists()
        }
    }

    @Test
    fun saveOpenNewAndExports() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val host = hostFor("coord-forward")
        show(host)
        host.exampleThenCalculate()
        host.send { it.copy(exportPdf = 1) }
        // Exported PDFs begin with the standard "%PDF-" header.
        assertTrue(host.exportDialog.value!!.file!!.readBytes().decodeToString(0, 5) == "%PDF-")
        host.send { it.copy(exportDxf = 1) }
        assertTrue(host.exportDialog.value!!.file!!.readText().contains("ENTITIES"))
        // Closing the export dialog before saving keeps it out of the later steps.
        host.exportDialog.value = null
        // save, edit, New asks first; confirming clears the input
        host.projectFileName.value = "正算测试"
        host.send { it.copy(save = 1) }
        assertEquals("已保存 正算测试.json", host.actionMessage.value)
        rule.onAllNodesWithText("录入").onFirst().performClick()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("999")
        host.send { it.copy(createNew = 1) }
        // With edited input, New only records a pending confirmation and leaves the form as it is.
        assertEquals(PendingWorkspaceAction.CreateNew, host.pendingAction.value)
        host.pendingAction.value = null
        // The test clears the pending action itself and then confirms, as the confirmation dialog
        // would.
        host.onConfirmPending(PendingWorkspaceAction.CreateNew)
        rule.waitForIdle()
        // open restores what was saved
        val saved = ProjectRepository(context).listProjects().single { it.fileName == "正算测试.json" }
        val payload = ProjectRepository(context).readStandardProject(saved.file)!!
        // Opening the saved payload should show its first non-blank value again and drop the
        // unsaved "999" edit.
        host.onOpenProject(payload, saved.fileName)
        rule.waitForIdle()
        rule.onAllNodesWithText(payload.data[0].values.first { it.isNotBlank() }).onFirst().assertExists()
        assertEquals(0, rule.onAllNodesWithText("999").fetchSemanticsNodes().size)
        assertEquals("正算测试", host.projectFileName.value)
        assertNull(host.pendingAction.value)
        // The open event only shows the open dialog; no file is chosen here.
        host.send { it.copy(open = 1) }
        assertTrue(host.openDialogVisible.value)
    }
}
