/*
 * Renders the plan area of the profile. It shows a summary row built from the current user info
 * and usage, then a daily calculation progress row only when the plan type is "free". Last comes a
 * row whose click sets the plan-center flag. That row's title and subtitle each switch between two
 * wordings based on isPermanentPlan(currentPlanType). The click callback is created once and kept
 * in the composer's remembered slot.
 */
package cn.ixvotra.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.ixvotra.app.data.auth.UserInfo
import cn.ixvotra.app.data.auth.UserUsage
import cn.ixvotra.app.data.auth.isPermanentPlan

internal class PlanSection(
    private val currentPlanType: String,
    private val userInfoDelegate: MutableState<UserInfo?>,
    private val usageDelegate: MutableState<UserUsage?>,
    private val showPlanCenterDelegate: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // Skips the body when the changed flags masked by 17 equal 16 and the composer allows
        // skipping.
        if ((changed and 17) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(195429148, changed, -1, "cn.ixvotra.app.ui.profile.ProfileScreen.<anonymous>.<anonymous> (ProfileScreen.kt:506)")
        }
        val userInfo = readUserInfo(userInfoDelegate)
        val userUsage = readUsage(usageDelegate)
        PlanSummaryRow(userInfo, userUsage, composer, 0)
        // The group wraps the conditional row, so the slots that follow stay consistent whether or
        // not the free-plan row is emitted.
        composer.startReplaceGroup(1641789175)
        // Free plans show today's calculation quota: count falls back to the user info, limit to 50
        if (currentPlanType == "free") {
            val usage = readUsage(usageDelegate)
            // Example: a usage count of "12" gives 12. A null or non-numeric usage count falls
            // back to the user info's count. If that also fails, the count becomes 0.
            val calcCount = usage?.calcCount?.toIntOrNull()
                ?: readUserInfo(userInfoDelegate)?.calcCount?.toIntOrNull()
                ?: 0
            val usage2 = readUsage(usageDelegate)
            // Usage is read again here, separately from the count above. A limit of "200" gives
            // 200, while a null usage or a non-numeric limit yields the fallback.
            val calcLimit = usage2?.calcLimit?.toIntOrNull() ?: 50
            UsageProgressRow("今日计算", calcCount, calcLimit, composer, 6)
        }
        composer.endReplaceGroup()
        val planIcon = Icons.Outlined.CreditCard
        // currentPlanType is fixed at construction, so both texts stay the same for a given
        // instance.
        val planTitle = if (isPermanentPlan(currentPlanType)) "查看套餐/恢复购买" else "查看/升级套餐"
        val planMessage = if (isPermanentPlan(currentPlanType)) "进入套餐中心恢复购买或刷新套餐状态" else "进入套餐中心查看月租套餐和全量永久授权"
        composer.startReplaceGroup(1641810546)
        var remembered = composer.rememberedValue()
        // The callback captures only the plan-center state holder, so it is built on the first
        // composition and never replaced in this slot.
        if (remembered === Composer.Empty) {
            remembered = { setShowPlanCenter(showPlanCenterDelegate, true) }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as Function0<Unit>
        composer.endReplaceGroup()
        ProfileActionRow(planIcon, planTitle, planMessage, false, false, onClick, composer, 196608, 24)
        if (isTraceInProgress()) { traceEventEnd() }
    }
}
