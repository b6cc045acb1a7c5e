package cn.ixvotra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import cn.ixvotra.app.stubs.BackendStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: starts the backend stand-in, launches the app under Robolectric and saves a
 * screenshot for a person to look at after each step.
 *   mvn -q test -Dtest=RunApp                        -> target/screenshots/run-0-start.png
 *   mvn -q test -Dtest=RunApp -Dclicks="文件|成果"      (texts to tap in turn, separated by '|')
 * Its name does not match Surefire's *Test patterns, so a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RunApp {
    private val backend = BackendStub.start()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val root = { rule.activity.window.decorView.rootView }
        rule.waitForIdle()
        println("screenshot: " + saveScreenshot(root(), "run-0-start").absolutePath)
        System.getProperty("clicks").orEmpty().split('|').filter { it.isNotBlank() }.forEachIndexed { i, text ->
            rule.onAllNodesWithText(text).onFirst().performClick()
            rule.waitForIdle()
            Thread.sleep(500)
            rule.waitForIdle()
            println("screenshot: " + saveScreenshot(root(), "run-${i + 1}-${text.replace(Regex("\\W+"), "_")}").absolutePath)
        }
        backend.close()
    }
}

fun saveScreenshot(view: android.view.View, name: String): File {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/screenshots/$name.png")
    file.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
