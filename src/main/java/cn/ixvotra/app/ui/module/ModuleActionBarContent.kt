/*
 * Action bar for a module screen. It draws ModuleActionBar unless a home navigation is pending,
 * and turns each press into writes on MutableState holders owned by the caller. Save, new and open
 * presses bump counters in actionEvents, or show a notice when module actions are disabled.
 * Calculate checks login first, then checks entitlement on a worker thread and applies the outcome
 * through mainHandler.
 */
package cn.ixvotra.app.ui.module

import android.os.Handler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.auth.CalculationAuthorization

internal class ModuleActionBarContent(
    private val moduleActionsEnabled: Boolean,
    private val projectFileName: String,
    private val navigatingHome: MutableState<Boolean>,
    private val actionEvents: MutableState<ModuleActionEvents>,
    private val actionMessage: MutableState<String>,
    private val authChecking: MutableState<Boolean>,
    private val authService: AuthService,
    private val loginRequiredMessage: MutableState<String>,
    private val loginRequiredDialogVisible: MutableState<Boolean>,
    private val mainHandler: Handler,
    private val usesIosModuleChrome: Boolean,
    private val moduleKey: String,
    private val onOpenFiles: () -> Unit,
    private val moduleAiVisible: MutableState<Boolean>
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // Once onHome sets navigatingHome, the bar is no longer emitted.
    if (!navigatingHome.value) {
    val availability = moduleActionAvailability(moduleActionsEnabled)
    ModuleActionBar(projectFileName = projectFileName, saveEnabled = availability.saveEnabled, calculateEnabled = availability.calculateEnabled, newEnabled = availability.createNewEnabled, onHome = { navigatingHome.value = true }, onSave = { if (moduleActionsEnabled) actionEvents.value = actionEvents.value.copy(save = actionEvents.value.save + 1) else actionMessage.value = "当前模块请使用页面内的专用保存流程" }, onCalculate = {
                    when {
                        !moduleActionsEnabled -> actionMessage.value = "当前模块请使用页面内的专用计算流程"
                        // A check is already in flight, so extra taps are ignored.
                        authChecking.value -> Unit
                        !moduleCanCalculateWithLogin(authService.currentToken()) -> {
                            actionMessage.value = "请先登录后再计算"
                            loginRequiredMessage.value = "请先登录账号后再进行计算。"
                            loginRequiredDialogVisible.value = true
                        }
                        else -> {
                            // This is set before the thread starts, so a second tap during the
                            // check hits the authChecking branch.
                            authChecking.value = true
                            actionMessage.value = "正在校验套餐权益..."
                            // Entitlement check runs off the main thread; results are applied back on the main handler
                            Thread {
                                // runCatching turns any error thrown by the check into a failure
                                // result instead of ending the thread with an exception.
                                val result = runCatching { authService.authorizeCalculation() }
                                // State writes from the check are posted to the main thread rather
                                // than made on the worker.
                                mainHandler.post {
                                    authChecking.value = false
                                    result.onSuccess {
                                        // An offline entitlement leaves a notice; any other
                                        // successful result clears the message before the
                                        // calculate counter is bumped.
                                        actionMessage.value = if (it == CalculationAuthorization.OfflineEntitlement) "已使用离线付费权益计算" else ""
                                        actionEvents.value = actionEvents.value.copy(calculate = actionEvents.value.calculate + 1)
                                    }
                                    result.onFailure { error ->
                                        val loggedOut = authService.logoutIfAuthExpired(error)
                                        // logoutIfAuthExpired decides whether the failure is
                                        // reported as an expired login or as a failed entitlement
                                        // check.
                                        actionMessage.value = if (loggedOut) "登录状态已失效，请重新登录" else "套餐权益校验失败"
                                        // When the error has no message, a generic network hint is
                                        // shown in the dialog.
                                        loginRequiredMessage.value = if (loggedOut) "登录状态已失效，请重新登录后再计算。" else error.message ?: "无法确认当前套餐权益，请检查网络后重试。"
                                        loginRequiredDialogVisible.value = true
                                    }
                                }
                            }.start()
                        }
                    }
                }, onNew = { if (moduleActionsEnabled) actionEvents.value = actionEvents.value.copy(createNew = actionEvents.value.createNew + 1) else actionMessage.value = "当前模块请使用页面内的新建入口" }, onOpen = {
                    if (usesIosModuleChrome || moduleOpenUsesModuleAction(moduleKey, moduleActionsEnabled)) {
                        // Modules with iOS-style chrome, or those for which
                        // moduleOpenUsesModuleAction returns true, handle open through the event
                        // counter; the rest call onOpenFiles.
                        actionEvents.value = actionEvents.value.copy(open = actionEvents.value.open + 1)
                    } else {
                        onOpenFiles()
                    }
                }, onAi = { moduleAiVisible.value = true })

    }
  }
}
