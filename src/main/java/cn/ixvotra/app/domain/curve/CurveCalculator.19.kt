package cn.ixvotra.app.domain.curve

/**
 * A singleton with no state of its own. Its nested data types are private, so only this object's
 * members can build or read them.
 */
object CurveCalculator {

    // ─── 数据结构 ───────────────────────────────────────────────────────

    /** 线形链中的一个元素（类型、起止里程、起点坐标与方位及所属交点的曲线参数） */
    private data class JdChainElement(
        val type: String,
        val ss: Double,
        val es: Double,
        val sx: Double,
        val sy: Double,
        val st: Double,
        val length: Double,
        val jdName: String,
        val radius: Double = 0.0,
        val ls1: Double = 0.0,
        val ls2: Double = 0.0,
        val ly: Double = 0.0,
        val dirSign: Double = 1.0,
        val centerX: Double = 0.0,
        val centerY: Double = 0.0,
        val azIn: Double = 0.0,
        val azOut: Double = 0.0,
        val zhX: Double = 0.0,
        val zhY: Double = 0.0,
        val hzX: Double = 0.0,
        val hzY: Double = 0.0
    )

    /** 交点（JD）数据 */
    private data class JdData(
        val name: String,
        val x: Double,
        val y: Double,
        val stationRaw: String,
        val radius: Double,
        val ls1: Double,
        val ls2: Double,
        val turnDirection: String
    )

    /** 交点的曲线要素 */
    private data class JdCurveInfo(
        val radius: Double,
        val ls1: Double,
        val ls2: Double,
        val t1: Double,        // 前切长
        val t2: Double,        // 后切长
        val curveLength: Double, // 曲线总长
        val ly: Double,
        val externalDistance: Double,
        val dirSign: Double,
        val turn: Double,
        val zhX: Double = 0.0,
        val zhY: Double = 0.0,
        val hzX: Double = 0.0,
        val hzY: Double = 0.0,
        val azIn: Double = 0.0,
        val azOut: Double = 0.0
    ) {
        /**
         * Both transition lengths at or below 1e-6 count as zero, so rounding noise cannot turn a
         * plain circular curve into a spiral one. Zero or negative ls1 and ls2 also give true.
         */
        val isSimpleCircle: Boolean get() = ls1 <= 1e-6 && ls2 <= 1e-6
    }

}
