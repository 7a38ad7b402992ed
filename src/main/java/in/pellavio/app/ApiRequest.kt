package `in`.pellavio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun AppModel.apiRequest(path: String, authToken: String, data: JSONObject?): JSONObject {
    val builder = Request.Builder().url("${BuildConfig.API_URL}$path")
    if (authToken.isNotBlank()) {
        builder.header("Authorization", "Bearer $authToken")
    }
    // Without data the request stays a GET. With data, the JSON is sent as a POST.
    if (data != null) {
        builder.post(data.toString().toRequestBody("application/json".toMediaType()))
    }
    return client.newCall(builder.build()).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // An empty body, or an error page that is not JSON, reads as {}.
        val resolved = if (body.isBlank()) JSONObject() else try { JSONObject(body) }
            catch (e: JSONException) { if (response.isSuccessful) throw e else JSONObject() }
        if (response.isSuccessful) return@use resolved
        // An expired session only signs out if the account has not changed meanwhile.
        if (response.code == 401 && path != "/login") withContext(Dispatchers.Main) {
            if (token == authToken) clearAccount()
        }
        // A missing body parses as {}, so the fallback message is used.
        throw IllegalStateException(resolved.optString("error", "Connection failed. Please retry."))
    }
}
