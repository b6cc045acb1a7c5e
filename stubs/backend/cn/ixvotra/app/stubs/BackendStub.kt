/*
 * STAND-IN for the app's backend server (ApiClient's /api/... paths), which is not available.
 * A small in-memory server on the JDK's HttpServer, bound to loopback:
 *  - sign-in (register, login, users/me, change-password): users and tokens kept in memory;
 *  - every user is on the unpaid free plan, and the licence check /api/users/me/usage/consume
 *    always refuses with a message;
 *  - payment orders are recorded and stay unpaid (status "pending");
 *  - cloud files: a small working store per user under int ids;
 *  - AI chat stream (POST /api/ai/chat/stream): SSE lines built from the request's message.
 * Tests start it with BackendStub.start() (free port, points ApiClient's base URL at it); `main`
 * runs it on a fixed port.
 */
package cn.ixvotra.app.stubs

import cn.ixvotra.app.data.api.ApiClient
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID

class BackendStub(port: Int = 0) : Closeable {
    private class User(val id: Int, val username: String, var password: String, var nickname: String, var email: String, var phone: String)
    private class StoredFile(val id: Int, var filename: String, var folder: String, val module: String, val bytes: ByteArray)
    private class ApiError(val status: Int, message: String) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, User>()
    private val orders = mutableMapOf<String, JSONObject>()
    private val files = mutableMapOf<Int, MutableMap<Int, StoredFile>>()
    private var nextId = 1

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/") { exchange ->
            try {
                route(exchange)
            } catch (e: ApiError) {
                send(exchange, e.status, JSONObject().put("detail", e.message))
            } catch (e: Exception) {
                send(exchange, 400, JSONObject().put("detail", e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val fileId = Regex("""/api/files/(\d+)(/download)?""").matchEntire(path)
        when {
            method == "POST" && path == "/api/auth/register" -> {
                val body = json(exchange)
                val username = body.getString("username")
                if (username in users) throw ApiError(400, "用户名已存在")
                users[username] = User(nextId++, username, body.getString("password"), body.optString("nickname"), body.optString("email"), body.optString("phone"))
                send(exchange, 200, JSONObject().put("message", "注册成功"))
            }
            method == "POST" && path == "/api/auth/login" -> {
                val body = json(exchange)
                val user = users[body.optString("username")]?.takeIf { it.password == body.optString("password") }
                    ?: throw ApiError(401, "用户名或密码错误")
                val token = UUID.randomUUID().toString()
                tokens[token] = user
                send(exchange, 200, JSONObject().put("access_token", token).put("user", userJson(user)))
            }
            method == "GET" && path == "/api/users/me" -> send(exchange, 200, userJson(user(exchange)))
            method == "PUT" && path == "/api/users/me" -> {
                val user = user(exchange)
                val body = json(exchange)
                user.nickname = body.optString("nickname")
                user.email = body.optString("email")
                user.phone = body.optString("phone")
                send(exchange, 200, userJson(user))
            }
            method == "POST" && path == "/api/auth/change-password" -> {
                val user = user(exchange)
                val body = json(exchange)
                if (body.optString("old_password") != user.password) throw ApiError(400, "原密码错误")
                user.password = body.getString("new_password")
                send(exchange, 200, JSONObject().put("message", "密码修改成功"))
            }
            method == "GET" && path == "/api/users/me/usage" -> {
                user(exchange)
                send(exchange, 200, JSONObject().put("user_type", "free").put("sub_expire_at", JSONObject.NULL).put("calc_count", 0).put("calc_limit", 50))
            }
            // The licence check: every user is unpaid, so it always refuses.
            method == "POST" && path == "/api/users/me/usage/consume" -> {
                user(exchange)
                val resource = json(exchange).optString("resource")
                val what = if (resource == "ai") "AI 功能" else "计算功能"
                send(exchange, 200, JSONObject().put("allowed", false).put("message", "免费套餐不能使用$what，请升级套餐"))
            }
            method == "POST" && path == "/api/payment/create" -> {
                user(exchange)
                val body = json(exchange)
                val orderNo = "ORDER${nextId++}"
                val order = JSONObject()
                    .put("order_no", orderNo)
                    .put("amount", "0.00")
                    .put("plan_type", body.optString("plan_type"))
                    .put("plan_label", body.optString("plan_type"))
                    .put("pay_method", body.optString("pay_method"))
                    .put("status", "pending")
                    .put("paid_at", JSONObject.NULL)
                    .put("verified_at", JSONObject.NULL)
                    .put("expire_at", Instant.now().plusSeconds(1800).toString())
                    .put("created_at", Instant.now().toString())
                orders[orderNo] = order
                send(exchange, 200, order)
            }
            // A claim is only recorded; the order stays unpaid.
            method == "POST" && path == "/api/payment/claim" -> {
                user(exchange)
                orders[json(exchange).optString("order_no")] ?: throw ApiError(404, "订单不存在")
                send(exchange, 200, JSONObject().put("message", "已提交支付确认，请等待管理员审核"))
            }
            method == "GET" && path.startsWith("/api/payment/status/") ->
                send(exchange, 200, orders[path.substringAfterLast('/')] ?: throw ApiError(404, "订单不存在"))
            method == "GET" && path == "/api/files" -> {
                val list = files[user(exchange).id].orEmpty().values.map(::fileJson)
                send(exchange, 200, JSONObject().put("files", JSONArray(list)))
            }
            method == "POST" && path == "/api/files/upload" -> {
                val store = files.getOrPut(user(exchange).id) { mutableMapOf() }
                val parts = multipart(exchange)
                val (fileName, bytes) = parts.getValue("file")
                val file = StoredFile(nextId++, fileName!!, parts["folder"]?.second?.toString(Charsets.UTF_8).orEmpty(), parts["module"]?.second?.toString(Charsets.UTF_8).orEmpty(), bytes)
                store[file.id] = file
                send(exchange, 200, fileJson(file))
            }
            fileId != null -> {
                val owner = user(exchange)
                val file = files[owner.id]?.get(fileId.groupValues[1].toInt()) ?: throw ApiError(404, "文件不存在")
                when {
                    method == "GET" && fileId.groupValues[2].isNotEmpty() -> {
                        exchange.sendResponseHeaders(200, file.bytes.size.toLong())
                        exchange.responseBody.write(file.bytes)
                    }
                    method == "PUT" -> {
                        val body = json(exchange)
                        file.filename = body.optString("filename", file.filename)
                        file.folder = body.optString("folder", file.folder)
                        send(exchange, 200, fileJson(file))
                    }
                    method == "DELETE" -> {
                        files[owner.id]?.remove(file.id)
                        send(exchange, 200, JSONObject().put("message", "已删除 ${file.filename}"))
                    }
                    else -> throw ApiError(405, "Method Not Allowed")
                }
            }
            // AI stream: the reply is made from the request's own text, a few characters a line.
            method == "POST" && path == "/api/ai/chat/stream" -> {
                user(exchange)
                val body = json(exchange)
                val message = body.optString("message").ifBlank {
                    body.optJSONArray("messages")?.let { it.optJSONObject(it.length() - 1)?.optString("content") }.orEmpty()
                }
                exchange.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
                exchange.sendResponseHeaders(200, 0)
                val chunks = listOf("后端替身收到：") + message.chunked(8)
                exchange.responseBody.bufferedWriter(Charsets.UTF_8).apply {
                    chunks.forEach { write("data: ${JSONObject().put("content", it)}\n\n") }
                    write("data: [DONE]\n\n")
                    flush()
                }
            }
            else -> throw ApiError(404, "Not Found")
        }
    }

    private fun user(exchange: HttpExchange): User =
        tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: throw ApiError(401, "Could not validate credentials")

    private fun json(exchange: HttpExchange) = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))

    /** name -> (file name or null, bytes) for each part of a multipart/form-data body. */
    private fun multipart(exchange: HttpExchange): Map<String, Pair<String?, ByteArray>> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        // ISO-8859-1 maps every byte to one char, so the parts can be cut as text and turned back into bytes.
        val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        return body.split("--$boundary").drop(1).filter { it.startsWith("\r\n") }.associate { part ->
            val head = part.substring(2, part.indexOf("\r\n\r\n")).toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
            val content = part.substring(part.indexOf("\r\n\r\n") + 4).removeSuffix("\r\n")
            Regex("""name="([^"]*)"""").find(head)!!.groupValues[1] to
                (Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1) to content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun userJson(user: User) = JSONObject()
        .put("id", user.id)
        .put("username", user.username)
        .put("nickname", user.nickname)
        .put("email", user.email)
        .put("phone", user.phone)
        .put("user_type", "free")
        .put("sub_expire_at", JSONObject.NULL)
        .put("calc_count", 0)

    private fun fileJson(file: StoredFile) = JSONObject()
        .put("id", file.id)
        .put("filename", file.filename)
        .put("file_size", file.bytes.size)
        .put("folder", file.folder)
        .put("module", file.module)

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** Starts a stub on a free loopback port and points ApiClient's base URL at it. */
        fun start(): BackendStub = BackendStub().also { System.setProperty(ApiClient.BASE_URL_PROPERTY, it.baseUrl) }
    }
}

/** Runs the stub on the port given (default 8000, ApiClient's default base URL) until stopped. */
fun main(args: Array<String>) {
    val stub = BackendStub(args.firstOrNull()?.toInt() ?: 8000)
    println("backend stub at ${stub.baseUrl}")
}
