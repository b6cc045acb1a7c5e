package cn.ixvotra.app.pointcloud

import cn.ixvotra.app.pointcloud.processing.PointCloudToolkit
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class LasReaderTest {
    /** LAS 1.2, point format 0 (20-byte records), scale 0.01, offset 0. */
    private fun las12(vararg xyz: Int): ByteArray {
        val count = xyz.size / 3
        val buffer = ByteBuffer.allocate(227 + count * 20).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("LASF".toByteArray()).put(24, 1).put(25, 2)
        buffer.putInt(96, 227).put(104, 0).putShort(105, 20).putInt(107, count)
        for (i in 0 until 3) buffer.putDouble(131 + 8 * i, 0.01)
        for (p in 0 until count) for (i in 0 until 3) buffer.putInt(227 + p * 20 + 4 * i, xyz[p * 3 + i])
        return buffer.array()
    }

    @Test
    fun lasOneTwoGivesEachPointOnce() {
        // bytes 247-254 of a LAS 1.2 file already belong to the second point record
        val points = PointCloudToolkit.parsePointCloudBytes("a.las", las12(100, 200, 300, 400, 500, 600, 700, 800, 900), 10)
        assertEquals(listOf(1f, 4f, 7f), points.map { it.x })
        assertEquals(listOf(3f, 6f, 9f), points.map { it.z })
        // a header claiming 5 points over 3 records gives the 3 records
        val truncated = las12(100, 200, 300, 400, 500, 600, 700, 800, 900).also { it[107] = 5 }
        assertEquals(listOf(1f, 4f, 7f), PointCloudToolkit.parseLas(truncated, 10).map { it.x })
        // 4 samples of 5 records are 4 different records
        val five = las12(100, 0, 0, 200, 0, 0, 300, 0, 0, 400, 0, 0, 500, 0, 0)
        assertEquals(4, PointCloudToolkit.parseLas(five, 4).map { it.x }.distinct().size)
    }
}
