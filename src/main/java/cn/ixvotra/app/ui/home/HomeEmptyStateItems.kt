package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Empty state for the list of recently used modules.
internal val emptyRecentModulesItem: @Composable LazyItemScope.() -> Unit = {
    EmptyStateCard(title = "\u6682\u65e0\u4f7f\u7528\u8bb0\u5f55", subtitle = "\u6253\u5f00\u4efb\u610f\u6a21\u5757\u540e\u4f1a\u663e\u793a\u5728\u8fd9\u91cc")
}

// Empty state for the list of saved files.
internal val emptyRecentFilesItem: @Composable LazyItemScope.() -> Unit = {
    EmptyStateCard(title = "\u6682\u65e0\u4fdd\u5b58\u7684\u6587\u4ef6", subtitle = "\u4fdd\u5b58\u9879\u76ee\u6216\u5bfc\u51fa\u6210\u679c\u540e\u4f1a\u663e\u793a\u5728\u8fd9\u91cc")
}
