/*
 * Renders three account action rows inside a column, separated by dividers: editing the profile,
 * changing the password and refreshing account data. Each row's click callback is stored in a
 * remembered slot of the composer, so later recompositions reuse it. The edit callback calls
 * seedProfileEditor with the user info and the nickname, email and phone states, then sets the
 * edit-profile flag. The refresh callback passes fetchMe and fetchUsage to runAccountTask together
 * with the shared state holders. Its row shows a progress subtitle while the loading state is
 * true.
 */
package cn.ixvotra.app.ui.profile

import android.os.Handler
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.auth.UserInfo
import cn.ixvotra.app.data.auth.UserUsage

/**
 * All UI state comes in as MutableState holders passed to the constructor; reads and writes go
 * through the helper functions rather than the holders' values directly.
 */
internal class AccountActionsSection(
    private val mainHandler: Handler,
    private val authService: AuthService,
    private val loadingDelegate: MutableState<Boolean>,
    private val userInfoDelegate: MutableState<UserInfo?>,
    private val profileNicknameDelegate: MutableState<String>,
    private val profileEmailDelegate: MutableState<String>,
    private val profilePhoneDelegate: MutableState<String>,
    private val showEditProfileDelegate: MutableState<Boolean>,
    private val showChangePasswordDelegate: MutableState<Boolean>,
    private val statusDelegate: MutableState<String>,
    private val tokenDelegate: MutableState<String>,
    private val usageDelegate: MutableState<UserUsage?>,
    private val showPlanCenterDelegate: MutableState<Boolean>,
    private val showLoginFormDelegate: MutableState<Boolean>,
    private val showRegisterFormDelegate: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // The body is skipped only when the changed flags masked by 17 equal 16 and the composer
        // also reports that it may skip; otherwise all three rows are emitted again.
        if ((changed and 17) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(2125659997, changed, -1, "cn.ixvotra.app.ui.profile.ProfileScreen.<anonymous>.<anonymous> (ProfileScreen.kt:536)")
        }
        val editIcon = Icons.Outlined.PersonOutline
        // Loading is read again further down for the refresh row, so the two rows each take their
        // own reading during one composition.
        val editEnabled = readLoading(loadingDelegate).not()
        // Each cached callback sits in its own replace group with a distinct key, so each callback
        // has its own remembered slot.
        composer.startReplaceGroup(1641834623)
        var rememberedEdit = composer.rememberedValue()
        // Composer.Empty means nothing has been stored in this slot yet, so the lambda is built on
        // the first composition and reused afterwards.
        if (rememberedEdit === Composer.Empty) {
            rememberedEdit = {
                seedProfileEditor(userInfoDelegate, profileNicknameDelegate, profileEmailDelegate, profilePhoneDelegate)
                setShowEditProfile(showEditProfileDelegate, true)
            }
            composer.updateRememberedValue(rememberedEdit)
        }
        @Suppress("UNCHECKED_CAST")
        val onEdit = rememberedEdit as Function0<Unit>
        composer.endReplaceGroup()
        ProfileActionRow(editIcon, "修改个人信息", "昵称、邮箱和手机号", editEnabled, false, onEdit, composer, 197040, 16)
        ProfileDivider(composer, 0)
        val passwordIcon = Icons.Outlined.LockReset
        composer.startReplaceGroup(1641843638)
        var rememberedPassword = composer.rememberedValue()
        if (rememberedPassword === Composer.Empty) {
            rememberedPassword = { setShowChangePassword(showChangePasswordDelegate, true) }
            composer.updateRememberedValue(rememberedPassword)
        }
        @Suppress("UNCHECKED_CAST")
        val onChangePassword = rememberedPassword as Function0<Unit>
        composer.endReplaceGroup()
        ProfileActionRow(passwordIcon, "修改密码", null, false, false, onChangePassword, composer, 196656, 28)
        ProfileDivider(composer, 0)
        val refreshIcon = Icons.Outlined.Refresh
        // Example: with loading true the subtitle is the refreshing text and the row gets
        // refreshEnabled false; with loading false the subtitle is null.
        val message = if (readLoading(loadingDelegate)) "正在刷新..." else null
        val refreshEnabled = readLoading(loadingDelegate).not()
        composer.startReplaceGroup(1641853615)
        // The refresh callback is rebuilt when the handler or auth service instance changes
        var invalid = composer.changedInstance(mainHandler)
        invalid = invalid or composer.changedInstance(authService)
        var rememberedRefresh = composer.rememberedValue()
        // A stored lambda would keep calling the previous handler or service, so it is replaced
        // whenever either instance changed, even if a value is already stored.
        if (invalid || rememberedRefresh === Composer.Empty) {
            rememberedRefresh = {
                runAccountTask(
                    loadingDelegate, statusDelegate, mainHandler, authService, tokenDelegate, userInfoDelegate, usageDelegate,
                    showPlanCenterDelegate, showChangePasswordDelegate, showLoginFormDelegate, showRegisterFormDelegate, "刷新信息"
                ) {
                    // fetchMe runs before fetchUsage, and the string on the last line is the
                    // block's result handed back to runAccountTask, which also receives the task
                    // label.
                    authService.fetchMe()
                    authService.fetchUsage()
                    "刷新信息完成"
                }
            }
            composer.updateRememberedValue(rememberedRefresh)
        }
        @Suppress("UNCHECKED_CAST")
        val onRefresh = rememberedRefresh as Function0<Unit>
        composer.endReplaceGroup()
        ProfileActionRow(refreshIcon, "刷新信息", message, refreshEnabled, false, onRefresh, composer, 48, 16)
        if (isTraceInProgress()) { traceEventEnd() }
    }
}
