/*
 * Wraps ProfileScreen in a stored composable lambda that takes no arguments.
 */
package cn.ixvotra.app.navigation

import androidx.compose.runtime.Composable
import cn.ixvotra.app.ui.profile.ProfileScreen

internal val ProfileRoute: @Composable () -> Unit = {
    ProfileScreen()
}
