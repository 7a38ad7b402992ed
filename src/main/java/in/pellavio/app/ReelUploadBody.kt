package `in`.pellavio.app

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class ReelUploadBody(private val file: File, private val appModel: AppModel) : RequestBody() {
    override fun contentType() = "video/mp4".toMediaType()
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        // last starts at -1, so the first chunk always publishes, even at 0%.
        var sent = 0L; var last = -1
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536); var read: Int
            while (input.read(buffer).also { read = it } >= 0) {
                sink.write(buffer, 0, read); sent += read
                // Progress is published only when the whole percentage changes.
                val percent = (sent * 100 / file.length().coerceAtLeast(1)).toInt()
                // The update goes through viewModelScope, which runs on the main dispatcher; 50
                // becomes 0.5f.
                if (percent != last) { last = percent; appModel.viewModelScope.launch { appModel.uploadProgress = percent / 100f } }
            }
        }
    }
}
