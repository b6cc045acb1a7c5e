/*
 * Turns chat messages and uploaded files into local answers and pending actions for an assistant,
 * using the local project repository and the module catalog. answer routes a message by keyword to
 * a file query, a data query, module help or cloud help, and returns null when no keyword matches.
 * Uploads go through importFile and OCR text goes through importRecognizedText. Both guess a
 * target module with inferTarget and parse rows with recognizedTable, which uses the JD-specific
 * parser for "jd-full" and the schema-driven generic parser for every other module. A resulting
 * ImportRecognizedTable can be moved to another module with retarget, and saveRecognizedTable then
 * writes it as a standard project and returns an OpenProject action.
 */
package cn.ixvotra.app.data.ai

import android.content.Context
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.SubModule
import cn.ixvotra.app.data.project.ModuleProjectSchema
import cn.ixvotra.app.data.project.ModuleProjectSchemas
import cn.ixvotra.app.data.project.ProjectColumnSpec
import cn.ixvotra.app.data.project.ProjectValueSource
import cn.ixvotra.app.data.project.StandardProjectPayloadCodec
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class AiLocalAssistantTools(context: Context) {
    /**
     * Each instance builds its own repository from the given context, and every file lookup, save
     * and summary read below goes through it.
     */
    private val repository = ProjectRepository(context)
    /**
     * withZone supplies the zone needed when the formatted value carries none, such as an Instant,
     * so file times show as month-day hour:minute in the device's zone.
     */
    private val formatter = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())

    /**
     * The branches are checked in order and the first hit wins, so a message with both a file word
     * and a data word, for example "查找 统计", is answered as a file query. Matching runs on the
     * lowercased, normalized text.
     */
    fun answer(message: String): AiLocalResult? {
        val normalized = message.normalized()
        return when {
            normalized.containsAny("查文件", "找文件", "查找", "打开文件", "打开项目", "本地文件", "本地项目", "最近文件", "最近保存") -> queryFiles(message)
            normalized.containsAny("查数据", "查询数据", "项目数据", "文件数据", "统计") -> queryData(message)
            normalized.containsAny("使用帮助", "怎么用", "如何使用", "怎么录入", "需要哪些参数", "模块帮助", "help", "usage") -> queryHelp(message)
            normalized.containsAny("云操作", "云端", "上传到云", "同步") -> cloudHelp()
            else -> null
        }
    }

    /**
     * The checks run in a fixed order: image, JSON, point cloud, text table, then a plain save. A
     * JSON file that is neither a standard payload nor named after a module falls through to the
     * plain save, and so does a text table that yields no rows.
     */
    fun importFile(fileName: String, bytes: ByteArray, mimeType: String? = null): AiLocalResult {
        val extension = fileName.extension()
        // Images are not saved here; the reply only tells the user to wait for OCR, whose text is
        // expected to come back through importRecognizedText.
        if (extension in imageExtensions || mimeType.orEmpty().startsWith("image/")) {
            return AiLocalResult(
                "上传图片：$fileName",
                "已选择图片，请等待 OCR 识别完成。"
            )
        }
        if (extension == "json") {
            val text = bytes.toString(Charsets.UTF_8)
            val payload = StandardProjectPayloadCodec.parse(text)
            if (payload != null) {
                val moduleKey = ModuleCatalog.normalizeSubModuleKey(payload.subModule)
                val moduleName = readableModuleName(moduleKey)
                // The name taken from the returned item, not the uploaded name, goes into the
                // action, because the repository may store the file under a different name when
                // overwrite is false.
                val item = repository.saveIncomingFile(
                    fileName = fileName.ensureExtension("json"),
                    bytes = bytes,
                    overwrite = false
                )
                return AiLocalResult(
                    title = "上传文件：$fileName",
                    reply = "已识别为系统项目文件：${moduleName}，包含 ${payload.data.size} 行数据、${payload.parameters.size} 个参数。确认后可直接打开。",
                    pendingAction = AiPendingAction.OpenProject(item.fileName, moduleKey, moduleName)
                )
            }
            // Only reached when the JSON does not parse as a standard payload; the module is then
            // guessed from the file name alone, and a blank key means no guess.
            val inferredModuleKey = ModuleCatalog.inferSubModuleKeyFromFileName(fileName)
            if (inferredModuleKey.isNotBlank()) {
                val item = repository.saveIncomingFile(
                    fileName = fileName.ensureExtension("json"),
                    bytes = bytes,
                    overwrite = false
                )
                val moduleName = readableModuleName(inferredModuleKey)
                return AiLocalResult(
                    title = "上传文件：$fileName",
                    reply = "已按文件名识别为 ${moduleName} 项目，确认后可尝试打开。",
                    pendingAction = AiPendingAction.OpenProject(item.fileName, inferredModuleKey, moduleName)
                )
            }
        }
        if (extension in pointCloudExtensions) {
            val item = repository.saveIncomingFile(fileName, bytes, overwrite = false)
            return AiLocalResult(
                title = "上传文件：$fileName",
                reply = "已识别为点云/模型文件，保存到本地点云文件夹。确认后可进入点云浏览模块。",
                pendingAction = AiPendingAction.OpenPointCloud(item.fileName)
            )
        }
        if (extension in textTableExtensions) {
            val text = bytes.toString(Charsets.UTF_8)
            // The file name is combined with the content for inference, so a CSV named after a
            // module can steer the target even when its cells carry no hint words.
            val target = inferTarget(text, fileName)
            val recognized = recognizedTable(text, target.moduleKey)
            if (recognized.rows.isNotEmpty()) {
                return AiLocalResult(
                    title = "上传文件：$fileName",
                    reply = "已从文件中识别出 ${recognized.rows.size} 行表格数据，当前目标模块为 ${target.moduleName}。可切换目标后导入录入界面。",
                    pendingAction = AiPendingAction.ImportRecognizedTable(
                        sourceName = fileName,
                        moduleKey = target.moduleKey,
                        moduleName = target.moduleName,
                        rows = recognized.rows,
                        parameters = recognized.parameters
                    )
                )
            }
        }
        val item = repository.saveIncomingFile(fileName, bytes, overwrite = false)
        return AiLocalResult(
            title = "上传文件：$fileName",
            reply = "文件已保存到本地${item.category}文件夹。该格式暂不能自动填充模块录入界面，可在文件管理中预览或分享。"
        )
    }

    /**
     * An explicit target key is normalized and must be one of importTargets; an unknown key is
     * ignored and the target is inferred from the text instead, never rejected.
     */
    fun importRecognizedText(sourceName: String, text: String, targetModuleKey: String? = null): AiLocalResult {
        val target = targetModuleKey
            ?.let { moduleKey -> importTargets.find { it.moduleKey == ModuleCatalog.normalizeSubModuleKey(moduleKey) } }
            ?: inferTarget(text, sourceName)
        val recognized = recognizedTable(text, target.moduleKey)
        if (recognized.rows.isEmpty()) {
            return AiLocalResult(
                title = "图片识别：$sourceName",
                reply = "OCR 已完成，但没有识别到可导入的表格行。\n\n识别文本预览：\n${text.trim().take(600)}"
            )
        }
        return AiLocalResult(
            title = "图片识别：$sourceName",
            reply = "OCR 已识别出 ${recognized.rows.size} 行可导入数据，当前目标模块为 ${target.moduleName}。确认后会生成本地项目并打开录入界面。",
            pendingAction = AiPendingAction.ImportRecognizedTable(
                sourceName = sourceName,
                moduleKey = target.moduleKey,
                moduleName = target.moduleName,
                rows = recognized.rows,
                parameters = recognized.parameters
            )
        )
    }

    /**
     * The rows are rebuilt as plain text, one line per row with values joined by spaces in column
     * order, and parsed again with the new module's schema. An unknown target returns the action
     * unchanged. If reparsing finds nothing, the old rows are kept under the new module, but
     * parameters are always replaced.
     */
    fun retarget(action: AiPendingAction.ImportRecognizedTable, targetModuleKey: String): AiPendingAction.ImportRecognizedTable {
        val target = importTargets.find { it.moduleKey == ModuleCatalog.normalizeSubModuleKey(targetModuleKey) }
            ?: return action
        val sourceText = action.rows.joinToString("\n") { row -> row.values.joinToString(" ") }
        val recognized = recognizedTable(sourceText, target.moduleKey)
        return action.copy(
            moduleKey = target.moduleKey,
            moduleName = target.moduleName,
            rows = recognized.rows.ifEmpty { action.rows },
            parameters = recognized.parameters
        )
    }

    fun saveRecognizedTable(action: AiPendingAction.ImportRecognizedTable): AiPendingAction.OpenProject {
        // The main module comes from the schema when there is one, then from the catalog group
        // that owns the sub-module, and is an empty string if neither knows the key.
        val schema = ModuleProjectSchemas.find(action.moduleKey)
        val mainModule = schema?.mainModule
            ?: ModuleCatalog.findSubModule(action.moduleKey)?.first?.key.orEmpty()
        // Example: "scan.png" gives "scan" and a file name of "scan_闭合导线". ".png" gives a blank
        // base, so "AI识别数据" is used. A name without a dot is kept whole.
        val baseName = action.sourceName.substringBeforeLast('.', action.sourceName).ifBlank { "AI识别数据" }
        val item = repository.saveStandardProject(
            fileName = "${baseName}_${action.moduleName}",
            mainModule = mainModule,
            subModule = action.moduleKey,
            data = action.rows,
            parameters = action.parameters
        )
        return AiPendingAction.OpenProject(item.fileName, action.moduleKey, action.moduleName)
    }

    private fun queryFiles(message: String): AiLocalResult {
        // Intent words such as "最近"/"本地"/"保存" describe the request, not a file name
        val keywords = message.extractQueryTokens()
            .filterNot { it in fileIntentWords || it.contains("最近") || it.contains("本地") || it.contains("保存") }
        // When no keywords remain after filtering, every local file matches, so a bare request
        // lists the first eight files in repository order.
        val files = repository.listLocalFiles()
        if (files.isEmpty()) {
            return AiLocalResult(
                title = "查文件",
                reply = "本机还没有保存的项目或文件。可以先在模块里保存项目，或通过 AI 的“+”上传 JSON、CSV、图片、点云文件。"
            )
        }
        val matched = files
            .filter { keywords.isEmpty() || keywords.any { token -> it.matchesFileToken(token) } }
            .take(8)
        if (matched.isEmpty()) {
            return AiLocalResult(
                title = "查文件",
                reply = "未找到匹配文件。可以按文件名、模块名或文件类型继续查询；也可以说“列出最近保存的文件”。"
            )
        }
        val lines = matched.mapIndexed { index, item ->
            "${index + 1}. ${item.fileName} · ${item.category}${item.moduleSuffix()} · ${ProjectRepository.formatFileSize(item.sizeBytes)} · ${formatter.format(item.updatedAt)}"
        }
        // Only the first matched file in the "项目" category is considered for an open action. If
        // its summary has no sub-module, no action is offered, even when a later project has one.
        val actionItem = matched.firstOrNull { it.category == "项目" }
        val pending = actionItem?.let { item ->
            repository.readProjectSummary(item.file)?.subModule
                ?.takeIf { it.isNotBlank() }
                ?.let { subModule ->
                    AiPendingAction.OpenProject(
                        fileName = item.fileName,
                        moduleKey = ModuleCatalog.normalizeSubModuleKey(subModule),
                        moduleName = readableModuleName(subModule)
                    )
                }
        }
        val suffix = if (pending == null) "" else "\n\n已选中最匹配的项目，确认后可打开。"
        return AiLocalResult(
            title = "查文件",
            reply = "找到这些本地文件：\n${lines.joinToString("\n")}$suffix",
            pendingAction = pending
        )
    }

    private fun queryData(message: String): AiLocalResult {
        val keywords = message.extractQueryTokens()
        // A project matches when any token appears in its file name, its raw module key or its
        // readable module name. At most five projects are summarised.
        val projects = repository.listProjects()
            .filter { item ->
                keywords.isEmpty() || keywords.any { token ->
                    item.fileName.contains(token, ignoreCase = true) ||
                        item.module.contains(token, ignoreCase = true) ||
                        readableModuleName(item.module).contains(token, ignoreCase = true)
                }
            }
            .take(5)
        if (projects.isEmpty()) {
            return AiLocalResult(
                title = "查数据",
                reply = "未找到可查询的本地项目数据。请先保存项目，或上传系统支持的 JSON/CSV/图片。"
            )
        }
        val lines = projects.mapNotNull { item ->
            val payload = repository.readStandardProject(item.file) ?: return@mapNotNull null
            // Each summary shows at most two rows and the first five entries of each row, or
            // "无表格行" when the project has no rows.
            val firstRows = payload.data.take(2).joinToString("\n") { row ->
                row.entries.take(5).joinToString("，") { "${it.key}=${it.value}" }
            }.ifBlank { "无表格行" }
            "【${item.fileName}】${readableModuleName(payload.subModule)}：${payload.data.size} 行，参数 ${payload.parameters.size} 个\n$firstRows"
        }
        return AiLocalResult(
            title = "查数据",
            reply = "本地项目数据摘要：\n\n${lines.joinToString("\n\n")}"
        )
    }

    private fun queryHelp(message: String): AiLocalResult {
        val moduleMatch = findMentionedModule(message)
        // Without a recognised module, the reply lists every group with its sub-module names so
        // the user can ask again about one of them.
        if (moduleMatch == null) {
            val modules = ModuleCatalog.groups.joinToString("\n") { group ->
                "${group.name}：${group.subModules.joinToString("、") { it.name }}"
            }
            return AiLocalResult(
                title = "使用帮助",
                reply = "当前可查询这些模块使用说明：\n\n$modules\n\n可以继续问“交点法全线测设怎么用”“方格网土方需要哪些参数”。"
            )
        }
        val (_, module) = moduleMatch
        val schema = ModuleProjectSchemas.find(module.key)
        // A module without a schema still gets help, with an empty input section.
        val inputSummary = schema?.describeSchema().orEmpty()
        return AiLocalResult(
            title = "${module.name} 使用帮助",
            reply = buildString {
                appendLine(module.name)
                appendLine()
                appendLine("用途：${module.description}")
                appendLine()
                appendLine("录入要点：")
                appendLine(inputSummary)
                appendLine()
                append("操作：进入“成果/模块”选择该模块，录入或通过 AI 上传 JSON、CSV、截图识别数据后导入，点击计算查看表格和图形结果。")
            },
            pendingAction = AiPendingAction.OpenModule(module.key, module.name)
        )
    }

    private fun cloudHelp(): AiLocalResult {
        return AiLocalResult(
            title = "云操作",
            reply = "AI 可协助说明云端文件操作：\n" +
                "1. 在文件管理中上传本地项目/成果到云端文件夹。\n" +
                "2. 从云端下载项目到本地后打开模块。\n" +
                "3. 查询本地文件时，AI 会优先给出可打开的本地项目。\n\n" +
                "涉及真实上传、下载、删除时仍会在文件管理中由你确认。"
        )
    }

    private fun findMentionedModule(message: String): Pair<ModuleGroup, SubModule>? {
        // Direct matches on a module's name, key or readable name are tried first, across all
        // sub-modules in catalog order, and the first hit wins.
        val direct = ModuleCatalog.allSubModules.find { (_, module) ->
            message.contains(module.name, ignoreCase = true) ||
                message.contains(module.key, ignoreCase = true) ||
                message.contains(readableModuleName(module.key), ignoreCase = true)
        }
        if (direct != null) return direct
        // Aliases are a fallback for phrases that differ from catalog names. The map keeps
        // insertion order, so the first alias contained in the message decides.
        val aliasKey = aliasToModule.entries.firstOrNull { message.contains(it.key, ignoreCase = true) }?.value
        return aliasKey?.let(ModuleCatalog::findSubModule)
    }

    private fun ModuleProjectSchema.describeSchema(): String {
        // Row columns take precedence; only a schema without them lists its Data-sourced fields
        // instead. The parameter line is dropped when there are no parameter fields.
        val columns = if (rowColumns.isNotEmpty()) {
            "表格列：${rowColumns.joinToString("、") { it.label }}"
        } else {
            "数据项：${fields.filter { it.source == ProjectValueSource.Data }.joinToString("、") { it.label }}"
        }
        val parameters = parameterFields.takeIf { it.isNotEmpty() }
            ?.let { "参数：${it.joinToString("、") { param -> param.label }}" }
            .orEmpty()
        return listOf(columns, parameters).filter { it.isNotBlank() }.joinToString("\n")
    }

    private fun inferTarget(text: String, fileName: String): AiImportTarget {
        // The text is lowercased, so the hint words below are written in lowercase, and "道路测设" is
        // already rewritten to "全线测设".
        val source = "$fileName\n$text".normalized()
        val stationCount = stationPattern.findAll(source).count()
        // looseStationPattern also accepts a station with the "+" missing, such as "K1 250.5", so
        // these are counted separately from proper stations.
        val looseStationCount = looseStationPattern.findAll(source).count()
        val hasJdHints = source.containsAny("交点法", "jd", "桩号", "曲线各部分", "r1", "ls1")
        // && binds tighter than ||, so jd-full is chosen on any JD hint, or on four or more
        // stations of either kind together with a coordinate or curve word. Order matters because
        // the later checks overlap. Every key passed to single must occur exactly once in
        // importTargets, or an exception is thrown. grid-earthwork is the default.
        return when {
            hasJdHints || stationCount >= 4 && source.containsAny("x", "y", "n", "e", "坐标", "曲线", "交点") ||
                looseStationCount >= 4 && source.containsAny("x", "y", "n", "e", "坐标", "曲线", "交点") -> importTargets.single { it.moduleKey == "jd-full" }
            source.containsAny("闭合导线", "导线", "测站", "边长") -> importTargets.single { it.moduleKey == "closed-traverse" }
            source.containsAny("水准", "高差", "视距") -> importTargets.single { it.moduleKey == "closed-level" }
            source.containsAny("面积", "多边形") -> importTargets.single { it.moduleKey == "area-calc" }
            source.containsAny("坐标转换", "源x", "目标x") -> importTargets.single { it.moduleKey == "coord-transform" }
            source.containsAny("碎部", "方位角", "距离") -> importTargets.single { it.moduleKey == "detail-survey" }
            else -> importTargets.single { it.moduleKey == "grid-earthwork" }
        }
    }

    private fun recognizedTable(text: String, moduleKey: String): RecognizedTable {
        val normalizedModule = ModuleCatalog.normalizeSubModuleKey(moduleKey)
        // A module without a schema gives no rows, so importRecognizedText reports that nothing
        // was found.
        val schema = ModuleProjectSchemas.find(normalizedModule) ?: return RecognizedTable(emptyList())
        return if (normalizedModule == "jd-full") {
            val specialized = parseJdRows(text)
            // The JD parser is preferred. Only when it finds nothing are generic rows kept, and
            // then only those that pass looksLikeJdRow, which reads the col1–col3 keys.
            if (specialized.isNotEmpty()) {
                RecognizedTable(specialized)
            } else {
                val generated = parseGenericRows(text, schema)
                RecognizedTable(generated.filter { it.looksLikeJdRow() })
            }
        } else {
            RecognizedTable(parseGenericRows(text, schema))
        }
    }

    /**
     * Two passes build one map per JD label with keys col0 to col6, in the order name, station,
     * X/N, Y/E, radius and two spiral lengths. The first pass handles JD entries whose values all
     * sit on one line. The second handles labels that the first pass skipped.
     */
    private fun parseJdRows(text: String): List<Map<String, String>> {
        val cleanLines = text.lines()
            .map { it.replace("，", " ").replace(",", " ").trim() }
            .filter { it.isNotBlank() }
        val rows = mutableListOf<Map<String, String>>()
        val jdPattern = Regex("""\b(JD\s*\d+|JD\d+)\b""", RegexOption.IGNORE_CASE)
        // Example: "JD3 K1+250.5 X=3456789.123 Y=512345.678 R 800 Ls1 120 Ls2 120" gives station
        // K1+250.5. X and Y are read from their labels, the radius is 800, and the numbers after
        // "Ls1" are 120, 2 and 120, so col5 and col6 are both 120.
        cleanLines.forEach { line ->
            val jdName = jdPattern.find(line)?.value?.replace(" ", "") ?: return@forEach
            // The station alternative comes first, so "K1+250.5" is captured as one token rather
            // than as two numbers. Tokens with "+" are then split off as the station. The JD name is
            // taken out first, so its number is not read as a coordinate.
            val numberTokens = Regex("""K?\d+\+\d+(?:\.\d+)?|-?\d+(?:\.\d+)?""")
                .findAll(line.replace(jdPattern, " "))
                .map { it.value }
                .toList()
            val decimals = numberTokens.filterNot { it.contains("+") }
            val station = numberTokens.firstOrNull { it.contains("+") }.orEmpty()
            val xIndex = line.indexOf("X", ignoreCase = true)
            val yIndex = line.indexOf("Y", ignoreCase = true)
            // A labelled value is read starting at the label's position. Without labels, the first
            // two non-station numbers become X and Y.
            val x = if (xIndex >= 0) decimalPattern.find(line, xIndex)?.value.orEmpty() else decimals.getOrNull(0).orEmpty()
            val y = if (yIndex >= 0) decimalPattern.find(line, yIndex)?.value.orEmpty() else decimals.getOrNull(1).orEmpty()
            // This matches an uppercase R, R1, R2 or Ry label, allows up to three words in
            // between, and takes the first number that follows. If there is no such label, the
            // radius is guessed from the line's numbers.
            val radius = Regex("""\bR[12yY]?\b(?:\s+\S+){0,3}?\s+(-?\d+(?:\.\d+)?)""").find(line)
                ?.groupValues?.getOrNull(1)
                ?: decimals.inferRadius(x, y)
            // Only the text after the first Ls label is scanned. Up to three numbers are kept, and
            // the first and last become col5 and col6, so a single Ls value fills both.
            val afterLs = Regex("""\bLs1\b|\bLs2\b|\bLs\b""", RegexOption.IGNORE_CASE).find(line)
                ?.let { line.substring(it.range.last + 1) }
                .orEmpty()
            val lsValues = decimalPattern.findAll(afterLs).map { it.value }.take(3).toList()
            // A line with a JD label but no station, X or Y yields no row here and is left to the
            // second pass.
            if (station.isNotBlank() && x.isNotBlank() && y.isNotBlank()) {
                rows += mapOf(
                    "col0" to jdName,
                    "col1" to station,
                    "col2" to x,
                    "col3" to y,
                    "col4" to radius,
                    "col5" to lsValues.firstOrNull().orEmpty(),
                    "col6" to lsValues.lastOrNull().orEmpty()
                )
            }
        }
        // Second pass: JD entries whose values are spread over the following lines
        val known = rows.mapNotNull { it["col0"] }.toSet()
        cleanLines.forEachIndexed { index, line ->
            val jdName = jdPattern.find(line)?.value?.replace(" ", "") ?: return@forEachIndexed
            if (jdName in known) return@forEachIndexed
            // The window holds the label's line and up to eleven lines after it, so it can reach
            // into the next JD entry's lines when entries are short.
            val nearby = cleanLines.subList(index, minOf(cleanLines.size, index + 12))
            val station = nearby.firstNotNullOfOrNull { stationPattern.find(it)?.value }.orEmpty()
            // Only a number with at least four integer digits counts as a coordinate here. This
            // keeps small values such as radii or point numbers out of N/E. The first such number
            // at or after the row's label is taken, so N and E on one line stay apart.
            val nValue = nearby.firstNotNullOfOrNull { row ->
                row.takeIf { it.contains("X", ignoreCase = true) || it.contains("N", ignoreCase = true) }
                    ?.let { "-?\\d{4,}(?:\\.\\d+)?".toRegex().find(it, it.indexOfAny(charArrayOf('X', 'N'), ignoreCase = true))?.value }
            }.orEmpty()
            val eValue = nearby.firstNotNullOfOrNull { row ->
                row.takeIf { it.contains("Y", ignoreCase = true) || it.contains("E", ignoreCase = true) }
                    ?.let { "-?\\d{4,}(?:\\.\\d+)?".toRegex().find(it, it.indexOfAny(charArrayOf('Y', 'E'), ignoreCase = true))?.value }
            }.orEmpty()
            // The radius candidates are all numbers in the window except the chosen N and E and
            // any number found inside the station text. The spiral columns stay empty in this
            // pass.
            val decimals = nearby.flatMap { row -> decimalPattern.findAll(row).map { it.value }.toList() }
                .filterNot { it == nValue || it == eValue || station.contains(it) }
            if (station.isNotBlank() && nValue.isNotBlank() && eValue.isNotBlank()) {
                rows += mapOf(
                    "col0" to jdName,
                    "col1" to station,
                    "col2" to nValue,
                    "col3" to eValue,
                    "col4" to decimals.inferRadius(nValue, eValue),
                    "col5" to "",
                    "col6" to ""
                )
            }
        }
        return rows
    }

    private fun parseGenericRows(text: String, schema: ModuleProjectSchema): List<Map<String, String>> {
        // Without row columns, the schema's Data fields become columns, keeping their keys,
        // labels, project keys and defaults.
        val columns = schema.rowColumns.ifEmpty {
            schema.fields
                .filter { it.source == ProjectValueSource.Data }
                .map { ProjectColumnSpec(it.key, it.label, it.projectKey, it.defaultValue) }
        }
        if (columns.isEmpty()) return emptyList()
        val lines = text.lines()
            .map { it.replace(",", " ").replace("，", " ").replace("|", " ").trim() }
            .filter { it.isNotBlank() }
            .filter { line -> Regex("""-?\d+(?:\.\d+)?|K?\d+\+\d+(?:\.\d+)?""").containsMatchIn(line) }
        return lines.mapNotNull { line ->
            val values = Regex("""K?\d+\+\d+(?:\.\d+)?|[A-Za-z\u4e00-\u9fa5_][A-Za-z0-9\u4e00-\u9fa5_\-]*|-?\d+(?:\.\d+)?""")
                .findAll(line)
                .map { it.value }
                .filterNot { it in ignoredHeaderTokens }
                .toList()
            if (values.isEmpty()) return@mapNotNull null
            val normalized = linkedMapOf<String, String>()
            // Values are assigned to columns by position. Example: with columns point, X, Y, the
            // line "P1, 100.5, 200.25" fills all three. Extra values are dropped and missing
            // columns are left out of the map.
            columns.take(minOf(columns.size, values.size)).forEachIndexed { index, column ->
                normalized[column.projectKey] = values[index]
            }
            normalized.takeIf { row -> row.values.any { it.isNotBlank() } }
        }.take(200)
    }

    /**
     * A project's sub-module is read from disk only when neither the name nor the category
     * matched. Files without a readable summary then fail the match.
     */
    private fun LocalFileItem.matchesFileToken(token: String): Boolean {
        if (fileName.contains(token, ignoreCase = true) || category.contains(token, ignoreCase = true)) return true
        val subModule = repository.readProjectSummary(file)?.subModule ?: return false
        return readableModuleName(subModule).contains(token, ignoreCase = true)
    }

    private fun LocalFileItem.moduleSuffix(): String {
        val moduleKey = repository.readProjectSummary(file)?.subModule.orEmpty()
        return moduleKey.takeIf { it.isNotBlank() }?.let { " · ${readableModuleName(it)}" }.orEmpty()
    }

    /**
     * Only whitespace and the listed punctuation split tokens, so an unspaced Chinese request
     * stays one token. For example, "查找最近的闭合导线" becomes "最近的闭合导线", which queryFiles then drops for
     * containing "最近", and so every file is listed.
     */
    private fun String.extractQueryTokens(): List<String> = replace("帮我", "")
        .replace("查询", "")
        .replace("查找", "")
        .split(Regex("""\s+|，|,|。|：|:|“|”|"|'"""))
        .map { it.trim() }
        .filter { token -> token.length >= 2 && token !in genericQueryWords }

    /**
     * Lowercasing with Locale.ROOT keeps results independent of the device language. The rewrite
     * lets both phrasings of road staking hit the same keywords.
     */
    private fun String.normalized(): String = lowercase(Locale.ROOT).replace("道路测设", "全线测设")

    private fun String.containsAny(vararg values: String): Boolean = values.any { contains(it, ignoreCase = true) }

    /**
     * A name without a dot gives an empty extension, which matches none of the extension sets.
     */
    private fun String.extension(): String = substringAfterLast('.', "").lowercase(Locale.ROOT)

    /**
     * Example: "a.JSON" is kept as is, and "a" becomes "a.json".
     */
    private fun String.ensureExtension(extension: String): String {
        return if (endsWith(".$extension", ignoreCase = true)) this else "$this.$extension"
    }

    /**
     * A value of at least 100 that is a multiple of 500 is preferred; otherwise the first value
     * from 100 to 10000 is used; otherwise the result is empty. Example: from ["1", "1500",
     * "120"], 1500 is chosen. From ["1", "600"], the result is 600.
     */
    private fun List<String>.inferRadius(n: String, e: String): String {
        val values = filterNot { it == n || it == e }.mapNotNull { value -> value.toDoubleOrNull()?.let { value to it } }
        return values.firstOrNull { it.second >= 100.0 && it.second % 500.0 == 0.0 }?.first
            ?: values.firstOrNull { it.second >= 100.0 && it.second <= 10000.0 }?.first
            ?: ""
    }

    private fun Map<String, String>.looksLikeJdRow(): Boolean {
        val station = this["col1"].orEmpty()
        val n = this["col2"]?.toDoubleOrNull() ?: return false
        val e = this["col3"]?.toDoubleOrNull() ?: return false
        // The station must match the pattern in full, and both coordinates need an absolute value
        // of at least 1000, so small counts or radii are not read as N/E.
        return station.matches(stationPattern) && kotlin.math.abs(n) >= 1000.0 && kotlin.math.abs(e) >= 1000.0
    }

    companion object {
        private val imageExtensions = setOf("png", "jpg", "jpeg", "webp", "bmp")
        private val pointCloudExtensions = setOf("ply", "obj", "las", "pcd", "stl")
        private val textTableExtensions = setOf("csv", "txt", "tsv")
        private val genericQueryWords = setOf("查文件", "查数据", "查找", "帮我", "使用帮助", "怎么使用", "怎么用", "模块", "文件", "数据", "项目", "和文件")
        private val fileIntentWords = setOf("查文件", "找文件", "查找", "打开文件", "打开项目", "本地文件", "本地项目", "最近文件", "最近保存", "项目文件", "项目和文件")
        private val stationPattern = Regex("""K?\d+\+\d+(?:\.\d+)?""")
        private val looseStationPattern = Regex("""\bk\s*\d+\s+\d+(?:\.\d+)?""", RegexOption.IGNORE_CASE)
        private val decimalPattern = Regex("""-?\d+(?:\.\d+)?""")
        /**
         * These tokens are matched exactly and case-sensitively, so a lowercase "x" in a row is
         * kept as a value.
         */
        private val ignoredHeaderTokens = setOf("点名", "交点", "桩号", "坐标", "X", "Y", "H", "高程", "距离", "内容", "项目")
        private val aliasToModule = mapOf(
            "交点法道路测设" to "jd-full",
            "交点法全线测设" to "jd-full",
            "闭合导线" to "closed-traverse",
            "闭合水准" to "closed-level",
            "方格网" to "grid-earthwork",
            "碎部点" to "detail-survey"
        )

        /**
         * The catalog is asked with the normalized key. The two fixed names apply only when the
         * catalog has no entry, and any other unknown key is returned unchanged.
         */
        fun readableModuleName(key: String): String {
            val normalized = ModuleCatalog.normalizeSubModuleKey(key)
            return ModuleCatalog.findSubModule(normalized)?.second?.name ?: when (key) {
                "traverse-loop" -> "闭合导线"
                "level-loop" -> "闭合水准"
                else -> key
            }
        }

        /**
         * These seven entries are the only targets that importRecognizedText, retarget and
         * inferTarget can select.
         */
        val importTargets = listOf(
            AiImportTarget("jd-full", "交点法全线测设"),
            AiImportTarget("coord-transform", "坐标转换"),
            AiImportTarget("detail-survey", "碎部点"),
            AiImportTarget("grid-earthwork", "方格网土方"),
            AiImportTarget("closed-traverse", "闭合导线"),
            AiImportTarget("closed-level", "闭合水准"),
            AiImportTarget("area-calc", "面积计算")
        )
    }

    /**
     * Every instance built in this class leaves parameters empty, so imported tables carry no
     * parameters, and retarget clears any that were set before.
     */
    private data class RecognizedTable(
        val rows: List<Map<String, String>>,
        val parameters: Map<String, String> = emptyMap()
    )
}
