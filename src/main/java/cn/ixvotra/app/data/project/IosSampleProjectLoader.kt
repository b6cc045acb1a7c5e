/*
 * Turns a module schema into prefilled input from a bundled sample: the schema's moduleKey selects
 * a file name, the asset text is decoded by the payload codec, and the mapper fills fields and
 * rows. sampleFileNameFor and load read the same map, so any key that reports a file name is one
 * that load will try to open.
 */
package cn.ixvotra.app.data.project

import android.content.Context

/**
 * 从 assets 的 `ios_samples/` 目录读取按模块登记的 iOS 样例项目 JSON。
 *
 * 整份 JSON 通过 [StandardProjectPayloadCodec.parse] 解析，再以模块自身的主/子模块标签覆盖项目标识，
 * 交给 [ProjectPayloadMapper.restore] 还原为输入状态。未登记的模块或读取、解析失败时返回 null。
 */
object IosSampleProjectLoader {
    /**
     * This relative asset folder is joined with a mapped file name, so circle-layout opens
     * ios_samples/圆曲线放样.json.
     */
    private const val AssetDir = "ios_samples"

    /**
     * key = 模块的 moduleKey，value = `ios_samples/` 下的样例文件名。
     */
    private val sampleFiles: Map<String, String> = mapOf(
        "line-layout" to "直线放样.json",
        "circle-layout" to "圆曲线放样.json",
        "vertical-layout" to "竖曲线放样.json",
        "virtual-focus" to "虚焦点平曲线.json",
        "three-point" to "三点圆平曲线.json",
        "s-curve" to "S型曲线放样.json",
        "egg-curve" to "卵曲线放样.json",
        "compound" to "复曲线放样.json",
        "comprehensive" to "综合曲线放样.json",
        "combo" to "组合线型放样.json",
        "jd-full" to "交点法全线测设.json",
        "coord-forward" to "坐标正算.json",
        "coord-reverse" to "坐标反算.json",
        "coord-transform" to "坐标转换.json",
        "gauss-forward" to "高斯正算.json",
        "gauss-reverse" to "高斯反算.json",
        "zone-convert" to "换带计算.json",
        "forward-intersection" to "前方交会.json",
        "side-intersection" to "侧方交会.json",
        "resection" to "后方交会.json",
        "dist-resection" to "边长后方交会.json",
        "angle-dist-resection" to "边角后方交会.json",
        "area-calc" to "面积计算.json",
        "map-sheet" to "经纬度计算图幅号.json",
        "detail-survey" to "碎部点计算.json",
        "closed-traverse" to "闭合导线.json",
        "link-traverse" to "附合导线.json",
        "branch-traverse" to "支导线.json",
        "free-traverse" to "不定向导线.json",
        "closed-level" to "闭合水准.json",
        "link-level" to "附合水准.json",
        "branch-level" to "支水准.json",
        "grid-earthwork" to "方格网土方.json",
        "dtm-earthwork" to "三角网土方.json",
        "section-earthwork" to "断面法土方.json",
        "contour-earthwork" to "等高线土方标准.json",
        "contour-draw" to "等高线绘制.json",
        "ramp" to "ramp_sample.json",
    )

    /** 返回某个模块登记的样例文件名，未登记时为 null。 */
    internal fun sampleFileNameFor(moduleKey: String): String? = sampleFiles[moduleKey]

    /**
     * Failures while opening, reading or parsing give null rather than an exception, so callers
     * must treat null as having no sample.
     */
    fun load(context: Context, schema: ModuleProjectSchema): ModuleProjectInputState? {
        val fileName = sampleFiles[schema.moduleKey] ?: return null
        // runCatching also catches a missing asset, so a key mapped to an absent file gives the
        // same null as an unmapped key.
        val payload = runCatching {
            // use closes the reader even when parsing throws, and the whole file is read into one
            // string before decoding.
            context.assets.open("$AssetDir/$fileName").bufferedReader().use { reader ->
                StandardProjectPayloadCodec.parse(reader.readText())
            }
        }.getOrNull() ?: return null

        // The payload's stored module labels are replaced by the schema's, so the labels written
        // inside a sample file never reach the restored state.
        return ProjectPayloadMapper.restore(
            schema = schema,
            payload = payload.copy(
                mainModule = schema.mainModule,
                subModule = schema.subModule,
            ),
        )
    }
}
