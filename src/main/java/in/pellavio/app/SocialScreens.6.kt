package `in`.pellavio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LiveRoomScreen(vm: AppModel, live: LiveInfo) {
    val hosting = live.host == vm.me?.id
    // The host sees their own camera, viewers see the remote stream.
    val track = if (hosting) vm.localVideo else vm.remoteVideo
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Video shows only when both the track and the room exist; until then the spinner shows
        // vm.mediaStatus instead.
        if (track != null && vm.room != null) {
            VideoSurface(vm.room!!, track, Modifier.fillMaxSize())
        } else {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = pink)
                Text(
                    text = vm.mediaStatus,
                    color = muted,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
        // The header is drawn after the video so it sits on top, and the ink-to-transparent
        // gradient keeps its text readable over bright frames.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(ink.copy(alpha = 0.9f), Color.Transparent)))
                .statusBarsPadding()
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(live.name, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    Text(live.title, color = muted, fontSize = 12.sp)
                }
                Icon(Icons.Outlined.Visibility, "Current viewers", Modifier.size(18.dp))
                // The leading space separates the count from the icon.
                Text(" ${live.viewers}", fontSize = 13.sp)
                // Hosts and viewers share leaveLive; only the spoken label differs.
                IconButton(onClick = vm::leaveLive) {
                    Icon(Icons.Outlined.Close, if (hosting) "End live" else "Leave live", tint = white)
                }
            }
        }
        // Media controls appear only for the host.
        if (hosting) {
            Row(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Mic toggling needs a live connection and no pending operation, so a disconnected
                // or busy state greys it out.
                CallControl(
                    if (vm.micOn) Icons.Outlined.Mic else Icons.Outlined.MicOff,
                    if (vm.micOn) "Mute" else "Unmute",
                    panel,
                    enabled = vm.connected && !vm.busy,
                    onClick = vm::toggleMic,
                )
                // Flipping checks only the connection, not busy, so it stays usable during other
                // pending work.
                CallControl(
                    Icons.Outlined.Cameraswitch,
                    "Flip",
                    panel,
                    enabled = vm.connected,
                    onClick = vm::flipCamera,
                )
                // Ending is blocked only while busy, so a host can still leave after the
                // connection drops.
                CallControl(Icons.Outlined.Close, "End live", Color(0xFFD83E66), enabled = !vm.busy, onClick = vm::leaveLive)
            }
        }
    }
}
