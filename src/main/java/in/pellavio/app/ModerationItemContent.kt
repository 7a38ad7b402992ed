/*
 * Renders one moderation queue entry, held as a JSON object, in one of three layouts picked by the
 * current section: creator applications, reels, or user reports. It also offers the moderation
 * actions allowed for that entry's status. Choosing an action does not apply it here. Instead it
 * writes the kind, the row, the decision and a default note into state owned by the caller, which
 * reacts to those values. The preview buttons likewise only set the shared preview state to a Reel
 * built from JSON.
 */
package `in`.pellavio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The expected keys depend on the section, and getString throws when a key is missing. Any section
 * value other than "Creators" or "Reels" is treated as the reports layout.
 */
@Composable
internal fun ModerationItemContent(
    row: JSONObject,
    vm: AppModel,
    sectionState: MutableState<String>,
    previewState: MutableState<Reel?>,
    reviewingState: MutableState<JSONObject?>,
    kindState: MutableState<String>,
    decisionState: MutableState<String>,
    noteState: MutableState<String>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        when (sectionState.value) {
            "Creators" -> {
                Text(row.getString("name"), fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Text("@${row.getString("username")} · ${row.getString("status")}", color = gold, fontSize = 12.sp)
                Text(row.getString("pitch"), lineHeight = 22.sp, fontSize = 14.sp)
                // optString returns an empty string for a missing key, so getString below only
                // runs when a portfolio value is present.
                if (row.optString("portfolio").isNotBlank()) Text(row.getString("portfolio"), color = violet, fontSize = 12.sp)
            }
            "Reels" -> {
                val reel = reel(row)
                ReelThumbnail(vm, reel, modifier = Modifier.fillMaxWidth().height(150.dp))
                Text(row.getString("creator_name"), fontWeight = FontWeight.Bold)
                Text(row.getString("caption"))
                Text(row.getString("status"), color = gold, fontSize = 12.sp)
                // The Reel is rebuilt from the row at click time rather than reusing the
                // thumbnail's instance above.
                TextButton(onClick = { previewState.value = reel(row) }) { Text("Preview video") }
            }
            else -> {
                Text("Reported by ${row.getString("reporter")}", fontWeight = FontWeight.Bold)
                Text(row.getString("caption"))
                Text(row.getString("reason"), color = gold)
                // Only reports carrying a nested "reel" object get a review button. Other reports
                // show text alone.
                row.optJSONObject("reel")?.let { target ->
                    TextButton(onClick = { previewState.value = reel(target) }) { Text("Review video") }
                }
            }
        }
        if (row.optString("note").isNotBlank()) Text("Review note: ${row.getString("note")}", color = muted, fontSize = 12.sp)
        // The actions follow from section and status. A creator with status "approved" gets only
        // "suspend", and an approved reel can still be rejected. Any unlisted status yields no
        // buttons. Reports always offer dismiss and remove, whatever their status.
        val actions = when (sectionState.value) {
            "Creators" -> when (row.getString("status")) { "pending" -> listOf("approve", "reject"); "approved" -> listOf("suspend"); "suspended" -> listOf("restore"); else -> emptyList() }
            "Reels" -> when (row.getString("status")) { "pending" -> listOf("approve", "reject"); "approved" -> listOf("reject"); else -> emptyList() }
            else -> listOf("dismiss", "remove")
        }
        Row {
            actions.forEach { action ->
                TextButton(onClick = {
                    when (sectionState.value) {
                        "Creators" -> {
                            // All four state values are set together, so a new click replaces any
                            // earlier pending decision entirely.
                            kindState.value = "creator"; reviewingState.value = row; decisionState.value = action
                            // Given the creator action lists, the else branch is the "suspend"
                            // case.
                            noteState.value = when (action) { "approve" -> "Approved after identity review. Your profile is now visible on reels."; "reject" -> "Profile was not approved. Please update the required information and submit again."; "restore" -> "Account restored. You can publish reels again."; else -> "Account temporarily restricted. Appeal to restore access." }
                        }
                        "Reels" -> {
                            kindState.value = "reel"; reviewingState.value = row; decisionState.value = action
                            noteState.value = if (action == "approve") "Approved for public release." else "Removed from public release after moderation."
                        }
                        else -> {
                            kindState.value = "report"; reviewingState.value = row; decisionState.value = action
                            noteState.value = when (action) { "dismiss" -> "Report reviewed. No policy violation found."; "remove" -> "The reported content has been removed."; else -> "Reported as inappropriate content." }
                        }
                    }
                }, enabled = !vm.busy) {
                    // Capitalises only the first letter for display, so "approve" shows as
                    // "Approve". The buttons are disabled while the model reports busy.
                    Text(action.replaceFirstChar { it.uppercase() })
                }
            }
        }
    }
}
