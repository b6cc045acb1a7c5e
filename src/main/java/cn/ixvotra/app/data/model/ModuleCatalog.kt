/*
 * Defines a fixed catalog of survey calculation tools, arranged as six groups that each carry a
 * key, display name, icon label, colour and a list of sub-modules. Lookups take either a key or a
 * file name. Keys first pass through a legacy-key table, and file names through a sample-title
 * alias table. Both then resolve against `allSubModules`, which flattens `groups` into group and
 * sub-module pairs. All of this state is read-only and is built once when the object initialises,
 * with `groups` filled before `allSubModules` reads it.
 */
package cn.ixvotra.app.data.model

import androidx.compose.ui.graphics.Color

object ModuleCatalog {
    /**
     * List order is also the search order of `allSubModules`, so the first match found there
     * follows this order. Sub-module keys are what `findSubModule` compares against. If a key is
     * renamed, the old spelling stops resolving unless it is added to `normalizeSubModuleKey`.
     */
    val groups: List<ModuleGroup> = listOf(
        ModuleGroup(
            key = "curve",
            name = "曲线放样",
            iconLabel = "曲",
            color = Color(0xFFEA580C),
            subModules = listOf(
                SubModule("line-layout", "直线放样", "直线段逐桩坐标计算", "直"),
                SubModule("vertical-layout", "竖曲线放样", "纵断面竖曲线高程计算", "竖"),
                SubModule("circle-layout", "圆曲线放样", "圆曲线逐桩坐标计算", "圆"),
                SubModule("virtual-focus", "虚焦点平曲线", "虚焦点条件下的平曲线放样", "虚"),
                SubModule("three-point", "三点圆平曲线", "由三个已知点确定的圆曲线放样", "三"),
                SubModule("s-curve", "S型曲线放样", "反向缓和曲线(S型)放样计算", "S"),
                SubModule("egg-curve", "卵曲线放样", "卵型曲线放样计算", "卵"),
                SubModule("compound", "复曲线放样", "同向不同半径圆曲线组合放样", "复"),
                SubModule("comprehensive", "综合曲线放样", "缓和曲线+圆曲线完整计算", "综"),
                SubModule("combo", "组合线型放样", "直线-圆-缓和曲线组合线型放样", "组"),
                SubModule("ramp", "立交匝道平曲线", "立交匝道平曲线逐桩坐标计算", "匝"),
                SubModule("jd-full", "交点法全线测设", "基于交点坐标法推算全线逐桩坐标", "交"),
            ),
        ),
        ModuleGroup(
            key = "base-measure",
            name = "基础测量",
            iconLabel = "测",
            color = Color(0xFF2563EB),
            subModules = listOf(
                SubModule("coord-forward", "坐标正算", "已知起点坐标、方位角和距离，推算目标点", "正"),
                SubModule("coord-reverse", "坐标反算", "已知两点坐标，计算方位角和水平距离", "反"),
                SubModule("gauss-forward", "高斯正算", "大地坐标(B,L)转高斯平面坐标(X,Y)", "高"),
                SubModule("gauss-reverse", "高斯反算", "高斯平面坐标(X,Y)转大地坐标(B,L)", "反"),
                SubModule("zone-convert", "换带计算", "不同投影带之间的坐标换算", "带"),
                SubModule("coord-transform", "坐标转换", "BJ54/CGCS2000/WGS84坐标系互转", "转"),
                SubModule("forward-intersection", "前方交会", "利用两个已知点的观测角度交会计算", "前"),
                SubModule("side-intersection", "侧方交会", "一个已知点和一个未知点观测角度计算", "侧"),
                SubModule("resection", "后方交会", "单角/测边/角边后方交会计算", "后"),
                SubModule("dist-resection", "边长后方交会", "通过测量距离进行的后方交会", "边"),
                SubModule("angle-dist-resection", "边角后方交会", "结合角度和距离的后方交会", "角"),
                SubModule("area-calc", "面积计算", "坐标点序列围成的多边形面积计算", "面"),
                SubModule("map-sheet", "图幅计算", "经纬度或平面坐标计算标准图幅号", "图"),
                SubModule("detail-survey", "碎部点计算", "极坐标法碎部点坐标计算", "碎"),
            ),
        ),
        ModuleGroup(
            key = "point-cloud",
            name = "点云处理",
            iconLabel = "点",
            color = Color(0xFF0F766E),
            subModules = listOf(
                SubModule("point-cloud-process", "点云处理", "点云数据后处理与编辑", "处"),
                SubModule("point-cloud-viewer", "点云浏览", "纯浏览模式，支持 PLY/OBJ/LAS 格式", "看"),
            ),
        ),
        ModuleGroup(
            key = "earthwork",
            name = "土方计算",
            iconLabel = "土",
            color = Color(0xFFCA8A04),
            subModules = listOf(
                SubModule("grid-earthwork", "方格网土方", "基于方格网的地面与设计高程计算", "格"),
                SubModule("dtm-earthwork", "三角网土方", "基于TIN三角网的精确土方量统计", "三"),
                SubModule("section-earthwork", "断面法土方", "沿线路横断面挖填面积与土方量计算", "断"),
                SubModule("contour-earthwork", "等高线土方", "从等高线DXF解析高程并计算挖填方量", "等"),
            ),
        ),
        ModuleGroup(
            key = "adjust",
            name = "测量平差",
            iconLabel = "差",
            color = Color(0xFF7C3AED),
            subModules = listOf(
                SubModule("closed-traverse", "闭合导线", "简易平差法 · 闭合导线平差计算", "闭"),
                SubModule("link-traverse", "附合导线", "简易平差法 · 附合导线平差计算", "附"),
                SubModule("branch-traverse", "支导线", "简易平差法 · 支导线坐标计算", "支"),
                SubModule("free-traverse", "不定向导线", "简易平差法 · 不定向导线计算", "不"),
                SubModule("closed-level", "闭合水准", "简易平差法 · 闭合水准路线平差", "水"),
                SubModule("link-level", "附合水准", "简易平差法 · 附合水准路线平差", "准"),
                SubModule("branch-level", "支水准", "简易平差法 · 支水准路线计算", "支"),
            ),
        ),
        ModuleGroup(
            key = "terrain",
            name = "地形图",
            iconLabel = "图",
            color = Color(0xFF0891B2),
            subModules = listOf(
                SubModule("contour-draw", "等高线绘制", "基于DTM自动追踪绘制等高线", "等"),
                SubModule("dwg-viewer", "DWG查看器", "DXF/DWG文件查看与浏览", "DWG"),
            ),
        ),
    )

    // Maps older sub-module keys to their current keys; unknown keys pass through unchanged.
    fun normalizeSubModuleKey(key: String): String =
        when (key) {
            "virtual-focus-layout" -> "virtual-focus"
            "three-point-layout" -> "three-point"
            "s-curve-layout" -> "s-curve"
            "egg-layout" -> "egg-curve"
            "compound-curve-layout" -> "compound"
            "compound-full-layout" -> "comprehensive"
            "combo-layout" -> "combo"
            "interchange-layout" -> "ramp"
            "jd-full-layout" -> "jd-full"
            "map-sheet-geo", "map-sheet-coord" -> "map-sheet"
            else -> key
        }

    /**
     * Returns the owning group together with the sub-module, or null when no sub-module has the
     * normalised key. For example, "egg-layout" becomes "egg-curve" and yields the curve-layout
     * group paired with its egg-curve entry, while "unknown" yields null.
     */
    fun findSubModule(key: String): Pair<ModuleGroup, SubModule>? {
        // Normalising first lets keys stored under older names still resolve to the current entry.
        val normalized = normalizeSubModuleKey(key)
        // This is a linear scan over the 41 flattened entries, and every key in the catalog is
        // distinct, so at most one entry can match.
        return allSubModules.firstOrNull { it.second.key == normalized }
    }

    /**
     * This must stay below `groups`, because object properties initialise in declaration order. If
     * it were placed above, `groups` would still be null when `flatMap` runs. Each pair keeps a
     * reference to its group, so callers get the group colour and name without a second lookup.
     */
    val allSubModules: List<Pair<ModuleGroup, SubModule>> =
        groups.flatMap { group -> group.subModules.map { group to it } }

    /**
     * Returns an empty string, not null, when neither the alias table nor any display name
     * matches. For example, "notes.txt" gives "".
     */
    fun inferSubModuleKeyFromFileName(fileName: String): String {
        // Passing `fileName` as the fallback keeps the whole name when there is no dot, and only
        // the last extension is removed. For example, "a.b.json" becomes "a.b", and " 坐标正算 .csv"
        // trims to "坐标正算".
        val baseName = fileName.substringBeforeLast('.', fileName).trim()
        // The alias table is consulted before exact display-name matching, because some sample
        // titles differ from catalog names. For example, "ramp_sample.dat" gives "ramp" and
        // "经纬度计算图幅号.json" gives "map-sheet", both through aliases. "立交匝道平曲线.json" has no alias, so
        // it falls through to the name match, which also gives "ramp".
        return sampleTitleAliases[baseName]
            ?: allSubModules.firstOrNull { it.second.name == baseName }?.second?.key
            ?: ""
    }

    // Sample file titles mapped to the sub-module keys they belong to.
    private val sampleTitleAliases = mapOf(
        "直线放样" to "line-layout",
        "圆曲线放样" to "circle-layout",
        "竖曲线放样" to "vertical-layout",
        "虚焦点平曲线" to "virtual-focus",
        "三点圆平曲线" to "three-point",
        "S型曲线放样" to "s-curve",
        "卵曲线放样" to "egg-curve",
        "复曲线放样" to "compound",
        "综合曲线放样" to "comprehensive",
        "组合线型放样" to "combo",
        "交点法全线测设" to "jd-full",
        "坐标正算" to "coord-forward",
        "坐标反算" to "coord-reverse",
        "坐标转换" to "coord-transform",
        "高斯正算" to "gauss-forward",
        "高斯反算" to "gauss-reverse",
        "换带计算" to "zone-convert",
        "前方交会" to "forward-intersection",
        "侧方交会" to "side-intersection",
        "后方交会" to "resection",
        "边长后方交会" to "dist-resection",
        "边角后方交会" to "angle-dist-resection",
        "面积计算" to "area-calc",
        "经纬度计算图幅号" to "map-sheet",
        "碎部点计算" to "detail-survey",
        "闭合导线" to "closed-traverse",
        "附合导线" to "link-traverse",
        "支导线" to "branch-traverse",
        "不定向导线" to "free-traverse",
        "闭合水准" to "closed-level",
        "附合水准" to "link-level",
        "支水准" to "branch-level",
        "方格网土方" to "grid-earthwork",
        "三角网土方" to "dtm-earthwork",
        "断面法土方" to "section-earthwork",
        "等高线土方标准" to "contour-earthwork",
        "等高线绘制" to "contour-draw",
        "ramp_sample" to "ramp",
    )
}
