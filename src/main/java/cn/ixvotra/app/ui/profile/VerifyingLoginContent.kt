package cn.ixvotra.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.ixvotra.app.ui.design.ESColors

/**
 * Profile section content shown while the current login is being verified.
 */
internal val VerifyingLoginContent: @Composable ColumnScope.() -> Unit = {
    LinearProgressIndicator(color = ESColors.primary, trackColor = ESColors.surfaceMuted,
        modifier = Modifier.fillMaxWidth())
    Text(color = ESColors.textSecondary, style =
        MaterialTheme.typography.bodySmall, text = "正在确认当前登录是否仍然有效")
}
