/*
 * Sends every call through request, which opens a fresh HttpURLConnection to baseUrl + path, adds
 * a bearer header when a token is given, writes an optional body and returns the answer's raw
 * bytes. The text methods decode those bytes as UTF-8, while download keeps them as they are.
 * postStream instead hands each line to a callback and ends early when the callback declines. On a
 * non-2xx status the error body's message, or else its raw text, or else "HTTP <status>" becomes
 * an ApiException. The client keeps no state apart from the base URL, which is read once when it
 * is built.
 */
package cn.ixvotra.app.data.api

import cn.ixvotra.app.data.auth.AuthJsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Synchronous calls to the backend; callers run them off the main thread. The base URL is the
 * system property [BASE_URL_PROPERTY] (loopback by default). A non-2xx answer throws
 * [ApiException] with the server's message, a network failure an IOException.
 */
class ApiClient {
    private val baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL).trimEnd('/')

    fun get(path: String, token: String? = null): String = text(request("GET", path, token))

    fun postJson(path: String, body: String, token: String? = null): String =
        text(request("POST", path, token, "application/json; charset=utf-8", body.toByteArray(Charsets.UTF_8)))

    fun putJson(path: String, body: String, token: String): String =
        text(request("PUT", path, token, "application/json; charset=utf-8", body.toByteArray(Charsets.UTF_8)))

    fun delete(path: String, token: String): String = text(request("DELETE", path, token))

    fun download(path: String, token: String): ByteArray = request("GET", path, token)

    /** Hands each line of the answer to onLine as it arrives; reading stops when onLine returns false. */
    fun postStream(path: String, body: String, token: String, onLine: (String) -> Boolean) {
        request("POST", path, token, "application/json; charset=utf-8", body.toByteArray(Charsets.UTF_8), onLine)
    }

    fun postMultipart(
        path: String,
        fields: Map<String, String>,
        fileFieldName: String,
        fileName: String,
        bytes: ByteArray,
        token: String
    ): String {
        // The random UUID makes a boundary that is very unlikely to appear inside the file bytes.
        val boundary = "----ixvotra" + UUID.randomUUID().toString().replace("-", "")
        val head = buildString {
            fields.forEach { (name, value) ->
                append("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
            }
            append("--$boundary\r\nContent-Disposition: form-data; name=\"$fileFieldName\"; filename=\"$fileName\"\r\n")
            append("Content-Type: application/octet-stream\r\n\r\n")
        }
        // The file bytes go in raw after the blank header line, and the closing boundary with its
        // trailing "--" ends the multipart body.
        val body = head.toByteArray(Charsets.UTF_8) + bytes + "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        return text(request("POST", path, token, "multipart/form-data; boundary=$boundary", body))
    }

    private fun request(method: String, path: String, token: String?, contentType: String? = null, body: ByteArray? = null, onLine: ((String) -> Boolean)? = null): ByteArray {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            // With a null token no Authorization header is sent; only get and postJson allow that.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            // Only calls with a body set doOutput and Content-Type, so GET and DELETE send just
            // headers.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request and blocks for the status, bounded by the 15
            // s connect and 60 s read timeouts.
            val status = connection.responseCode
            if (status !in 200..299) {
                // errorStream can be null, which gives ""; the message then falls back from
                // message/detail to the raw body to e.g. "HTTP 503".
                val error = connection.errorStream?.use { text(it.readBytes()) }.orEmpty()
                throw ApiException(status, AuthJsonParser.message(error).ifBlank { error.ifBlank { "HTTP $status" } })
            }
            // lines.all stops at the first false from onLine, so the rest of the stream is never
            // read; streaming calls always return an empty array.
            if (onLine != null) return connection.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines -> lines.all(onLine); ByteArray(0) }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs after success, ApiException and IOException alike, so no connection is left
            // open.
            connection.disconnect()
        }
    }

    private fun text(bytes: ByteArray) = String(bytes, Charsets.UTF_8)

    companion object {
        const val BASE_URL_PROPERTY = "ixvotra.api.baseUrl"
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8000"
    }
}
