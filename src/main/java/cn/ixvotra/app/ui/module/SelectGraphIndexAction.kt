/*
 * Binds a fixed index, so a no-argument callback can pass it with the shared state to
 * selectGraphIndex.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.runtime.MutableState

internal class SelectGraphIndexAction(
    private val index: Int,
    private val selectedIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        selectGraphIndex(selectedIndex, index)
    }
}
