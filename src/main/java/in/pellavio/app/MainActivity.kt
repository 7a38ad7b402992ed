package `in`.pellavio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

/** The launcher: polls while shown, and ends calls, live and chat focus when the app is left. */
class MainActivity : ComponentActivity() {
    private val vm: AppModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { pollModel(vm) } }
        setContent { PellavioApp(vm) }
    }

    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) vm.background()
    }
}
