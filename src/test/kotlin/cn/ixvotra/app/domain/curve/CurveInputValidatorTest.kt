/*
 * Checks CurveInputValidator against the line-layout schema. A complete set of inputs gives the
 * single success message. A blank spacing plus an end point on the start point gives a counted
 * list of both problems, followed by a fixed hint.
 */
package cn.ixvotra.app.domain.curve

import cn.ixvotra.app.data.project.ModuleProjectInputState
import cn.ixvotra.app.data.project.ModuleProjectSchemas
import org.junit.Assert.assertEquals
import org.junit.Test

class CurveInputValidatorTest {
    @Test
    fun lineLayoutPassesAndFails() {
        // The !! makes the test fail at once if the schema key is not registered.
        val schema = ModuleProjectSchemas.find("line-layout")!!
        val good = mapOf("startStation" to "0", "spacing" to "20", "startX" to "0", "startY" to "0", "endX" to "100", "endY" to "0")
        assertEquals("✅ 数据全部通过，逻辑正确", CurveInputValidator.validate(schema, ModuleProjectInputState(good)))
        // A blank spacing and an end point on the start point are two problems.
        val bad = good + mapOf("spacing" to "", "endX" to "0")
        assertEquals(
            "❌ 发现 2 项问题：\n【间距(m)】未填\n起点和终点不能重合\n\n💡 建议：补全空值并清除字母/符号",
            CurveInputValidator.validate(schema, ModuleProjectInputState(bad)),
        )
    }
}
