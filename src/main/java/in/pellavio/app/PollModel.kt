package `in`.pellavio.app

// Runs the model's polling loop; the result is discarded.
internal suspend fun pollModel(vm: AppModel) { vm.poll() }
