/*
 * Function object that forwards one LiveInfo to vm.watchLive when invoked.
 */
package `in`.pellavio.app

class WatchLiveAction(private val vm: AppModel, private val live: LiveInfo) : () -> Unit {
    override fun invoke() {
        vm.watchLive(live)
    }

}
