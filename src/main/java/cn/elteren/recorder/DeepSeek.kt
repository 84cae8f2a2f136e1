package cn.elteren.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 摘要服务：chat-completions 接口，key 取自 service_credential；HTTP 错误抛 SummaryFailure(状态码)。 */
object DeepSeek {
    const val DEFAULT_URL = "https://api.deepseek.com/chat/completions"
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    fun requestText(system: String, user: String): String {
        val messages = JsonArray().apply {
            add(JsonObject().apply { addProperty("role", "system"); addProperty("content", system) })
            add(JsonObject().apply { addProperty("role", "user"); addProperty("content", user) })
        }
        val body = JsonObject().apply {
            addProperty("model", "deepseek-chat"); add("messages", messages); addProperty("temperature", 0.2); addProperty("stream", false)
        }
        val req = Request.Builder().url(Graph.prefs.getString("chat_api_url", DEFAULT_URL) ?: DEFAULT_URL)
            .header("Authorization", "Bearer ${Graph.secrets.getString("service_credential", "")}")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw SummaryFailure(resp.code)
            val content = JsonParser.parseString(resp.body!!.string()).asJsonObject
                .getAsJsonArray("choices")[0].asJsonObject.getAsJsonObject("message")["content"].asString
            // Replies sometimes wrap the JSON in a ```json fence.
            return content.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        }
    }
}
