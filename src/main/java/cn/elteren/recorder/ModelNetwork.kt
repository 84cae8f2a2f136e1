/*
 * Builds one OkHttp client shared by model downloads, with a 30-second connect timeout and a
 * 60-second read timeout.
 */
package cn.elteren.recorder

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** 模型下载共用的 HTTP 客户端。 */
object ModelNetwork {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
