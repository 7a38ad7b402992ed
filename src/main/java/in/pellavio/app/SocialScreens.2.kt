package `in`.pellavio.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// Inbox screen: a header row with its action buttons, a sign-in card or the
// conversation list, and the dialogs that the header buttons open.
@Composable
fun MessagesInbox(vm: AppModel, signIn: () -> Unit) {
    // These flags use plain remember, so an open dialog is not restored after the activity is
    // recreated.
    var choosing by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight takes up the spare width, which pushes the action buttons to the end of
            // the row.
            Text("Messages", modifier = Modifier.weight(1f), fontSize = 32.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.8).sp)
            if (vm.me != null) {
                IconButton(onClick = { history = true }) {
                    Icon(Icons.Outlined.History, "Past conversations", tint = TextSecondary)
                }
                IconButton(onClick = { choosing = true }) {
                    Icon(Icons.Default.Edit, "New message")
                }
            }
        }
        if (vm.me == null) {
            Box(Modifier.padding(20.dp)) {
                EmptyCard(
                    Icons.Outlined.ChatBubbleOutline,
                    "A good conversation starts here",
                    "Sign in to send a message.",
                    "Sign in",
                    signIn
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                // The placeholder is a list item, so it gets the list's content padding. Its "new"
                // action opens the same picker as the header's edit button.
                if (vm.conversations.isEmpty()) {
                    item { EmptyConversations(onNew = { choosing = true }) }
                }
                // Each row is keyed by peer id, so the list must hold at most one conversation per
                // peer. A repeated key makes LazyColumn throw, and keys let row state follow a
                // peer when the list reorders.
                items(vm.conversations, key = { it.peer.id }) { c ->
                    ConversationRow(
                        c = c,
                        me = vm.me,
                        presence = presenceOf(c.peer.id),
                        onClick = { Nav.openChat(c.dmChannelId) },
                        onLongClick = { vm.removeConversation(c) }
                    )
                }
            }
        }
    }
    if (choosing) Dialog(onDismissRequest = { choosing = false }) {
        Surface(shape = RoundedCornerShape(28.dp), color = panel) {
            // The lambda lets the content close the dialog itself, for example after a choice is
            // made.
            ChoosingContent(vm) { choosing = false }
        }
    }
    if (history) Dialog(onDismissRequest = { history = false }) {
        Surface(shape = RoundedCornerShape(28.dp), color = panel) {
            HistoryContent(vm) { history = false }
        }
    }
}
