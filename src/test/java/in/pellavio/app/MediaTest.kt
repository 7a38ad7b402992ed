package `in`.pellavio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.VideoView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.LocalVideoTrack
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MediaTest : AppTest() {
    private fun keptOn() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    private fun <T : View> views(type: Class<T>, view: View = rule.activity.window.decorView): List<T> =
        listOfNotNull(view.takeIf(type::isInstance)?.let(type::cast)) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(type, group.getChildAt(it)) } } ?: emptyList())

    private fun reelOf(peer: Peer, id: String, mine: Boolean = false) =
        objects(peer.get(if (mine) "/reels?mine=1" else "/reels").getJSONArray("reels")).firstOrNull { it.getString("id") == id }

    @Test fun reelsPlayAndAreLikedByButtonOrDoubleTapAndReported() {
        val id = approvedReel(Peer.creator(), "Spice market")
        val me = signUp()
        vm.tab = "Reels"
        rule.onNodeWithText("Spice market").assertIsDisplayed()
        val uri = VideoView::class.java.getDeclaredField("mUri").apply { isAccessible = true }.get(views(VideoView::class.java).single())
        assertEquals("${TestBackend.url}/reels/$id/video", uri.toString())
        rule.onNodeWithContentDescription("Like reel").performClick()
        until { reelOf(me, id)!!.getBoolean("liked") }
        rule.onNodeWithContentDescription("Unlike reel").performClick()
        until { !reelOf(me, id)!!.getBoolean("liked") && !vm.reels[0].liked }
        rule.onRoot().performTouchInput { doubleClick(center) }
        until { reelOf(me, id)!!.getInt("likes") == 1 }
        rule.onNodeWithContentDescription("Report reel").performClick()
        rule.onNodeWithText("Reason").performTextInput("Misleading")
        rule.onNodeWithText("Send report").performClick()
        until { vm.notice == "Reel reported for review" }
    }

    @Test fun appliesAsCreatorThenUploadsAndDeletesAReel() {
        val me = signUp()
        vm.tab = "Profile"
        rule.onNodeWithText("Pitch").performTextInput("Street food walks")
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Apply"))
        rule.onNodeWithText("Apply").performClick()
        until { vm.creatorApplication?.optString("status") == "pending" }
        Peer.approve(me.username)
        act { bindRealtime() }
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Creator studio"))
        rule.onNodeWithText("Creator studio").performClick()
        val video = File(rule.activity.cacheDir, "picked.mp4").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        fun upload() {
            rule.onNodeWithText("Choose video").performClick()
            val picker = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals("video/*", picker.intent.type)
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
            rule.onNodeWithText("Caption").performTextInput("Chaat crawl")
            until { !vm.busy }
            rule.onNodeWithText("Upload reel").performClick()
        }
        TestBackend.server.createContext("/api/reels/upload") { it.requestBody.readBytes(); it.sendResponseHeaders(413, -1); it.close() }
        upload()
        until { vm.error != null && !vm.busy }
        TestBackend.server.removeContext("/api/reels/upload")
        assertEquals("Connection failed. Please retry.", vm.error)
        upload()
        until { vm.notice == "Reel uploaded. It will appear in the feed after moderator approval." || vm.error != null }
        assertEquals(null, vm.error)
        val reel = vm.myReels.single()
        assertEquals("Chaat crawl" to "pending", reel.caption to reelOf(me, reel.id, mine = true)!!.getString("status"))
        rule.onNodeWithText("Delete").performClick()
        until { vm.myReels.isEmpty() && reelOf(me, reel.id, mine = true) == null }
    }

    @Test fun videoCallConnectsWithControlsAndEnds() {
        val peer = Peer.register()
        val me = signUp()
        act { startCall(peerOf(peer), true) }
        rule.onNodeWithText("Calling…").assertIsDisplayed()
        assertTrue(keptOn())
        peer.post("/calls/${vm.activeCall!!.id}/accept")
        act { bindRealtime() }
        until { vm.connected && vm.localVideo != null }
        rule.onNodeWithText("Connected").assertIsDisplayed()
        assertEquals(1, views(TextureViewRenderer::class.java).size)
        rule.onNodeWithContentDescription("Flip").performClick()
        assertFalse((vm.localVideo as LocalVideoTrack).frontCamera)
        rule.onNodeWithContentDescription("Mute").performClick()
        until { !vm.micOn && !vm.busy }
        rule.onNodeWithContentDescription("Camera off").performClick()
        until { !vm.cameraOn && vm.localVideo == null && !vm.busy }
        rule.onNodeWithContentDescription("Speaker").performClick()
        assertFalse(vm.speaker)
        assertEquals(0, views(TextureViewRenderer::class.java).size)
        TestBackend.offline {
            rule.onNodeWithContentDescription("End").performClick()
            until { vm.error != null && !vm.busy }
        }
        act { bindRealtime() }
        advance(2)
        assertNull(vm.room)
        rule.onNodeWithContentDescription("End").performClick()
        until { vm.activeCall == null }
        assertEquals("ended", me.get("/state").getJSONArray("calls").getJSONObject(0).getString("status"))
        rule.waitForIdle()
        assertFalse(keptOn())
    }

    @Test fun calleeDeclinesThenAcceptsARingingCall() {
        val peer = Peer.register()
        val me = signUp()
        val status = { me.get("/state").getJSONArray("calls").getJSONObject(0).getString("status") }
        for (accept in listOf(false, true)) {
            peer.post("/calls", JSONObject().put("target", me.id).put("kind", "voice"))
            act { bindRealtime() }
            rule.onNodeWithText("Incoming voice call").assertIsDisplayed()
            rule.onNodeWithContentDescription(if (accept) "Accept" else "Decline").performClick()
            until { status() == if (accept) "accepted" else "declined" }
        }
        until { vm.connected }
    }

    @Test fun creatorGoesLiveAndEndsIt() {
        val me = signUpApprovedCreator()
        vm.tab = "Live"
        rule.onNodeWithText("Go live").performClick()
        rule.onNodeWithText("Title").performTextInput("Sunday cooking")
        rule.onNodeWithText("Start").performClick()
        until { vm.connected && !vm.busy }
        rule.onNodeWithText("Sunday cooking").assertIsDisplayed()
        val lives = { objects(me.get("/live").getJSONArray("live")).filter { it.getString("host") == me.id } }
        assertEquals(1, lives().size)
        val room = vm.room!!
        room.events.emit(RoomEvent.Reconnecting(room))
        until { vm.mediaStatus == "Reconnecting…" }
        room.events.emit(RoomEvent.Reconnected(room))
        until { vm.connected }
        assertEquals("Live", vm.mediaStatus)
        rule.onAllNodesWithContentDescription("End live")[1].performClick()
        until { vm.activeLive == null && lives().isEmpty() }
    }

    @Test fun viewerWatchesAndIsToldWhenTheSessionEnds() {
        val host = Peer.creator()
        val live = host.post("/live/start", JSONObject().put("title", "Night market"))
        signUp()
        vm.tab = "Live"
        rule.onAllNodesWithText("Watch")[vm.liveSessions.indexOfFirst { it.id == live.getString("id") }].performClick()
        until { vm.connected }
        rule.onNodeWithText("Night market").assertIsDisplayed()
        assertEquals(1, objects(host.get("/live").getJSONArray("live")).first { it.getString("id") == live.getString("id") }.getInt("viewers"))
        host.post("/live/${live.getString("id")}/end")
        act { bindRealtime() }
        assertEquals(null, vm.activeLive)
        assertEquals("This live session has ended", vm.notice)
    }

    @Test fun adminReviewsCreatorsReelsAndReportsWithNotes() {
        val creator = Peer.creator()
        val listed = approvedReel(creator, "Old clip")
        val pending = api("/reels/upload?caption=New+clip", creator.token, raw = ByteArray(512)).getJSONObject("reel").getString("id")
        val reporter = Peer.register()
        reporter.post("/reels/$listed/report", JSONObject().put("reason", "Spam"))
        reporter.post("/reels/$listed/report", JSONObject().put("reason", "Scam"))
        val applicant = Peer.register(creator = true)
        logIn(TestBackend.admin)
        vm.tab = "Profile"
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Moderation"))
        rule.onNodeWithText("Moderation").performClick()
        until { vm.moderation != null && !vm.busy }
        rule.onAllNodesWithText("Approve")[0].performClick()
        rule.onNodeWithText("Note").performTextClearance()
        rule.onNodeWithText("Note").performTextInput("Welcome aboard")
        rule.onNodeWithText("Apply").performClick()
        until { vm.notice == "Review saved" && !vm.busy }
        val application = applicant.get("/state").getJSONObject("creator_application")
        assertEquals("approved" to "Welcome aboard", application.getString("status") to application.getString("note"))
        rule.onNodeWithText("Reels").performClick()
        rule.onAllNodesWithText("Preview video")[0].performScrollTo().performClick()
        rule.onNodeWithText("Close").performClick()
        rule.onAllNodesWithText("Approve")[0].performScrollTo().performClick()
        rule.onNodeWithText("Apply").performClick()
        until { reelOf(reporter, pending)?.getString("status") == "approved" && !vm.busy }
        rule.onNodeWithText("Reports").performClick()
        rule.onAllNodesWithText("Dismiss")[0].performScrollTo().performClick()
        rule.onNodeWithText("Apply").performClick()
        until { vm.notice == "Report resolved" && !vm.busy }
        rule.onAllNodesWithText("Remove")[0].performScrollTo().performClick()
        rule.onNodeWithText("Apply").performClick()
        until { reelOf(reporter, listed) == null && !vm.busy }
        assertTrue(objects(vm.moderation!!.getJSONArray("reports")).none { it.optJSONObject("reel")?.getString("id") == listed })
    }
}
