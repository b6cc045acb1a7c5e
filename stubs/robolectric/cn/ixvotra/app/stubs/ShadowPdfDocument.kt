/*
 * STAND-IN for the native PDF writer behind android.graphics.pdf.PdfDocument, which Robolectric
 * (the Android host here) lacks. Test class path only; registered for every test with `shadows=`
 * in src/test/resources/robolectric.properties, so PdfTableExporter runs unchanged.
 */
package cn.ixvotra.app.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.Deflater

/**
 * Robolectric (4.18.1, SDK 35, even in NATIVE graphics) has no PdfDocument natives: a new
 * PdfDocument is born "closed" (startPage -> IllegalStateException "document is closed!").
 * This test-only shadow backs each page with a bitmap canvas (real native Skia canvas, so the
 * app's drawing code runs unchanged) and writes a PDF with one image per page.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Page(val bitmap: Bitmap, val widthPt: Int, val heightPt: Int)
    private class Doc { val pages = mutableListOf<Page>(); var current: Page? = null }

    companion object {
        const val SCALE = 2f // pixels per PDF point
        private val docs = ConcurrentHashMap<Long, Doc>()
        private val ids = AtomicLong(1)

        @JvmStatic
        @Implementation
        fun nativeStartPage(doc: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            val bitmap = Bitmap.createBitmap((width * SCALE).toInt(), (height * SCALE).toInt(), Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            docs.getValue(doc).current = Page(bitmap, width, height)
            // a fresh native canvas on the bitmap, owned by the PdfCanvas that PdfDocument wraps around it
            val handle = Bitmap::class.java.getDeclaredMethod("getNativeInstance").apply { isAccessible = true }.invoke(bitmap) as Long
            val canvas = Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(null, handle) as Long
            Canvas::class.java.getDeclaredMethod("nScale", Long::class.javaPrimitiveType, Float::class.javaPrimitiveType, Float::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(null, canvas, SCALE, SCALE)
            return canvas
        }
    }

    @Implementation
    fun nativeCreateDocument(): Long = ids.getAndIncrement().also { docs[it] = Doc() }

    @Implementation
    fun nativeFinishPage(doc: Long) {
        val document = docs.getValue(doc)
        document.pages += document.current!!
        document.current = null
    }

    @Implementation
    fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        val pages = docs.getValue(doc).pages
        val body = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(text: String, stream: ByteArray? = null) {
            offsets += body.size()
            body.write("${offsets.size} 0 obj\n$text\n".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) {
                body.write("stream\n".toByteArray()); body.write(stream); body.write("\nendstream\n".toByteArray())
            }
            body.write("endobj\n".toByteArray())
        }
        body.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] >>")
        for ((index, page) in pages.withIndex()) {
            val width = page.bitmap.width; val height = page.bitmap.height
            val pixels = IntArray(width * height).also { page.bitmap.getPixels(it, 0, width, 0, 0, width, height) }
            val rgb = ByteArray(width * height * 3)
            for (i in pixels.indices) { rgb[3 * i] = (pixels[i] shr 16).toByte(); rgb[3 * i + 1] = (pixels[i] shr 8).toByte(); rgb[3 * i + 2] = pixels[i].toByte() }
            val compressed = Deflater().run { setInput(rgb); finish(); val output = ByteArrayOutputStream(); val buffer = ByteArray(65536); while (!finished()) output.write(buffer, 0, deflate(buffer)); end(); output.toByteArray() }
            val content = "q ${page.widthPt} 0 0 ${page.heightPt} 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.widthPt} ${page.heightPt}] /Resources << /XObject << /Im0 ${5 + index * 3} 0 R >> >> /Contents ${4 + index * 3} 0 R >>")
            obj("<< /Length ${content.size} >>", content)
            obj("<< /Type /XObject /Subtype /Image /Width $width /Height $height /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${compressed.size} >>", compressed)
        }
        val xref = body.size()
        body.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { body.write(String.format("%010d 00000 n \n", it).toByteArray()) }
        body.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(body.toByteArray())
    }

    @Implementation
    fun nativeClose(doc: Long) {
        docs.remove(doc)
    }
}
