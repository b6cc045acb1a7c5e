/*
 * Feeds hand-built DXF text to DxfParser and checks the entity count, the table built from the
 * parsed document, the sampled graph points, and how an old-style POLYLINE/VERTEX/SEQEND run is
 * read.
 */
package cn.ixvotra.app.domain.dxf

import org.junit.Assert.assertEquals
import org.junit.Test

class DxfParserTest {
    /**
     * Pairs alternate group code and value, and each pair becomes two CRLF-separated lines, so
     * dxf(0, "LINE") gives "0\r\nLINE". An odd argument count leaves a one-element chunk and it[1]
     * throws.
     */
    private fun dxf(vararg pairs: Any) = pairs.toList().chunked(2).joinToString("\r\n") { "${it[0]}\r\n${it[1]}" }

    @Test
    fun parsesEntitiesLayersAndPoints() {
        val content = dxf(
            0, "SECTION", 2, "ENTITIES",
            0, "LINE", 8, "L1", 10, 0, 20, 0, 11, 10, 21, 0,
            0, "CIRCLE", 8, "0", 10, 1, 20, 1, 40, 2,
            0, "ARC", 8, "A", 10, 0, 20, 0, 40, 10, 50, 350, 51, 10,
            0, "LWPOLYLINE", 8, "P", 70, 1, 10, 0, 20, 0, 10, 5, 20, 0, 10, 5, 20, 5,
            0, "3DFACE", 8, "X", 10, 1, 20, 1,
            0, "TEXT", 8, "T", 10, 3, 20, 4, 1, "Hello",
            0, "ENDSEC", 0, "EOF",
        )
        val doc = DxfParser.parse(content)
        // Six entities are written but only five are counted, and no 3DFACE row appears below.
        assertEquals(5, doc.totalEntities)
        val table = doc.toTable()
        // Column 1 lists the type rows sorted by name, then the layer rows sorted by name, five of
        // each.
        assertEquals(listOf("ARC", "CIRCLE", "LINE", "LWPOLYLINE", "TEXT", "0", "A", "L1", "P", "T"), table.rows.map { it[1] })
        assertEquals(listOf("5", "5"), table.summary.take(2).map { it.second })
        val p = table.points.associate { it.name to (it.x to it.y) }
        assertEquals(16, table.points.size)
        // The circle's sample at angle 0 is the centre (1,1) moved by the radius 2 along x, which
        // gives (3,1).
        assertEquals(10.0 to 0.0, p["LIN1E"]); assertEquals(3.0 to 1.0, p["CIR2" + "0"])
        // The arc runs 350° → 10° through 0°, so its middle sample is at 0°.
        assertEquals(10.0, p.getValue("ARC3A2").first, 1e-9); assertEquals(0.0, p.getValue("ARC3A2").second, 1e-9)
        // A closed LWPOLYLINE (flag 70 = 1) repeats its first vertex at the end, so three vertices
        // give four points.
        assertEquals(listOf("LWP4P1", "LWP4P2", "LWP4P3", "LWP4P1"), table.points.filter { it.type == "LWPOLYLINE" }.map { it.name })
        assertEquals("T", table.points.single { it.name == "Hello" }.group)
        // An old-style polyline stays closed when its vertices carry their own 70 flags.
        val vertex = { x: Int, y: Int -> arrayOf<Any>(0, "VERTEX", 10, x, 20, y, 70, 0) }
        val poly = DxfParser.parse(dxf(0, "SECTION", 2, "ENTITIES", 0, "POLYLINE", 8, "P", 70, 1, *vertex(0, 0), *vertex(5, 0), *vertex(5, 5), 0, "SEQEND", 0, "ENDSEC"))
        assertEquals(listOf(0.0 to 0.0, 5.0 to 0.0, 5.0 to 5.0), poly.entities.single().points)
        assertEquals(true, poly.entities.single().closed)
    }
}
