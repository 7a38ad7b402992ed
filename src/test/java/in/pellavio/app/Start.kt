/*
 * Starts an in-process Backend on a free local port unless the pellavio.api property is already
 * set, then opens MainActivity. It saves the rendered window as target/start.png and prints every
 * text in the semantics tree.
 */
package `in`.pellavio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import `in`.pellavio.server.Backend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start here: MainActivity in Robolectric against the stand-in backend, shown as a PNG and its texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    init {
        // An address given from outside is used as is. Once set, the property stops a later
        // instance in the same JVM from starting another server. Port 0 lets the system choose,
        // and the port is read back from server.address.port.
        if (System.getProperty("pellavio.api") == null) {
            val server = Backend(setOf("admin")).start("127.0.0.1", 0)
            System.setProperty("pellavio.api", "http://127.0.0.1:${server.address.port}/api")
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Collects texts depth first, each node's own texts before its children's.
        fun texts(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
        println("App at ${BuildConfig.API_URL} shows (window in target/start.png):")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).forEach { println("  $it") }
    }
}
