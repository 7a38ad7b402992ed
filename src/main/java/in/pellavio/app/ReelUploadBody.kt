/*
 * Uploads a picked video as a reel. uploadReelFile first copies the content URI into a temporary
 * file, then posts that file with the caption in the query string and the bearer token.
 * ReelUploadBody streams the file in 64 KiB chunks and reports progress to the model through its
 * view-model scope. The whole call blocks the calling thread.
 */
package `in`.pellavio.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject

internal class ReelUploadBody(private val file: File, private val appModel: AppModel) : RequestBody() {
    override fun contentType() = "video/mp4".toMediaType()
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        var sent = 0L; var last = -1
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536); var read: Int
            while (input.read(buffer).also { read = it } >= 0) {
                sink.write(buffer, 0, read); sent += read
                // Progress is published only when the whole percentage changes.
                val percent = (sent * 100 / file.length().coerceAtLeast(1)).toInt()
                // Take a 1,000,000-byte file: after the first 65,536 bytes the percent is 6, and
                // 0.06f is posted. The update is launched on viewModelScope, which runs on the
                // main thread, rather than being set from the writing thread.
                if (percent != last) { last = percent; appModel.viewModelScope.launch { appModel.uploadProgress = percent / 100f } }
            }
        }
    }
}

/** Copies the picked video into [tmp] and posts it with the caption; a failure throws as apiRequest does. */
internal fun AppModel.uploadReelFile(uri: Uri, caption: String, tmp: File) {
    val input = getApplication<Application>().contentResolver.openInputStream(uri)
        ?: throw IllegalStateException("The video could not be read")
    // The copy must finish first, because contentLength reads the file's size when the request is
    // sent.
    input.use { source -> tmp.outputStream().use { source.copyTo(it) } }
    val url = "${BuildConfig.API_URL}/reels/upload?caption=${URLEncoder.encode(caption, "UTF-8")}"
    val request = Request.Builder().url(url).header("Authorization", "Bearer $token")
        .post(ReelUploadBody(tmp, this)).build()
    // On failure, the "error" field of a JSON body becomes the message. A body that is not JSON
    // gives the default text.
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IllegalStateException(
            runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                .optString("error", "Connection failed. Please retry."))
    }
}
