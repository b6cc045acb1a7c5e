package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer

/**
 * Captured values are passed by position in declared order, so reordering fields changes which
 * parameter each value reaches.
 */
class PointCloudParameterPanelContent(
    @JvmField val `f$0`: String?,
    @JvmField val `f$1`: Function1<*, *>?,
    @JvmField val `f$2`: String?,
    @JvmField val `f$3`: Function1<*, *>?,
    @JvmField val `f$4`: String?,
    @JvmField val `f$5`: Function1<*, *>?,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Function0<*>?,
    @JvmField val `f$8`: Function0<*>?,
    @JvmField val `f$9`: Function0<*>?,
    @JvmField val `f$10`: Function0<*>?,
    @JvmField val `f$11`: Function0<*>?,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // composer may be null but must be a Composer, and changed must be a non-null Int, or the cast throws.
        return ModuleHostCallbacks.composePointCloudParameterPanel(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, composer as Composer?, changed as Int)
    }
}
