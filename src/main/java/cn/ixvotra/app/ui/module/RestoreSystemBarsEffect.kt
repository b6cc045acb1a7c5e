/*
 * Reverses system-bar changes when a Compose DisposableEffect leaves composition. It holds the
 * window, its insets controller, and the bar colors, contrast flags and light-appearance flags
 * passed in at construction. dispose puts each one back.
 */
package cn.ixvotra.app.ui.module

import android.os.Build
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class RestoreSystemBarsEffect(
    private val window: Window,
    private val oldStatusColor: Int,
    private val oldNavigationColor: Int,
    private val oldStatusContrast: Boolean,
    private val oldNavigationContrast: Boolean,
    private val controller: WindowInsetsControllerCompat,
    private val oldLightStatus: Boolean,
    private val oldLightNavigation: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        // Makes content fit inside the system bars again.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = oldStatusColor
        window.navigationBarColor = oldNavigationColor
        // The contrast-enforced properties exist only from API 29, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = oldStatusContrast
            window.isNavigationBarContrastEnforced = oldNavigationContrast
        }
        controller.isAppearanceLightStatusBars = oldLightStatus
        controller.isAppearanceLightNavigationBars = oldLightNavigation
    }
}
