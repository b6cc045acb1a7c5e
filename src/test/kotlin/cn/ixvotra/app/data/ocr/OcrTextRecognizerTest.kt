/*
 * Draws text lines into a PNG in the cache directory with headless AWT. It hands that file's Uri
 * to OcrTextRecognizer and collects the callback results, idling the main looper until a result
 * arrives or 60 seconds pass. The tests check that text in both scripts is recognised once, with
 * no repeated line. They also check that a missing URI and a blank image each produce exactly one
 * failure.
 */
package cn.ixvotra.app.data.ocr

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class OcrTextRecognizerTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun png(vararg lines: Pair<String, String>): Uri {
        // Lets AWT draw without a display.
        System.setProperty("java.awt.headless", "true")
        // The height is 80 px plus 110 px per line, and baselines sit at 110 + 110·index, so two
        // lines give baselines 110 and 220 in a 300 px image. No lines gives a plain white 900×80
        // image.
        val image = BufferedImage(900, 80 + 110 * lines.size, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, image.width, image.height)
        graphics.color = Color.BLACK
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        lines.forEachIndexed { index, (font, text) ->
            graphics.font = Font(font, Font.PLAIN, 64)
            graphics.drawString(text, 40, 110 + 110 * index)
        }
        graphics.dispose()
        val file = File.createTempFile("ocr", ".png", context.cacheDir)
        ImageIO.write(image, "png", file)
        return Uri.fromFile(file)
    }

    private fun recognize(uri: Uri): List<Result<OcrRecognitionResult>> {
        val results = mutableListOf<Result<OcrRecognitionResult>>()
        // The callback only appends, so a second delivery would show up as a second list entry.
        OcrTextRecognizer(context).recognizeImage(uri, "测试") { results += it }
        val deadline = System.currentTimeMillis() + 60_000
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            // Runs anything posted to the main looper, where the callback may be delivered.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // A few more idles after the first result let a duplicate callback arrive, which the
        // single-result assertions would then catch.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        return results
    }

    @Test
    fun latinAndChineseLinesComeBackOnceEach() {
        val results = recognize(png("DejaVu Sans" to "LEVEL 2048", "WenQuanYi Micro Hei" to "测量成果"))
        assertEquals(1, results.size)
        val result = results.single().getOrThrow()
        val lines = result.text.lines()
        assertEquals("测试", result.sourceLabel)
        assertTrue(result.text, lines.any { it.replace(" ", "").contains("LEVEL2048") })
        assertTrue(result.text, lines.any { it.replace(" ", "").contains("测量成果") })
        // No recognised line may appear twice.
        assertEquals(lines.distinct(), lines)
    }

    @Test
    fun unreadableUriAndBlankImageFail() {
        // No provider answers this URI, so the read fails.
        val missing = recognize(Uri.parse("content://cn.ixvotra.app.nowhere/missing.png"))
        assertTrue(missing.single().isFailure)
        val blank = recognize(png())
        assertEquals("未能从图片中识别到有效文字", blank.single().exceptionOrNull()?.message)
    }
}
