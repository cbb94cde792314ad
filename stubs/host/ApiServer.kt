// Stand-in for the app's API server (not to be had here), on this machine's loopback address: the version
// (from api.version, default 1.0) with its download, the login against users.txt, and the caller's IP.
// The login data names this server as the account's VPN server.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ApiServer(val version: String = System.getProperty("api.version", "1.0")) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val host: String get() = server.address.address.hostAddress
    val port: Int get() = server.address.port
    val base get() = "http://$host:$port"

    init {
        route("/version") {
            json("data" to mapOf("use" to version, "url" to "$base/download/sclient-$version.apk", "info" to "发现新版本 $version，请升级"))
        }
        route("/download/") { "SClient $version update package\n".toByteArray() }
        route("/login") { login(form(String(it.requestBody.readBytes()))) }
        route("/ip") {
            val ip = it.remoteAddress.address
            json("ip" to ip.hostAddress, "area" to when {
                ip.isLoopbackAddress -> "本机"
                ip.isSiteLocalAddress || ip.isLinkLocalAddress -> "局域网"
                else -> "公网"
            })
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun login(form: Map<String, String>): ByteArray {
        val user = form["user"].orEmpty()
        val passwd = File("stubs/host/users.txt").readLines().firstOrNull { it.substringBefore(':') == user }
            ?.substringAfter(':') ?: return json("status" to 404, "info" to "账号不存在")
        if (passwd != form["passwd"]) return json("status" to 403, "info" to "密码错误")
        return json("status" to 200, "info" to "ok", "data" to mapOf("user" to user, "host" to host, "port" to port))
    }

    private fun form(body: String) = body.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun json(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs)).toString().toByteArray()

    private fun route(path: String, answer: (HttpExchange) -> ByteArray) = server.createContext(path) { ex ->
        val body = answer(ex)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
