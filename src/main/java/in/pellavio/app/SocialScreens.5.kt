package `in`.pellavio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LiveDirectory(vm: AppModel, signIn: () -> Unit, goLive: (String) -> Unit) {
    // The dialog's open flag is lost when the screen is recreated, but the typed title is saved
    // and reappears the next time the dialog opens.
    var starting by remember { mutableStateOf(false) }
    var title by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the heading fill the spare width, which pushes the Go live button
            // to the row's end.
            Text("Live now", Modifier.weight(1f), fontSize = 30.sp, fontWeight = FontWeight.Bold)
            // Only approved creators may start a broadcast.
            if (vm.me?.creatorStatus == "approved") Button(onClick = { starting = true }, enabled = !vm.busy) { Text("Go live") }
        }
        when {
            // The sign-in check comes first, so a signed-out user sees the sign-in card even when
            // sessions are live.
            vm.me == null -> EmptyCard(Icons.Outlined.Sensors, "Be here, together", "Sign in to watch live creators.", "Sign in", signIn)
            vm.liveSessions.isEmpty() -> EmptyCard(Icons.Outlined.Videocam, "No one is live right now", "Only creators actively broadcasting appear here. Come back soon.")
            else -> LazyVerticalGrid(GridCells.Adaptive(150.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Items are keyed by session id, so ids must be unique within the list because
                // Compose rejects duplicate keys.
                items(vm.liveSessions, key = { it.id }) { LiveSessionItem(it, vm) }
            }
        }
    }
    // Start closes the dialog before calling goLive. The title goes out as typed, surrounding
    // spaces included, since only the length check trims it.
    if (starting) AlertDialog(
        onDismissRequest = { starting = false },
        // A title of 3 to 80 characters (ignoring surrounding spaces) is required.
        confirmButton = { TextButton(onClick = { starting = false; goLive(title) }, enabled = title.trim().length in 3..80) { Text("Start") } },
        dismissButton = { TextButton(onClick = { starting = false }) { Text("Cancel") } },
        title = { Text("Go live") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("Your camera and microphone will be shared with viewers. Keep the app open.", color = muted, fontSize = 13.sp); OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true) } },
    )
}

@Composable private fun LiveSessionItem(session: LiveInfo, vm: AppModel) {
    Card(colors = CardDefaults.cardColors(surface2), modifier = Modifier.padding(8.dp)) {
        Text("Live", Modifier.padding(horizontal = 8.dp), color = Primary2, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // Long titles are cut off after two lines.
        Text(session.title, maxLines = 2, fontWeight = FontWeight.Medium)
        Text("${session.viewer_count} watching", color = muted, fontSize = 12.sp)
        TextButton(onClick = { vm.watchLive(session) }) { Text("Watch") }
    }
}
