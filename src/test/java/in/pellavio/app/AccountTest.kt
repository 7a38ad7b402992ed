package `in`.pellavio.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.json.JSONObject
import org.junit.Test

class AccountTest : AppTest() {
    @Test fun registersThroughTheDialogAndTheSessionSurvivesARestart() {
        val username = unique("neha")
        rule.onAllNodesWithText("Sign in")[0].performClick()
        rule.onNodeWithText("Create an account").performClick()
        rule.onNodeWithText("Username").performTextInput(username)
        rule.onNodeWithText("Password").performTextInput("secret1")
        rule.onNodeWithText("Display name").performTextInput("Neha")
        rule.onNodeWithText("Invite code").performTextInput("friends")
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Register").performScrollTo().performClick()
        until { vm.me != null }
        assertEquals("Neha", vm.me!!.name)
        rule.onNodeWithText("Register").assertDoesNotExist()
        val restarted = AppModel(rule.activity.application)
        assertEquals(vm.token, restarted.token)
        assertEquals(username, api("/state", restarted.token).getJSONObject("user").getString("username"))
    }

    @Test fun wrongPasswordShowsTheServersErrorAndStaysSignedOut() {
        val peer = Peer.register()
        act { signIn(peer.username, "wrong-one", "", "", false, false) }
        assertNull(vm.me)
        assertEquals("Wrong username or password", vm.error)
    }

    @Test fun signsOutAndAServerSideSignOutEndsTheSession() {
        signUp()
        val token = vm.token
        act { logout() }
        assertEquals("", vm.token)
        assertThrows(IllegalStateException::class.java) { api("/state", token) }
        signUp()
        api("/logout", vm.token, JSONObject())
        act { bindRealtime() }
        until { vm.me == null }
        assertEquals("", SessionStore(rule.activity.application).read())
    }

    @Test fun editsNameAndBio() {
        val me = signUp()
        vm.tab = "Profile"
        rule.onNodeWithText("Name").performTextClearance()
        rule.onNodeWithText("Name").performTextInput("Neha K")
        rule.onNodeWithText("Bio").performTextInput("Street food")
        rule.onNodeWithText("Save profile").performClick()
        until { vm.notice == "Profile updated" }
        val user = me.get("/state").getJSONObject("user")
        assertEquals("Neha K" to "Street food", user.getString("name") to user.getString("bio"))
    }

    @Test fun pollShowsOfflineThenRecoversAndNoticesClear() {
        signUp()
        TestBackend.offline {
            advance(2)
            until { !vm.networkOk }
            rule.onNodeWithText("Offline. Reconnecting…").assertIsDisplayed()
        }
        advance(2)
        until { vm.networkOk }
        act { saveProfile("Neha", "") }
        rule.onNodeWithText("Profile updated").assertIsDisplayed()
        advance(4)
        until { vm.notice == null }
    }

    @Test fun leavingTheAppEndsTheLiveSessionTheCallAndChatFocus() {
        val me = signUpApprovedCreator()
        act { startLive("Evening show") }
        until { vm.connected }
        vm.background()
        until { vm.activeLive == null && api("/live", me.token).getJSONArray("live").length() == 0 }
        val peer = Peer.register()
        peer.post("/calls", JSONObject().put("target", me.id).put("kind", "voice"))
        act { bindRealtime() }
        vm.saveProfile("Busy", "")
        vm.background()
        until { me.get("/state").getJSONArray("calls").getJSONObject(0).getString("status") == "ended" }
        act { openChat(peerOf(peer)) }
        vm.background()
        peer.post("/messages", JSONObject().put("target", me.id).put("text", "Hi").put("client_id", "m1"))
        act { bindRealtime() }
        val sent = { peer.get("/messages?target=${me.id}").getJSONArray("messages").getJSONObject(0) }
        until { sent().getLong("delivered_at") > 0 }
        assertEquals(0L, sent().getLong("read_at"))
    }
}
