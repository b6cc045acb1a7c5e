/*
 * Lazy-list item shown when there are no cloud files. A non-blank current token counts as logged
 * in, so the subtitle says nothing matched; a missing or blank token asks the user to log in.
 */
package cn.ixvotra.app.ui.files

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.ixvotra.app.data.auth.AuthService

/** 空文件列表提示 */
internal class EmptyFilesItem(
    private val authService: AuthService,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val hasToken = !authService.currentToken().isNullOrBlank()
        EmptyFileCard(
            title = "暂无云端文件",
            subtitle =
                if (hasToken) {
                    "未找到匹配的文件"
                } else {
                    "请先在「我的」页面登录"
                },
        )
    }
}
