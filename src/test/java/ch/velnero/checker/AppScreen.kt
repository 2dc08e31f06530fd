/*
 * Wraps a Robolectric-built MainActivity for tests. It prepares the backend data and phone network
 * through StandIns and PhoneNetwork, reads the screen as text and drives it by button labels. Its
 * companion edits and inspects files in the backend's data folder, and closing the returned
 * AutoCloseable undoes each change.
 */
package ch.velnero.checker

import android.widget.Switch
import ch.velnero.checker.stubs.PhoneNetwork
import ch.velnero.checker.stubs.StandIns
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** MainActivity on the stand-ins, read and pressed as a user would. */
class AppScreen : AutoCloseable {
    /**
     * Kotlin runs initialisers in declaration order, so this block sets up the backend and network
     * before controller builds the activity.
     */
    init {
        StandIns.start()
        PhoneNetwork.install(RuntimeEnvironment.getApplication())
    }

    /**
     * setup() takes the activity through create, start and resume, so onCreate has built the views
     * and started collecting state.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val root get() = controller.get().window.decorView
    val text get() = StandIns.screenText(root)
    val state get() = controller.get().viewModel.state.value
    val slowForwarder get() = StandIns.texts(root).filterIsInstance<Switch>().single().isChecked

    fun press(label: String) = StandIns.press(root, label)

    fun await(timeoutMillis: Long = 60_000, condition: (String) -> Boolean) {
        val reached = StandIns.idleUntil(timeoutMillis) { condition(text) }
        assertTrue("Nicht erreicht:\n$text", reached)
    }

    /**
     * The data is in once the title line is directly followed by a status line in phase Bereit.
     */
    fun awaitData() = await { it.startsWith("DNS-Sperrprüfung\nBereit · Netlify Blobs") }

    override fun close() {
        controller.pause().stop().destroy()
    }

    companion object {
        fun dataFile(name: String) = File(StandIns.start(), name)

        /** Changes a JSON file of the stand-ins' data folder until closed. */
        fun editData(name: String, change: JSONObject.() -> Unit): AutoCloseable {
            val original = dataFile(name).readText()
            dataFile(name).writeText(JSONObject(original).apply(change).toString())
            return AutoCloseable { dataFile(name).writeText(original) }
        }

        /** The backend can't store into [folder] until closed. */
        fun blockFolder(folder: String): AutoCloseable {
            // An empty file at the folder's path makes the backend's writes into it fail; closing
            // deletes that file without recreating the folder.
            dataFile(folder).deleteRecursively()
            dataFile(folder).writeText("")
            return AutoCloseable { dataFile(folder).delete() }
        }

        /**
         * An absent folder gives an empty list; every file in it must hold one JSON object.
         */
        fun stored(folder: String) = dataFile(folder).listFiles().orEmpty().map { JSONObject(it.readText()) }
    }
}
