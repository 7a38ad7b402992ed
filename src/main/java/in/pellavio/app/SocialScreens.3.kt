package `in`.pellavio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

private fun messagesInboxLambda1(choosing: MutableState<Boolean>): Boolean = choosing.value

private fun messagesInboxLambda2(choosing: MutableState<Boolean>, value: Boolean) {
    choosing.value = value
}

private fun messagesInboxLambda4(history: MutableState<Boolean>): Boolean = history.value

private fun messagesInboxLambda5(history: MutableState<Boolean>, value: Boolean) {
    history.value = value
}

@Composable
fun MessagesChat(vm: AppModel, person: Person, call: (Person, Boolean) -> Unit) {
    // Keyed on person.id, so each person starts with an empty draft instead of inheriting the
    // previous draft.
    var text by rememberSaveable(person.id) { mutableStateOf("") }
    // On each resume re-bind the realtime socket, and reload the thread after the first resume.
    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(person.id, lifecycle) {
        // Resets whenever the effect restarts for another person or lifecycle owner. addObserver
        // replays ON_RESUME at once when the owner is already resumed, so that replayed event is
        // the one that skips the reload.
        var armed = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (armed) vm.openConversation(person.id) // not on the first resume
                vm.bindRealtime()
                armed = true
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        // Removing the observer stops a previous thread's observer from reloading or rebinding
        // after the screen switches person.
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    val list = rememberLazyListState()
    // Sends for this thread that have not yet come back in the message list
    // (matched by client id).
    val pending = vm.pendingMessages.filter { p ->
        p.target == person.id && vm.messages.none { it.clientId == p.clientId }
    }
    // Scroll to the bottom when the newest message, the pending sends or the
    // typing indicator change.
    val lastId = vm.messages.lastOrNull()?.id
    // Keyed on the last message id rather than the count, so a new message restarts the scroll
    // even when an older one drops out. The pending count and typing flag also restart it.
    LaunchedEffect(lastId, pending.size, vm.peerTyping) {
        // The item count is messages, then pending sends, then one typing row. For example, 10
        // messages, 2 pending sends and typing give 13 items, so it scrolls to index 12.
        val total = vm.messages.size + pending.size + if (vm.peerTyping) 1 else 0
        if (total > 0) list.animateScrollToItem(total - 1)
    }
    // Null when no message in the list has the current user as sender.
    val lastMine = vm.messages.lastOrNull { it.sender == vm.me?.id }?.id

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF100C18)).statusBarsPadding().imePadding()
    ) {
        Surface(color = panel.copy(alpha = 0.95f), tonalElevation = 2.dp) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { vm.chat = null }) { Icon(Icons.Filled.ArrowBack, "Back") }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Avatar(person, 40)
                    Text(person.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                    // A typing peer takes priority over online presence.
                    val status = when {
                        vm.peerTyping -> "Typing…"
                        // Blank when the person is missing from vm.people or online is not true.
                        vm.people.firstOrNull { it.id == person.id }?.online == true -> "Online"
                        else -> ""
                    }
                    Text(status, fontSize = 10.sp, color = muted)
                }
                IconButton(onClick = { call(person, false) }) { Icon(Icons.Filled.Call, "Audio call") }
                IconButton(onClick = { call(person, true) }) { Icon(Icons.Filled.Videocam, "Video call") }
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = list,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Receives the pending sends and lastMine computed above, so the rows match the scroll
            // count.
            messagesChatLambda44Lambda43Lambda42(vm, pending, lastMine, this)
        }
        Surface(color = panel.copy(alpha = 0.96f)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                TextField(
                    value = text,
                    onValueChange = { text = it; vm.typing(it.isNotBlank()) },
                    modifier = Modifier.weight(1f).border(1.dp, muted.copy(alpha = 0.25f), RoundedCornerShape(26.dp)),
                    placeholder = { Text("Message") },
                    shape = RoundedCornerShape(26.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        cursorColor = violet,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
                    ),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { vm.sendMessage(text) { text = "" } }),
                    maxLines = 5
                )
                Spacer(Modifier.width(8.dp))
                FilledIconButton(
                    onClick = { vm.sendMessage(text) { text = "" } },
                    modifier = Modifier.size(48.dp),
                    // Disabled for blank text and for text over 2000 characters.
                    enabled = text.isNotBlank() && text.length <= 2000,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = messageBlue, contentColor = Color.White)
                ) { Icon(Icons.Filled.ArrowUpward, "Send", modifier = Modifier.size(22.dp)) }
            }
        }
    }
}
