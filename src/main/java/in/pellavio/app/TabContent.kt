/*
 * Picks the screen to show from the current tab name and wires each screen's callbacks to the
 * shared model and to the state holders passed in.
 */
package `in`.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AnimatedContentScope.TabContent(
    tab: String,
    vm: AppModel,
    goLive: (String) -> Unit,
    query: MutableState<String>,
    showAuth: MutableState<Boolean>,
) {
    // Tab names must match exactly. Every branch passes a callback that sets showAuth to true.
    // Home, People and Creators write the picked item into vm.selected, and Home can also set
    // vm.tab.
    when (tab) {
        "Home" -> HomeScreen(vm, query.value, { vm.selected = it }, { vm.tab = it }, { showAuth.value = true })
        "Live" -> LiveDirectory(vm, { showAuth.value = true }, goLive)
        "People" -> Directory(vm, query.value, { vm.selected = it }) { showAuth.value = true }
        "Creators" -> CreatorDirectory(vm, { vm.selected = it }) { showAuth.value = true }
        "Profile" -> MyProfile(vm) { showAuth.value = true }
        "Inbox" -> MessagesInbox(vm) { showAuth.value = true }
        // Any other tab shows the reels feed.
        else -> ReelsFeed(vm) { showAuth.value = true }
    }
}
