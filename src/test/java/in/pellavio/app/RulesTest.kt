/*
 * Checks the app's guard rules end to end. Each test signs up through the shared AppTest helpers,
 * drives the app through vm or the Compose rule, then compares the app's state with what the
 * server returns to this account or to a second one. Peer accounts call the server directly, so
 * they can change server state behind the app's back, as in the typing and live-session cases.
 * Some expected absences are checked once after rule.waitForIdle, since there is no later change
 * to wait for.
 */
package `in`.pellavio.app

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {
    /**
     * Reads the display name the server holds for this account, so the checks see what was saved
     * rather than the app's own copy.
     */
    private fun name(peer: Peer) = peer.get("/state").getJSONObject("user").getString("name")

    @Test fun anActionWhileBusyIsDroppedAndA401SignsOutOnlyTheCurrentToken() {
        val me = signUp()
        // Both calls are made back to back, before the first can finish. The server keeping First
        // shows the second was dropped while busy, not queued behind the first.
        vm.saveProfile("First", "")
        vm.saveProfile("Second", "")
        until { !vm.busy }
        assertEquals("First", name(me))
        val model = vm
        // Runs apiRequest directly on Dispatchers.IO inside the model's viewModelScope and waits
        // for it. Any throw is caught into a Result, so the error message can be compared.
        fun request(path: String, token: String): Result<JSONObject> {
            var result: Result<JSONObject>? = null
            model.viewModelScope.launch(Dispatchers.IO) { result = runCatching { model.apiRequest(path, token, null) } }
            until { result != null }
            return result!!
        }
        // The token stale was never issued by the server, so this request gets a 401. vm.me still
        // being set afterwards is the check that a 401 for another token leaves the current
        // session signed in.
        assertEquals("Please sign in again", request("/state", "stale").exceptionOrNull()!!.message)
        assertNotNull(vm.me)
        // Serves one fixed status and body on a new path under /api. The JDK server routes a
        // request to the longest matching context, so this handler wins over the general /api one.
        // createContext refuses a path that is already registered, so each call takes its path
        // from unique.
        fun answer(status: Int, body: String): Result<JSONObject> {
            val path = unique("/stub")
            TestBackend.server.createContext("/api$path") { exchange ->
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            return request(path, me.token)
        }
        // An empty 204 must come back as an empty JSON object with length 0, not as a parse
        // failure.
        assertEquals(0, answer(204, "").getOrThrow().length())
        // A 502 with no body and a 503 with an HTML body must both reduce to the same generic
        // retry message.
        assertEquals("Connection failed. Please retry.", answer(502, "").exceptionOrNull()!!.message)
        assertEquals("Connection failed. Please retry.", answer(503, "<html>Down</html>").exceptionOrNull()!!.message)
    }

    @Test fun aStaleChatResponseIsDropped() {
        val first = Peer.register()
        val second = Peer.register()
        val me = signUp()
        // Gives the first peer's thread a message, so a late answer for that thread would show up
        // in vm.messages.
        first.post("/messages", JSONObject().put("target", me.id).put("text", "From first").put("client_id", "f1"))
        act { bindRealtime() }
        // The two chats are opened without waiting in between, so the reply for the first can
        // arrive after the second is already open.
        vm.openChat(peerOf(first))
        vm.openChat(peerOf(second))
        until { !vm.busy }
        assertEquals(second.id, vm.chat?.id)
        assertTrue(vm.messages.isEmpty())
    }

    @Test fun typingIsResentAtMostEvery1800MsAndAnUnchangedFalseNever() {
        val peer = Peer.register()
        val me = signUp()
        act { openChat(peerOf(peer)) }
        val seen = { peer.get("/messages?target=${me.id}").getBoolean("typing") }
        // Posts presence straight from this account's API session, bypassing vm.typing. Whether
        // the server flag is overwritten then shows if the next vm.typing call was sent.
        val reset = { typing: Boolean -> me.post("/chat/presence", JSONObject().put("target", peer.id).put("open", true).put("typing", typing)) }
        vm.typing(true)
        until { seen() }
        reset(false)
        // This second true comes inside the resend window, so the false just written by reset must
        // stay.
        vm.typing(true)
        rule.waitForIdle()
        assertFalse(seen())
        // Waiting 1 850 ms, just over 1 800, makes the next true due for resending.
        Thread.sleep(1_850)
        vm.typing(true)
        until { seen() }
        vm.typing(false)
        until { !seen() }
        reset(true)
        // Here reset put true on the server while the app last sent false. A repeated false must
        // not be sent, so the peer still sees typing.
        vm.typing(false)
        rule.waitForIdle()
        assertTrue(seen())
    }

    @Test fun messagesAreTrimmedLongOnesDroppedAndOnlyFailedOnesRetried() {
        val peer = Peer.register()
        signUp()
        act { openChat(peerOf(peer)) }
        var cleared = 0
        // 2001 characters is over the 2000 limit, and three spaces trim to nothing, so neither
        // call may create a pending message or run its callback.
        vm.sendMessage("x".repeat(2001)) { cleared++ }
        vm.sendMessage("   ") { cleared++ }
        assertTrue(vm.pendingMessages.isEmpty())
        // A message that never failed goes to retryMessage. The final list lacks Ghost, showing it
        // was never sent.
        vm.retryMessage(PendingMessage("never-sent", peer.id, "Ghost", 0))
        vm.sendMessage("  Hello  ") { cleared++ }
        until { vm.pendingMessages.isEmpty() }
        // This text is 2002 characters before trimming and 2000 after, so the limit is applied to
        // trimmed text and this one is sent.
        vm.sendMessage(" " + "y".repeat(2000) + " ") { cleared++ }
        until { vm.pendingMessages.isEmpty() && vm.messages.size == 2 }
        assertEquals(listOf("Hello", "y".repeat(2000)), vm.messages.map { it.text })
        assertEquals(2, cleared)
    }

    @Test fun rapidLikesAndFollowsCoalesceToTheLastTap() {
        val creator = Peer.creator()
        val id = approvedReel(creator, "Tap tap")
        val me = signUp()
        val reel = vm.reels.first { it.id == id }
        // Three toggles from not liked end at liked, and two follow taps end at not following.
        // Local state must show the last tap at once, and the server must settle on the same
        // result.
        repeat(3) { vm.likeReel(reel) }
        assertTrue(vm.reels.first { it.id == id }.liked)
        repeat(2) { vm.followCreator(creator.id) }
        assertFalse(creator.id in vm.following)
        until { objects(me.get("/reels").getJSONArray("reels")).first { it.getString("id") == id }.getInt("likes") == 1 }
        until { me.get("/following").getJSONArray("following").length() == 0 && !vm.busy }
        act { loadContent() }
        assertEquals(1 to true, vm.reels.first { it.id == id }.let { it.likes to it.liked })
    }

    @Test fun contentRefreshesAtMostEvery10SecondsUnlessForced() {
        signUp()
        val creator = Peer.creator()
        act { bindRealtime() }
        // The creator registers after signUp, so it can only appear through a new content fetch.
        // bindRealtime right after must not bring it in; a direct loadContent must.
        assertTrue(vm.creators.none { it.id == creator.id })
        act { loadContent() }
        assertTrue(vm.creators.any { it.id == creator.id })
    }

    @Test fun aHostKeepsTheirSessionWhenItLeavesTheList() {
        val me = signUpApprovedCreator()
        act { startLive("Late show") }
        until { vm.connected }
        // Ends the session on the server from the host's own account while the app still holds it.
        me.post("/live/${vm.activeLive!!.id}/end")
        act { bindRealtime() }
        assertEquals("Late show", vm.activeLive?.title)
        assertNull(vm.notice)
    }

    @Test fun goLiveNeedsATitleOf3To80Characters() {
        signUpApprovedCreator()
        vm.tab = "Live"
        rule.onNodeWithText("Go live").performClick()
        // Each pair is a title and whether Start is enabled. "  ab  " trims to 2 characters and is
        // refused; 3 and 80 characters pass; 81 is refused. So length is counted after trimming.
        for ((title, ok) in listOf("  ab  " to false, "abc" to true, "x".repeat(80) to true, "x".repeat(81) to false)) {
            rule.onNodeWithText("Title").performTextClearance()
            rule.onNodeWithText("Title").performTextInput(title)
            rule.onNodeWithText("Start").apply { if (ok) assertIsEnabled() else assertIsNotEnabled() }
        }
    }

    @Test fun moderationButtonsFollowTheRowsStatus() {
        val cases = listOf(
            Triple("Creators", "pending", listOf("Approve", "Reject")), Triple("Creators", "approved", listOf("Suspend")),
            Triple("Creators", "suspended", listOf("Restore")), Triple("Creators", "rejected", emptyList()),
            Triple("Reels", "pending", listOf("Approve", "Reject")), Triple("Reels", "approved", listOf("Reject")),
            Triple("Reels", "rejected", emptyList()), Triple("Reports", "open", listOf("Dismiss", "Remove")))
        for ((section, status, buttons) in cases) {
            // One row carries the fields of every section, so only the status changes from case to
            // case.
            val row = JSONObject().put("id", "1").put("name", "Asha").put("username", "asha").put("status", status).put("pitch", "Food")
                .put("creator_name", "Asha").put("caption", "Clip").put("reporter", "Ravi").put("reason", "Spam")
            rule.runOnUiThread {
                rule.activity.setContent {
                    ModerationItemContent(row, vm, mutableStateOf(section), mutableStateOf(null), mutableStateOf(null),
                        mutableStateOf(""), mutableStateOf(""), mutableStateOf(""))
                }
            }
            // The labels are checked in this fixed order, so each expected list must name its
            // buttons in the same order.
            val shown = listOf("Approve", "Reject", "Suspend", "Restore", "Dismiss", "Remove")
                .filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("$section $status", buttons, shown)
        }
    }

    @Test fun uploadProgressIsPublishedUpToTheWholeFile() {
        signUp()
        val file = File(rule.activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(200_000)) }
        // Writing into an in-memory okio Buffer runs the body's whole write without a network.
        // uploadProgress must then be exactly 1f after all 200 000 bytes.
        ReelUploadBody(file, vm).writeTo(Buffer())
        rule.waitForIdle()
        assertEquals(1f, vm.uploadProgress)
    }
}
