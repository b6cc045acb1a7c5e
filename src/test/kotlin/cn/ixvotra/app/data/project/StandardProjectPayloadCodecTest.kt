/*
 * Checks that build output parses back to the same payload and summary. It also checks that parse
 * turns numbers into text, turns null cells into empty strings, keeps unknown top-level fields,
 * and returns null for JSON with no data and for text that is not JSON.
 */
package cn.ixvotra.app.data.project

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StandardProjectPayloadCodecTest {
    @Test
    fun buildParsesBackToTheSamePayload() {
        // The second row's empty cell must survive the round trip as an empty string.
        val rows = listOf(mapOf("col0" to "JD1", "col1" to "K0+100"), mapOf("col0" to "JD2", "col1" to ""))
        val json = StandardProjectPayloadCodec.build("curve", "jd-full", rows, mapOf("param_0" to "20"), "2025-01-01T08:00:00Z")
        assertEquals(
            StandardProjectPayload(2, "2025-01-01T08:00:00Z", "curve", "jd-full", rows, mapOf("param_0" to "20")),
            StandardProjectPayloadCodec.parse(json)
        )
        // The summary's counts match the two rows and the one parameter.
        assertEquals(ProjectPayloadSummary("curve", "jd-full", 2, 1, "2025-01-01T08:00:00Z"), StandardProjectPayloadCodec.summary(json))
    }

    @Test
    fun readsNumbersAsTextAndKeepsExtraFields() {
        val payload = StandardProjectPayloadCodec.parse(
            """{"subModule":"jd-full-layout","data":[{"col0":3000.5,"col1":null}],"parameters":{"param_1":7},"design_points":[{"x":1,"y":2,"h":3}]}"""
        )!!
        assertEquals(listOf(mapOf("col0" to "3000.5", "col1" to "")), payload.data)
        assertEquals(mapOf("param_1" to "7"), payload.parameters)
        assertEquals("jd-full-layout", payload.subModule)
        // Unknown fields keep their parsed JSON values, here as Ints, rather than being turned
        // into text.
        assertEquals(listOf(mapOf("x" to 1, "y" to 2, "h" to 3)), payload.extraFields["design_points"])
        assertNull(StandardProjectPayloadCodec.parse("""{"rows":[]}"""))
        // Input that is not JSON gives null instead of an exception.
        assertNull(StandardProjectPayloadCodec.parse("not json"))
    }
}
