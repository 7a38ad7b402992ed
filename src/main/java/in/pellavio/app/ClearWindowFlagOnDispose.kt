/*
 * Clears the keep-screen-on flag from the window when a Compose disposable effect ends, and does
 * nothing if the window is null.
 */
package `in`.pellavio.app

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class ClearWindowFlagOnDispose(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
