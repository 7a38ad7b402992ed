/*
 * Walks the social flows through the Compose UI: home search, the profile sheet's actions,
 * following, the inbox with its call history, and a chat with receipts, typing and retry. Peer
 * accounts act as the other side by posting messages, presence, acks and call decisions straight
 * to the server. Checks read both the app's state and what the peers or the admin account get back
 * from the server.
 */
package `in`.pellavio.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SocialTest : AppTest() {
    @Test fun homeShowsLiveReelsCreatorsAndPeopleAndTheQueryFiltersThem() {
        val creator = Peer.creator()
        approvedReel(creator, "Morning dosa")
        creator.post("/live/start", JSONObject().put("title", "Cooking live"))
        signUp()
        // Index 0 relies on the home list being the first scrollable node in the tree.
        val home = rule.onAllNodes(hasScrollToNodeAction())[0]
        // The first design sample's name is found before any query, so its absence after the
        // search shows the filter at work.
        home.performScrollToNode(hasText("Aanya Rao"))
        rule.onNodeWithText("Search").performTextInput(creator.username)
        home.performScrollToNode(hasText("Morning dosa"))
        // The creator's row shows the handle inside a longer text, hence the substring match.
        home.performScrollToNode(hasText("@${creator.username}", substring = true))
        assertTrue(rule.onAllNodesWithText("Aanya Rao").fetchSemanticsNodes().isEmpty())
        home.performScrollToNode(hasText("Cooking live"))
        // Tapping the live card must connect the app and make this session the active live.
        rule.onNodeWithText("Cooking live").performClick()
        until { vm.connected }
        assertEquals("Cooking live", vm.activeLive?.title)
    }

    @Test fun profileSheetMessagesCallsBlocksAndReports() {
        val peer = Peer.register()
        val me = signUp()
        vm.tab = "People"
        rule.onNodeWithText("Search").performTextInput(peer.username)
        rule.onNodeWithText("@${peer.username}", substring = true).performClick()
        rule.onNodeWithText("Report").performClick()
        rule.onNodeWithText("Reason").performTextInput("Spam")
        rule.onNodeWithText("Send report").performClick()
        until { vm.notice == "Report saved for review" && !vm.busy }
        // The admin's open reports are searched as one string for the handle, which the report
        // entry for a profile carries.
        assertTrue(TestBackend.admin.get("/moderation").getJSONArray("reports").toString().contains("@${peer.username}"))
        // The sheet is still open after the report, so Message is tapped there.
        rule.onNodeWithText("Message").performClick()
        until { vm.chat?.id == peer.id && !vm.busy }
        vm.chat = null
        for (video in listOf(false, true)) {
            // Each round sets selected again before tapping, since the previous chat or call left
            // the sheet.
            vm.selected = peerOf(peer)
            rule.onNodeWithText(if (video) "Video call" else "Voice call").performClick()
            until { vm.activeCall != null && !vm.busy }
            // calls[0] is taken as the newest call, so in the second round it must be the video
            // call just made.
            assertEquals(if (video) "video" else "voice", peer.get("/state").getJSONArray("calls").getJSONObject(0).getString("kind"))
            // Each call is ended before the next round, so that round starts with no active call.
            act { endCall() }
        }
        vm.selected = peerOf(peer)
        rule.onNodeWithText("Block").performClick()
        until { vm.notice == "Account blocked" }
        // The block is checked both ways: the app drops the peer, and the peer's server state no
        // longer lists this account.
        assertTrue(vm.people.none { it.id == peer.id })
        assertTrue(objects(peer.get("/state").getJSONArray("profiles")).none { it.getString("id") == me.id })
        // A design sample must refuse both chat and calls with a notice. The elvis checks in one
        // assertion that chat and activeCall are both null.
        val sample = vm.people.first { it.demo }
        vm.openChat(sample)
        assertEquals("Design sample. Chat becomes available with another registered account.", vm.notice)
        act { startCall(sample, true) }
        assertEquals("This is a design sample. Sign in on a second device to call a real account.", vm.notice)
        assertNull(vm.chat ?: vm.activeCall)
    }

    @Test fun followsAndUnfollowsACreator() {
        val creator = Peer.creator()
        val me = signUp()
        vm.tab = "Creators"
        rule.onNodeWithText("Following").assertDoesNotExist()
        vm.followCreator(creator.id)
        // Following must show as soon as followCreator returns, before the server is polled. The
        // server list must then hold exactly this creator's id.
        rule.onNodeWithText("Following").assertIsDisplayed()
        until { me.get("/following").getJSONArray("following").toString() == "[\"${creator.id}\"]" }
        vm.followCreator(creator.id)
        until { me.get("/following").getJSONArray("following").length() == 0 }
        rule.onNodeWithText("Following").assertDoesNotExist()
    }

    @Test fun inboxShowsThreadsCallsAndRemovesAThread() {
        val peer = Peer.register()
        val me = signUp()
        // The peer's message and typing presence should put Typing… and an unread count of 1 on
        // the thread.
        peer.post("/messages", JSONObject().put("target", me.id).put("text", "Hello there").put("client_id", "c1"))
        peer.post("/chat/presence", JSONObject().put("target", me.id).put("open", true).put("typing", true))
        // This account calls the peer, who declines through the API, giving the history one
        // outgoing declined entry.
        act { startCall(peerOf(peer), false) }
        peer.post("/calls/${vm.activeCall!!.id}/decline")
        act { bindRealtime() }
        vm.tab = "Inbox"
        rule.onNodeWithText("Typing…").assertIsDisplayed()
        rule.onNodeWithText("1").assertIsDisplayed()
        // The app must acknowledge delivery by itself once the inbox is loaded.
        until { peer.get("/messages?target=${me.id}").getJSONArray("messages").getJSONObject(0).getLong("delivered_at") > 0 }
        rule.onNodeWithContentDescription("Past conversations").performClick()
        // The expected row is built with dayClock from the call's own created time, so the check
        // does not depend on the current clock.
        rule.onNodeWithText("Outgoing · declined · ${dayClock(vm.calls[0].created)}").assertIsDisplayed()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithContentDescription("New message").performClick()
        rule.onNodeWithText(peer.username.replaceFirstChar { it.uppercase() }, useUnmergedTree = true).performClick()
        until { vm.chat?.id == peer.id }
        // Closing the chat and waiting for busy to clear leaves the inbox idle before the long
        // press.
        vm.chat = null
        until { !vm.busy }
        rule.onNodeWithText(peer.username.replaceFirstChar { it.uppercase() }).performTouchInput { longClick() }
        until { vm.conversations.isEmpty() }
        // Removal hides the thread on the server too, but a newer message from the peer brings it
        // back.
        assertEquals(0, me.get("/inbox").getJSONArray("threads").length())
        peer.post("/messages", JSONObject().put("target", me.id).put("text", "Still there?").put("client_id", "c2"))
        assertEquals(1, me.get("/inbox").getJSONArray("threads").length())
    }

    @Test fun chatSendsWithReceiptsTypingAndRetry() {
        val peer = Peer.register()
        val me = signUp()
        act { openChat(peerOf(peer)) }
        // Typing alone, before anything is sent, must make the peer see typing.
        rule.onNode(hasSetTextAction()).performTextInput("Hi Asha")
        until { peer.get("/messages?target=${me.id}").getBoolean("typing") }
        rule.onNodeWithContentDescription("Send").performClick()
        until { vm.pendingMessages.isEmpty() && vm.messages.size == 1 }
        val mine = vm.messages[0]
        // The peer marks the sent message read and replies while typing. After bindRealtime, the
        // app must show the receipt and Typing…, and must in turn mark the reply read.
        peer.post("/messages/ack", JSONObject().put("kind", "read").put("ids", JSONArray(listOf(mine.id))))
        peer.post("/messages", JSONObject().put("target", me.id).put("text", "Hey!").put("client_id", "p1"))
        peer.post("/chat/presence", JSONObject().put("target", me.id).put("open", true).put("typing", true))
        act { bindRealtime() }
        assertTrue(vm.messages[0].read > 0)
        rule.onNodeWithText("Typing…").assertIsDisplayed()
        until { peer.get("/messages?target=${me.id}").getJSONArray("messages").getJSONObject(1).getLong("read_at") > 0 }
        TestBackend.offline {
            vm.sendMessage("Are you there?") {}
            // While offline, the send must stay pending with failed set. The retry is tapped only
            // after the block ends.
            until { vm.pendingMessages.singleOrNull()?.failed == true }
        }
        rule.onNodeWithText("Not sent. Tap to retry").performClick()
        until { vm.pendingMessages.isEmpty() }
        assertEquals(listOf("Hi Asha", "Hey!", "Are you there?"), vm.messages.map { it.text })
        // Exactly one copy on the server shows the retry did not duplicate the message.
        assertEquals(1, objects(peer.get("/messages?target=${me.id}").getJSONArray("messages")).count { it.getString("text") == "Are you there?" })
    }
}
