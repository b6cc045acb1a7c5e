package cn.ixvotra.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Points at the same lambda as ProfileScreenLambda1, so editing that changes this.
 */
internal val lambda1: @Composable ColumnScope.() -> Unit = ProfileScreenLambda1
