package `in`.pellavio.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import `in`.pellavio.server.Backend
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** One in-process backend stand-in per sandbox; pellavio.api points the app at it. */
object TestBackend {
    val backend = Backend(setOf("admin"))
    var server = backend.start("127.0.0.1", 0)
    val url = "http://127.0.0.1:${server.address.port}/api".also { System.setProperty("pellavio.api", it) }
    val admin by lazy { Peer.register("admin") }

    /** Runs [block] while the server is down. */
    fun offline(block: () -> Unit) {
        val port = server.address.port
        server.stop(0)
        try { block() } finally { server = backend.start("127.0.0.1", port) }
    }
}

private var serial = 0
fun unique(prefix: String) = "$prefix${System.nanoTime() % 100_000_000}${serial++}"

/** Calls the backend as another account would. */
fun api(path: String, token: String = "", body: JSONObject? = null, raw: ByteArray? = null): JSONObject {
    val connection = URL(TestBackend.url + path).openConnection() as HttpURLConnection
    if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
    (raw ?: body?.toString()?.toByteArray())?.let { bytes ->
        connection.requestMethod = "POST"; connection.doOutput = true; connection.outputStream.use { it.write(bytes) }
    }
    val ok = connection.responseCode < 400
    val json = JSONObject((if (ok) connection.inputStream else connection.errorStream).bufferedReader().readText())
    check(ok) { "${connection.responseCode} ${json.optString("error")}" }
    return json
}

class Peer(val token: String, val id: String, val username: String) {
    fun post(path: String, body: JSONObject = JSONObject()) = api(path, token, body)
    fun get(path: String) = api(path, token)

    companion object {
        fun register(username: String = unique("peer"), creator: Boolean = false): Peer {
            val result = api("/register", body = JSONObject().put("username", username).put("password", "secret1")
                .put("name", username.replaceFirstChar { it.uppercase() }).put("adult", true).put("creator", creator)
                .put("creator_pitch", "I film street food"))
            return Peer(result.getString("token"), result.getJSONObject("user").getString("id"), username)
        }

        /** A creator whose application the admin approved. */
        fun creator() = register(creator = true).also { approve(it.username) }

        fun approve(username: String) {
            val row = objects(TestBackend.admin.get("/moderation").getJSONArray("creators")).first { it.getString("username") == username }
            TestBackend.admin.post("/moderation/creator/${row.getString("id")}", JSONObject().put("decision", "approve")
                .put("note", "ok").put("revision", row.getInt("revision")).put("expected_status", row.getString("status")))
        }
    }
}

/** MainActivity under Robolectric against the backend stand-in; [vm] is the model it shows. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    init {
        TestBackend.url
        // The factory singleton keeps the first test's Application; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val vm: AppModel get() = ViewModelProvider(rule.activity)[AppModel::class.java]

    fun until(check: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); check() }

    /** Runs an action once the model is idle, and waits until it has finished. */
    fun act(block: AppModel.() -> Unit) { until { !vm.busy }; vm.block(); rule.waitForIdle(); until { !vm.busy } }

    /** Lets the clock run, so the poll and other delays move on. */
    fun advance(seconds: Long) { ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS); rule.waitForIdle() }

    fun signUp(username: String = unique("me"), creator: Boolean = false): Peer {
        act { signIn(username, "secret1", username, "friends", true, true, creator, if (creator) "Cooking shows" else "") }
        until { vm.me != null && !vm.busy }
        return Peer(vm.token, vm.me!!.id, username)
    }

    fun signUpApprovedCreator() = signUp(creator = true).also { Peer.approve(it.username); act { bindRealtime() } }

    fun logIn(peer: Peer) {
        act { signIn(peer.username, "secret1", "", "", false, false) }
        until { vm.me != null && !vm.busy }
    }

    fun peerOf(peer: Peer) = vm.people.first { it.id == peer.id }

    /** A reel by [creator], approved by the admin. */
    fun approvedReel(creator: Peer, caption: String): String {
        val id = api("/reels/upload?caption=${caption.replace(" ", "+")}", creator.token, raw = ByteArray(2048) { it.toByte() })
            .getJSONObject("reel").getString("id")
        TestBackend.admin.post("/moderation/reel/$id", JSONObject().put("decision", "approve").put("note", "")
            .put("revision", 1).put("expected_status", "pending"))
        return id
    }
}
