package cn.ixvotra.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Points at the same lambda as VerifyingLoginContent, so editing that changes this.
 */
internal val verifyingAccountContent: @Composable ColumnScope.() -> Unit = VerifyingLoginContent
