/*
 * Renders the account page: sign-in and registration forms, the signed-in profile, and a plan
 * centre that creates payment orders and reads back plan status. ProfileScreen keeps all page
 * state in remembered state holders and passes them to runAccountTask, which runs each server call
 * on a worker thread and posts the outcome to the main-thread handler. That handler writes the
 * same holders, and the when-chain of flags and token then picks the card to show. The
 * Composer-taking helpers let PlanSection and AccountActionsSection emit rows from outside a
 * composable body. Plan labels always come from the plan code that the server's user or usage data
 * reports.
 */
package cn.ixvotra.app.ui.profile

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.R
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.auth.PaymentOrder
import cn.ixvotra.app.data.auth.ProfileDraft
import cn.ixvotra.app.data.auth.ProfileLocalStore
import cn.ixvotra.app.data.auth.UserInfo
import cn.ixvotra.app.data.auth.UserUsage
import cn.ixvotra.app.data.auth.isAppPaidPlan
import cn.ixvotra.app.data.auth.isPermanentPlan
import cn.ixvotra.app.data.auth.normalizedPlanCode
import cn.ixvotra.app.ui.design.ESCapsuleButton
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESFormRow
import cn.ixvotra.app.ui.design.ESFormTextField
import cn.ixvotra.app.ui.design.ESIcon
import cn.ixvotra.app.ui.design.ESIcons
import cn.ixvotra.app.ui.design.ESPageHeader
import cn.ixvotra.app.ui.design.ESPillTone
import cn.ixvotra.app.ui.design.ESPrimaryButton
import cn.ixvotra.app.ui.design.ESRadius
import cn.ixvotra.app.ui.design.ESSectionCard
import cn.ixvotra.app.ui.design.ESSegmentedControl
import cn.ixvotra.app.ui.design.ESSpacing
import cn.ixvotra.app.ui.design.ESStatusPill
import cn.ixvotra.app.ui.design.esMinimumTouchTarget

/**
 * The plans the plan centre offers. Prices are not known to the app: the amount comes with the
 * order the server creates.
 */
private val appPlans = listOf(
    AppPlan(
        id = "monthly",
        title = "月租套餐",
        price = "以订单金额为准",
        subtitle = "按月开通，到期前可续费",
        icon = Icons.Outlined.CalendarMonth,
        color = ESColors.primary,
        features = listOf("计算与 AI 助手按套餐开放", "有效期内可离线计算"),
        note = "到期后恢复为免费版",
    ),
    AppPlan(
        id = "premium_full",
        title = "全量永久授权",
        price = "以订单金额为准",
        subtitle = "一次开通，长期使用全部功能",
        icon = Icons.Outlined.WorkspacePremium,
        color = ESColors.success,
        features = listOf("全部功能永久开放", "可离线计算", "换机后可在套餐中心恢复购买"),
        note = "支付后提交确认，管理员审核后生效",
    ),
)

/**
 * Order matters: the first code is the default selection in ProfileScreen, and the list is the
 * option order of the segmented control.
 */
private val payMethods = listOf("wechat", "alipay")

/**
 * Only the exact code "alipay" gets its own label; every other value, including an unknown or
 * empty code, gets the other label.
 */
private fun payMethodLabel(payMethod: String): String = if (payMethod == "alipay") "支付宝" else "微信支付"

/** The plan a non-blank usage reports wins over the user's, as in AuthService's snapshot. */
private fun planTypeOf(userInfo: UserInfo?, usage: UserUsage?): String = normalizedPlanCode(
    usage?.userType?.takeIf { it.isNotBlank() } ?: userInfo?.userType?.takeIf { it.isNotBlank() } ?: "free"
)

/**
 * A catalogue id match wins, so "monthly" shows the monthly plan's title. Other codes fall through
 * to the generic labels, and the permanent check runs before the paid check, so a code that passes
 * both is named permanent.
 */
private fun planName(planType: String): String = appPlans.firstOrNull { it.id == planType }?.title ?: when {
    isPermanentPlan(planType) -> "永久授权"
    isAppPaidPlan(planType) -> "付费套餐"
    else -> "免费版"
}

/**
 * Read value straight from the holders. A read made during composition subscribes the caller to
 * later changes.
 */
internal fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value

internal fun readUserInfo(userInfo: MutableState<UserInfo?>): UserInfo? = userInfo.value

internal fun readUsage(usage: MutableState<UserUsage?>): UserUsage? = usage.value

/**
 * The three setters only flip visibility flags, and the page's when-chain reacts on the next
 * recomposition.
 */
internal fun setShowPlanCenter(showPlanCenter: MutableState<Boolean>, value: Boolean) {
    showPlanCenter.value = value
}

internal fun setShowEditProfile(showEditProfile: MutableState<Boolean>, value: Boolean) {
    showEditProfile.value = value
}

internal fun setShowChangePassword(showChangePassword: MutableState<Boolean>, value: Boolean) {
    showChangePassword.value = value
}

/**
 * Copies the cached user's fields into the editor. A null user or a null field gives an empty
 * string, and any draft loaded earlier is overwritten.
 */
internal fun seedProfileEditor(
    userInfo: MutableState<UserInfo?>,
    nickname: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
) {
    nickname.value = userInfo.value?.nickname.orEmpty()
    email.value = userInfo.value?.email.orEmpty()
    phone.value = userInfo.value?.phone.orEmpty()
}

/**
 * Runs task on a worker thread and posts its outcome. A success reloads the session from the
 * service and hides the sign-in forms; a failure shows "label失败：..." and, when the server no
 * longer accepts the session, logs out and shows the login form.
 */
internal fun runAccountTask(
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    handler: Handler,
    service: AuthService,
    token: MutableState<String>,
    userInfo: MutableState<UserInfo?>,
    usage: MutableState<UserUsage?>,
    showPlanCenter: MutableState<Boolean>,
    showChangePassword: MutableState<Boolean>,
    showLoginForm: MutableState<Boolean>,
    showRegisterForm: MutableState<Boolean>,
    label: String,
    task: () -> String,
) {
    loading.value = true
    Thread {
        // runCatching catches any Throwable the task throws, so a failure never escapes the worker
        // thread and always reaches onFailure.
        val result = runCatching(task)
        handler.post {
            result.onSuccess { message ->
                status.value = message
                // Token, user and usage are reread from the service's cache rather than taken from
                // the task, so every successful task, even one that changed nothing, leaves the
                // screen in step with the service.
                token.value = service.currentToken().orEmpty()
                userInfo.value = service.cachedUserInfo()
                usage.value = service.cachedUsage()
                showLoginForm.value = false
                showRegisterForm.value = false
            }.onFailure { error ->
                status.value = "${label}失败：${error.message ?: error.javaClass.simpleName}"
                // Only when the service reports an expired session and logs out is local session
                // state cleared. Any other failure keeps the token, user data and open forms.
                if (service.logoutIfAuthExpired(error)) {
                    token.value = ""
                    userInfo.value = null
                    usage.value = null
                    showPlanCenter.value = false
                    showChangePassword.value = false
                    showLoginForm.value = true
                }
            }
            // Runs last inside the posted block, so the flag drops only after every other state
            // write of this result.
            loading.value = false
        }
    }.start()
}

// The helpers below are called with the Composer by PlanSection and AccountActionsSection. Each
// emits its UI by running a composable lambda through its runtime shape, Function2<Composer, Int>.

internal fun PlanSummaryRow(userInfo: UserInfo?, usage: UserUsage?, composer: Composer, changed: Int) {
    // The caller's changed flags are not passed on; the lambda is always invoked with 0.
    val row: @Composable () -> Unit = { PlanSummaryContent(userInfo, usage) }
    @Suppress("UNCHECKED_CAST")
    (row as Function2<Composer, Int, Unit>).invoke(composer, 0)
}

/**
 * Shows "used/limit" above a bar. With used 3 and limit 10 the bar is at 0.3, and a limit of 0 or
 * less draws an empty bar instead of dividing by zero.
 */
internal fun UsageProgressRow(label: String, used: Int, limit: Int, composer: Composer, changed: Int) {
    val row: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(ESSpacing.xs)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, color = ESColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                Text("$used/$limit", color = ESColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
            }
            LinearProgressIndicator(
                progress = { if (limit > 0) used.toFloat() / limit else 0f },
                modifier = Modifier.fillMaxWidth(),
                color = ESColors.primary,
                trackColor = ESColors.surfaceMuted,
            )
        }
    }
    @Suppress("UNCHECKED_CAST")
    (row as Function2<Composer, Int, Unit>).invoke(composer, 0)
}

/**
 * The bits of defaults are the Kotlin default mask: 4 leaves subtitle null, 8 leaves the row
 * enabled, 16 leaves it not destructive; the values passed at those positions are placeholders.
 */
internal fun ProfileActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    enabled: Boolean,
    destructive: Boolean,
    onClick: () -> Unit,
    composer: Composer,
    changed: Int,
    defaults: Int,
) {
    // Example: defaults = 4 or 16 = 20 gives a null subtitle and a non-destructive row, while
    // enabled is still taken from the argument.
    val row: @Composable () -> Unit = {
        ProfileActionRowContent(
            icon = icon,
            title = title,
            subtitle = if (defaults and 4 != 0) null else subtitle,
            enabled = if (defaults and 8 != 0) true else enabled,
            destructive = if (defaults and 16 != 0) false else destructive,
            onClick = onClick,
        )
    }
    @Suppress("UNCHECKED_CAST")
    (row as Function2<Composer, Int, Unit>).invoke(composer, 0)
}

/**
 * Same composer-driven call as the rows above, for a single stroke-coloured divider.
 */
internal fun ProfileDivider(composer: Composer, changed: Int) {
    val divider: @Composable () -> Unit = { HorizontalDivider(color = ESColors.stroke) }
    @Suppress("UNCHECKED_CAST")
    (divider as Function2<Composer, Int, Unit>).invoke(composer, 0)
}

/**
 * Shows the plan name, its expiry and a status pill for the current plan code.
 */
@Composable
private fun PlanSummaryContent(userInfo: UserInfo?, usage: UserUsage?) {
    val planType = planTypeOf(userInfo, usage)
    // A non-blank usage expiry wins over the user's. When both are blank, the text becomes the
    // permanent label for permanent plans and a dash otherwise.
    val expireAt = usage?.subExpireAt?.takeIf { it.isNotBlank() } ?: userInfo?.subExpireAt.orEmpty()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ESSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(ESSpacing.xs)) {
            Text(planName(planType), color = ESColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(
                text = "到期时间：" + expireAt.ifBlank { if (isPermanentPlan(planType)) "永久有效" else "—" },
                color = ESColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        when {
            // The permanent check comes first, so a code that is both permanent and paid gets the
            // green pill.
            isPermanentPlan(planType) -> ESStatusPill("永久授权", ESPillTone.Green)
            isAppPaidPlan(planType) -> ESStatusPill("已开通", ESPillTone.Blue)
            else -> ESStatusPill("未付费", ESPillTone.Neutral)
        }
    }
}

@Composable
private fun ProfileActionRowContent(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    enabled: Boolean,
    destructive: Boolean,
    onClick: () -> Unit,
) {
    // Disabled wins over destructive, so a disabled logout row is drawn in the tertiary colour,
    // not the danger colour.
    val tint = when {
        !enabled -> ESColors.textTertiary
        destructive -> ESColors.danger
        else -> ESColors.textPrimary
    }
    // With enabled false, clickable ignores taps while the row keeps its size and layout.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .esMinimumTouchTarget()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = ESSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(ESSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ESIcon(icon, null, tint, 22.dp)
        Column(Modifier.weight(1f)) {
            Text(title, color = tint, style = MaterialTheme.typography.bodyLarge)
            subtitle?.let { Text(it, color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
        }
        // The trailing arrow is always tertiary, whatever the row's tint.
        ESIcon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, ESColors.textTertiary, 20.dp)
    }
}

/**
 * One selectable plan card. The selected card's border takes the plan's colour, and all others use
 * the plain stroke.
 */
@Composable
private fun PlanOption(plan: AppPlan, selected: Boolean, onClick: () -> Unit) {
    // clip comes before border and clickable, so the press ripple stays inside the rounded card
    // shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ESRadius.card))
            .border(1.dp, if (selected) plan.color else ESColors.stroke, RoundedCornerShape(ESRadius.card))
            .clickable(onClick = onClick)
            .padding(ESSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(ESSpacing.md),
    ) {
        ESIcon(plan.icon, null, plan.color, 24.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(ESSpacing.xs)) {
            Text(plan.title, color = ESColors.textPrimary, style = MaterialTheme.typography.titleSmall)
            Text(plan.subtitle, color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            plan.features.forEach { Text("· $it", color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
            Text(plan.note, color = ESColors.textTertiary, style = MaterialTheme.typography.bodySmall)
        }
        // Shows the plan's price text, which defers to the amount of the server order.
        Text(plan.price, color = plan.color, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun ProfileScreen() {
    // The service, store and handler are remembered, so each is built once while the screen stays
    // in composition.
    val context = LocalContext.current
    val authService = remember { AuthService(context) }
    val profileStore = remember { ProfileLocalStore(context) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val token = remember { mutableStateOf(authService.currentToken().orEmpty()) }
    val userInfo = remember { mutableStateOf(authService.cachedUserInfo()) }
    val usage = remember { mutableStateOf(authService.cachedUsage()) }
    val loading = remember { mutableStateOf(false) }
    val verifying = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // The login form is open from the start only when no token is stored.
    val showLoginForm = remember { mutableStateOf(token.value.isBlank()) }
    val showRegisterForm = remember { mutableStateOf(false) }
    val showEditProfile = remember { mutableStateOf(false) }
    val showChangePassword = remember { mutableStateOf(false) }
    val showPlanCenter = remember { mutableStateOf(false) }
    // The local draft is loaded once and seeds the three profile-editor fields below.
    val draft = remember { profileStore.loadDraft() }
    val profileNickname = remember { mutableStateOf(draft.nickname) }
    val profileEmail = remember { mutableStateOf(draft.email) }
    val profilePhone = remember { mutableStateOf(draft.phone) }
    // The form fields are plain remembered strings. Registration and login share the username and
    // password fields.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // The first plan and first pay method are preselected, so an order can be created without
    // touching either control.
    var selectedPlan by remember { mutableStateOf(appPlans.first()) }
    var payMethod by remember { mutableStateOf(payMethods.first()) }
    // Stays null until an order is created. Logout clears it; nothing else in this file resets it.
    val paymentOrder = remember { mutableStateOf<PaymentOrder?>(null) }
    // Recomputed on every recomposition from the current user and usage values.
    val currentPlanType = planTypeOf(userInfo.value, usage.value)

    // Binds every shared holder once, so each button only passes a label and its task. All use
    // loading as the busy flag.
    fun accountTask(label: String, task: () -> String) = runAccountTask(
        loading, status, mainHandler, authService, token, userInfo, usage,
        showPlanCenter, showChangePassword, showLoginForm, showRegisterForm, label, task
    )

    // A stored token is checked with the server before the account is shown.
    LaunchedEffect(Unit) {
        // Runs once on first composition and only when a token is stored. It uses verifying as the
        // busy flag, so the when-chain shows the verifying card until the result is posted.
        if (token.value.isNotBlank()) {
            runAccountTask(
                verifying, status, mainHandler, authService, token, userInfo, usage,
                showPlanCenter, showChangePassword, showLoginForm, showRegisterForm, "确认登录"
            ) {
                authService.verifyCurrentSession()
                ""
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ESColors.background)
            .verticalScroll(rememberScrollState())
            .padding(ESSpacing.page),
        verticalArrangement = Arrangement.spacedBy(ESSpacing.lg),
    ) {
        // The plan-centre header with its back action appears only while signed in and not
        // verifying. Otherwise the plain page title is shown.
        if (showPlanCenter.value && token.value.isNotBlank() && !verifying.value) {
            ESPageHeader(title = "套餐中心", onBack = { showPlanCenter.value = false })
        } else {
            ESPageHeader(title = "我的")
        }
        // Holds the latest task result or failure text until the next task or logout replaces it.
        if (status.value.isNotBlank()) {
            Text(status.value, color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        when {
            // Branch order decides the card: verifying beats everything, registration beats login
            // when both flags are set, and the plan centre shows only with a token.
            verifying.value -> ESSectionCard(title = "账号", content = verifyingAccountContent)
            token.value.isBlank() && showRegisterForm.value -> ESSectionCard(title = "注册账号") {
                ESFormTextField(username, { username = it }, Modifier.fillMaxWidth(), placeholder = "用户名")
                ESFormTextField(
                    password, { password = it }, Modifier.fillMaxWidth(), placeholder = "密码",
                    visualTransformation = PasswordVisualTransformation(),
                )
                ESFormTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), placeholder = "昵称")
                ESFormTextField(email, { email = it }, Modifier.fillMaxWidth(), placeholder = "邮箱")
                ESFormTextField(phone, { phone = it }, Modifier.fillMaxWidth(), placeholder = "手机号（可选）")
                Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm)) {
                    ESPrimaryButton("注册", enabled = !loading.value) {
                        // The field values are copied into locals on the main thread, so the
                        // worker sends what was entered at tap time and not later edits.
                        val enteredUsername = username
                        val enteredPassword = password
                        val enteredNickname = nickname
                        val enteredEmail = email
                        val enteredPhone = phone
                        // On success runAccountTask closes both forms; the registered session then
                        // comes from the service cache.
                        accountTask("注册") { authService.register(enteredUsername, enteredPassword, enteredNickname, enteredEmail, enteredPhone) }
                    }
                    // Switching forms only flips the two flags; typed values stay in the shared
                    // fields.
                    ESCapsuleButton("返回登录") {
                        showRegisterForm.value = false
                        showLoginForm.value = true
                    }
                }
            }
            token.value.isBlank() && showLoginForm.value -> ESSectionCard(title = "账号登录") {
                ESFormTextField(username, { username = it }, Modifier.fillMaxWidth(), placeholder = "用户名")
                ESFormTextField(
                    password, { password = it }, Modifier.fillMaxWidth(), placeholder = "密码",
                    visualTransformation = PasswordVisualTransformation(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm)) {
                    ESPrimaryButton("登录", enabled = !loading.value) {
                        val enteredUsername = username
                        val enteredPassword = password
                        accountTask("登录") {
                            // A failed usage fetch is swallowed, so login still counts as a
                            // success and usage falls back to the service's cached value.
                            authService.login(enteredUsername, enteredPassword)
                            runCatching { authService.fetchUsage() }
                            "登录成功"
                        }
                    }
                    // Opens registration in place of login. The username and password typed so far
                    // carry over.
                    ESCapsuleButton("注册账号") {
                        showLoginForm.value = false
                        showRegisterForm.value = true
                    }
                }
            }
            // Shown when no token exists and neither form is open, for example right after
            // returning from the plan centre while signed out.
            token.value.isBlank() -> ESSectionCard(title = "未登录") {
                Text("登录后可查看套餐、用量并同步云端文件", color = ESColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm)) {
                    // These buttons only set flags. With the token still blank, the next
                    // recomposition picks the matching form branch above.
                    ESPrimaryButton("登录") { showLoginForm.value = true }
                    ESCapsuleButton("注册账号") { showRegisterForm.value = true }
                }
            }
            // Reached only with a token, because the blank-token branches come first.
            showPlanCenter.value -> {
                ESSectionCard(title = "当前套餐") { PlanSummaryContent(userInfo.value, usage.value) }
                ESSectionCard(title = "选择套餐") {
                    // Tapping a card makes it the selected plan; the selection outlines the
                    // matching card.
                    appPlans.forEach { plan -> PlanOption(plan, plan == selectedPlan) { selectedPlan = plan } }
                }
                ESSectionCard(title = "支付方式") {
                    // Selection is held locally and is only sent when an order is created.
                    ESSegmentedControl(payMethods, payMethod, ::payMethodLabel) { payMethod = it }
                    ESPrimaryButton("创建订单", Modifier.fillMaxWidth(), enabled = !loading.value) {
                        // Plan and method are captured at tap time, so changing either while the
                        // request runs does not alter the order.
                        val plan = selectedPlan
                        val method = payMethod
                        accountTask("创建订单") {
                            val order = authService.createPaymentOrder(plan.id, method)
                            // Posted from the worker before runAccountTask posts its result, so
                            // the order is set on the main thread ahead of the status text and the
                            // cleared busy flag.
                            mainHandler.post { paymentOrder.value = order }
                            "订单已创建：${order.orderNo}"
                        }
                    }
                }
                // The pay card shows only while an order exists, and it always reflects that
                // order's method, not the current picker.
                paymentOrder.value?.let { order ->
                    ESSectionCard(title = "扫码支付") {
                        Text("订单号：${order.orderNo}", color = ESColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                        Text("金额：¥${order.amount}", color = ESColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                        // As with the labels, only "alipay" picks its own image; every other
                        // method shows the other drawable.
                        Image(
                            painter = painterResource(if (order.payMethod == "alipay") R.drawable.qr_alipay else R.drawable.qr_wechat),
                            contentDescription = "${payMethodLabel(order.payMethod)}收款码",
                            modifier = Modifier.size(200.dp).align(Alignment.CenterHorizontally),
                        )
                        // The deadline line is hidden when the order has no expiry text.
                        if (order.expireAt.isNotBlank()) {
                            Text("请在 ${order.expireAt} 前完成支付", color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm)) {
                            ESCapsuleButton("我已完成支付", enabled = !loading.value) {
                                // The text the service returns for the claim becomes the status
                                // line on success.
                                accountTask("提交支付确认") { authService.claimPayment(order.orderNo, order.payMethod) }
                            }
                            ESCapsuleButton("查询支付状态", enabled = !loading.value) {
                                // A blank paidAt means unpaid and only reports the server status.
                                // A non-blank one refetches user and usage so that the plan shown
                                // updates.
                                accountTask("查询支付状态") {
                                    val orderStatus = authService.fetchPaymentStatus(order.orderNo)
                                    // The plan itself is only ever read back from the server.
                                    if (orderStatus.paidAt.isBlank()) {
                                        "订单 ${orderStatus.orderNo} 尚未支付（${orderStatus.status}）"
                                    } else {
                                        authService.fetchMe()
                                        authService.fetchUsage()
                                        "订单 ${orderStatus.orderNo} 已支付，套餐已刷新"
                                    }
                                }
                            }
                        }
                    }
                }
                ESSectionCard {
                    // Refetches user and usage; the success branch of runAccountTask then copies
                    // both from the cache into state.
                    ProfileActionRowContent(Icons.Outlined.Restore, "恢复购买", "重新读取账号的套餐状态", !loading.value, false) {
                        accountTask("恢复购买") {
                            authService.fetchMe()
                            authService.fetchUsage()
                            "套餐状态已刷新"
                        }
                    }
                }
            }
            else -> {
                // Read once for this composition, so the card and its fields all show the same
                // user snapshot.
                val user = userInfo.value
                ESSectionCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                        ESIcon(ESIcons.profile, null, ESColors.primary, 40.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(ESSpacing.xs)) {
                            // A blank nickname falls back to the username, and a missing user
                            // shows the generic signed-in label.
                            Text(
                                text = user?.nickname?.ifBlank { user.username } ?: "已登录",
                                color = ESColors.textPrimary,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // Account, email and phone lines appear only with user data. Blank
                            // email or phone lines are skipped.
                            user?.let {
                                Text("账号：${it.username}", color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                                if (it.email.isNotBlank()) {
                                    Text(it.email, color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                                }
                                if (it.phone.isNotBlank()) {
                                    Text(it.phone, color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
                ESSectionCard(title = "套餐与用量") {
                    // PlanSection gets the holders themselves, so it can open the plan centre and
                    // read live user and usage values.
                    PlanSection(currentPlanType, userInfo, usage, showPlanCenter).invoke(this, currentComposer, 0)
                }
                ESSectionCard(title = "账号设置") {
                    // AccountActionsSection receives every holder runAccountTask needs, including
                    // the profile-editor fields and dialog flags.
                    AccountActionsSection(
                        mainHandler, authService, loading, userInfo, profileNickname, profileEmail, profilePhone,
                        showEditProfile, showChangePassword, status, token, usage, showPlanCenter,
                        showLoginForm, showRegisterForm
                    ).invoke(this, currentComposer, 0)
                }
                ESSectionCard {
                    // Runs directly on the main thread. After the service logout it clears all
                    // local session state and the pending order, then opens the login form.
                    ProfileActionRowContent(Icons.AutoMirrored.Outlined.Logout, "退出登录", null, !loading.value, true) {
                        authService.logout()
                        token.value = ""
                        userInfo.value = null
                        usage.value = null
                        paymentOrder.value = null
                        showLoginForm.value = true
                        status.value = "已退出登录"
                    }
                }
            }
        }
    }

    // The dialog edits the shared profile fields directly, so cancelling keeps the typed values
    // for the next opening.
    if (showEditProfile.value) {
        AlertDialog(
            onDismissRequest = { showEditProfile.value = false },
            title = { Text("编辑个人信息") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(ESSpacing.sm)) {
                    ESFormRow("昵称", profileNickname.value, { profileNickname.value = it })
                    ESFormRow("邮箱", profileEmail.value, { profileEmail.value = it })
                    ESFormRow("手机号", profilePhone.value, { profilePhone.value = it })
                }
            },
            confirmButton = {
                TextButton(enabled = !loading.value, onClick = {
                    // The draft is kept locally before it is sent, so a failed update does not lose it.
                    val edited = ProfileDraft(profileNickname.value, profileEmail.value, profilePhone.value)
                    profileStore.saveDraft(edited)
                    showEditProfile.value = false
                    accountTask("修改个人信息") {
                        // Sends the values captured in edited, so edits typed after saving are not
                        // part of this request.
                        authService.updateProfile(edited.nickname, edited.email, edited.phone)
                        "个人信息已更新"
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showEditProfile.value = false }) { Text("取消") } },
        )
    }

    // Cancelling only hides the dialog. The typed passwords stay in state until a confirm clears
    // them.
    if (showChangePassword.value) {
        AlertDialog(
            onDismissRequest = { showChangePassword.value = false },
            title = { Text("修改登录密码") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(ESSpacing.sm)) {
                    ESFormTextField(
                        oldPassword, { oldPassword = it }, Modifier.fillMaxWidth(), placeholder = "原密码",
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    ESFormTextField(
                        newPassword, { newPassword = it }, Modifier.fillMaxWidth(), placeholder = "新密码",
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            },
            confirmButton = {
                TextButton(enabled = !loading.value, onClick = {
                    val old = oldPassword
                    val new = newPassword
                    oldPassword = ""
                    newPassword = ""
                    showChangePassword.value = false
                    accountTask("修改密码") { authService.changePassword(old, new) }
                }) { Text("确认修改") }
            },
            dismissButton = { TextButton(onClick = { showChangePassword.value = false }) { Text("取消") } },
        )
    }
}
