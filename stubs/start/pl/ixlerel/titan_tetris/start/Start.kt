// The start: runs the game service stand-in on 127.0.0.1, points the app at it and starts
// MainActivity under Robolectric (the host); the game runs a few seconds, then the screen goes to
// target/start-screen.png and its texts are printed. Settings, all optional, as -D:
//   titan_tetris.standin.port (default 8787), titan_tetris.start.seconds (default 4),
//   titan_tetris.releaseManifestUrl (e.g. http://127.0.0.1:8787/version.json), and the stand-in's own.
package pl.ixlerel.titan_tetris.start

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import pl.ixlerel.titan_tetris.MainActivity
import pl.ixlerel.titan_tetris.standin.GameServiceStandIn

fun main() {
    val standIn = GameServiceStandIn(System.getProperty("titan_tetris.standin.port")?.toInt() ?: 8787)
    System.setProperty("titan_tetris.apiUrl", standIn.apiUrl)
    println("Stand-in: ${standIn.baseUrl} (api ${standIn.apiUrl}, release ${standIn.manifestUrl})")
    val result = JUnitCore.runClasses(StartScreen::class.java)
    result.failures.forEach { println(it.trace) }
    standIn.close()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartScreen {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val seconds = System.getProperty("titan_tetris.start.seconds")?.toLong() ?: 4L
        repeat((seconds * 30).toInt()) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $png")
        texts(root).forEach { println("  $it") }
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEach { dialog ->
            println("Dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString().replace('\n', ' ')).filter { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
