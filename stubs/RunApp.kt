/*
 * The run command's host: starts the stand-ins on the data folder given with -Ddata (or on a
 * freshly generated default), launches MainActivity under Robolectric, prints the screen once the
 * data has loaded, presses "Test starten" and prints the screen again when the run has ended.
 */
package ch.velnero.checker.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import ch.velnero.checker.MainActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object StandIns {
    /** Starts the backend and the resolver stand-ins once per JVM and gives their data folder. */
    fun start(): File {
        val data = System.getProperty("data")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: System.getProperty("checker.stubs.data")?.let(::File)
            ?: StubData.generate(File("target/stub-data"))
        StubBackend.start(data)
        Dnsmasq.start(data)
        System.setProperty("checker.stubs.data", data.path)
        return data
    }

    /**
     * Runs the main looper until [done] holds, for at most [timeoutMillis] of real time. Its clock
     * goes on no faster than the real one, so the app's waits take their real time.
     */
    fun idleUntil(timeoutMillis: Long, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000
        while (true) {
            looper.idle()
            if (done()) return true
            if (System.nanoTime() > deadline) return false
            Thread.sleep(STEP_MILLIS)
            looper.idleFor(Duration.ofMillis(STEP_MILLIS))
        }
    }

    fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view).filter { it.visibility == View.VISIBLE }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenText(view: View): String = texts(view).filterNot { it is Button || it.text.isEmpty() }.joinToString("\n") { it.text }

    fun press(view: View, label: String) = texts(view).single { it is Button && it.text == label }.performClick()

    private const val STEP_MILLIS = 10L
}

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        StandIns.start()
        PhoneNetwork.install(RuntimeEnvironment.getApplication())
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The status line starts with the phase: "Bereit" once the data has loaded or failed to.
        val settled = { StandIns.texts(screen).any { it.text.startsWith("Bereit ·") || it.text.startsWith("Abgeschlossen ·") } }
        StandIns.idleUntil(60_000, settled)
        println(StandIns.screenText(screen))
        StandIns.press(screen, "Test starten")
        StandIns.idleUntil(30 * 60_000, settled)
        val text = StandIns.screenText(screen)
        // The whole screen, then its top once more (title, status, message), so that the outcome ends the output.
        println("\n$text\n\n${text.lines().take(3).joinToString("\n")}")
    }
}

fun main() {
    val result = JUnitCore.runClasses(RunApp::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
