/*
 * Exercises PointCloudToolkit's readers for PLY (ASCII and little-endian binary), OBJ and LAS
 * bytes, the preview projection's zoom, and the grid-based cut and fill against a plane. Every
 * input is built in memory. PLY comes from one shared header template with the format name filled
 * in. LAS is made by writing header fields and point records at fixed byte offsets.
 */
package cn.ixvotra.app.pointcloud.processing

import cn.ixvotra.app.pointcloud.parser.PointCloudVertex
import cn.ixvotra.app.pointcloud.preview.PointCloudPreviewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PointCloudToolkitTest {
    /**
     * %s takes the format name. end_header and any colour properties are left for each test to
     * append.
     */
    private val plyHeader = "ply\nformat %s 1.0\nelement vertex 2\nproperty float x\nproperty float y\nproperty float z\n"

    @Test
    fun parsesAsciiAndBinaryPlyAndObj() {
        val ascii = plyHeader.format("ascii") + "property uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n1 2 3 255 0 0\n4 5 6 0 255 0\n"
        assertEquals(
            listOf(PointCloudVertex(1f, 2f, 3f, 255, 0, 0), PointCloudVertex(4f, 5f, 6f, 0, 255, 0)),
            PointCloudToolkit.parsePointCloudBytes("a.ply", ascii.toByteArray()),
        )
        // Six little-endian floats, 24 bytes in all, are the two x, y, z rows the header declares.
        val body = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).apply { floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f).forEach { putFloat(it) } }.array()
        assertEquals(
            listOf(PointCloudVertex(1f, 2f, 3f), PointCloudVertex(4f, 5f, 6f)),
            PointCloudToolkit.parsePly((plyHeader.format("binary_little_endian") + "end_header\n").toByteArray() + body),
        )
        // OBJ colours of 1.0 or less are fractions of 255; "vn" lines are not vertices.
        assertEquals(
            listOf(PointCloudVertex(1f, 2f, 3f, 255, 127, 0), PointCloudVertex(4f, 5f, 6f)),
            PointCloudToolkit.parsePointCloudBytes("a.obj", "v 1 2 3 1.0 0.5 0\nvn 0 0 1\nv 4 5 6\n".toByteArray()),
        )
    }

    @Test
    fun asciiPlyReadsOnlyTheVertexRows() {
        // The face row "3 0 1 1" follows the vertex rows and must not be read as a point. The
        // vertex count from the header is what limits the rows read.
        val ply = plyHeader.format("ascii") + "element face 1\nproperty list uchar int vertex_indices\nend_header\n1 2 3\n4 5 6\n3 0 1 1\n"
        assertEquals(listOf(PointCloudVertex(1f, 2f, 3f), PointCloudVertex(4f, 5f, 6f)), PointCloudToolkit.parsePointCloudBytes("a.ply", ply.toByteArray()))
    }

    @Test
    fun previewZoomScalesAboutTheCentre() {
        val points = listOf(PointCloudVertex(0f, 0f, 0f), PointCloudVertex(1f, 1f, 1f))
        // With zoom 0.5 about the centre 0.5, the two extreme points land halfway in from each
        // edge, at 0.25 and 0.75.
        assertEquals(listOf(0.25f, 0.75f), PointCloudPreviewModel.project3D(points, 0f, 0f, zoom = 0.5f)!!.points.map { it.xRatio })
    }

    /** LAS 1.2, point format 0 (20-byte records), scale 0.01, records (i, 2i, 3i) metres. */
    private fun las(headerCount: Int, records: Int): ByteArray {
        // The header is 227 bytes, followed by 20 bytes per record. The offsets are the LAS 1.2
        // positions for version (24, 25), point-data offset (96), record format (104), record
        // length (105), record count (107) and the x, y, z scales (131 onward).
        val buffer = ByteBuffer.allocate(227 + 20 * records).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("LASF".toByteArray()).put(24, 1).put(25, 2).putInt(96, 227).put(104, 0).putShort(105, 20).putInt(107, headerCount)
        for (i in 0 until 3) buffer.putDouble(131 + 8 * i, 0.01)
        // X, Y and Z are raw ints at bytes 0, 4 and 8 of each record. With scale 0.01, 100·i gives
        // i metres.
        for (i in 0 until records) buffer.putInt(227 + 20 * i, 100 * i).putInt(231 + 20 * i, 200 * i).putInt(235 + 20 * i, 300 * i)
        return buffer.array()
    }

    @Test
    fun lasReadsEachRecordOnce() {
        val xs = { bytes: ByteArray, max: Int -> PointCloudToolkit.parsePointCloudBytes("a.las", bytes, max).map { it.x } }
        // A limit of 10 is above the record count, so all three records come back in file order.
        val three = PointCloudToolkit.parseLas(las(3, 3), 10)
        assertEquals(listOf(0f, 1f, 2f), three.map { it.x }); assertEquals(listOf(0f, 2f, 4f), three.map { it.y })
        // A header that claims more records than the file holds, and sampling 4 of 5.
        assertEquals(listOf(0f, 1f, 2f), xs(las(5, 3), 10))
        // Taking 4 of 5 records gives 4 distinct x values, so no record is read twice.
        assertEquals(4, xs(las(5, 5), 4).distinct().size)
    }

    @Test
    fun planeVolumeByGridCells() {
        // Cell (0,0) averages z 3 → 2 m above the plane at 1; cell (1,0) is 1 m below; 1 m cells.
        val points = listOf(PointCloudVertex(0.5f, 0.5f, 2f), PointCloudVertex(0.6f, 0.6f, 4f), PointCloudVertex(1.5f, 0.5f, 0f))
        val out = PointCloudToolkit.calcPlaneVolume(points, 1.0, 1.0)
        // Each cell is 1 m², so cut = 2 m × 1 = 2 and fill = 1 m × 1 = 1. sampledPoints is 2 here,
        // although three points were passed.
        assertEquals(listOf(2.0, 1.0), listOf(out.cutVolume, out.fillVolume)); assertEquals(2, out.sampledPoints)
        assertEquals(listOf("2.000", "1.000", "1.000", "2"), out.table.rows.map { it[1] })
    }
}
