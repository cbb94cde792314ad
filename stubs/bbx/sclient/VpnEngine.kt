// Stand-in for the VPN engine bbx.sclient (the maker's own, not served; a device-level host): no tunnel.
// A connect is a real TCP connection to the server that the account names; the outcome is broadcast to
// the app, and a failure's reason is kept in the app's preferences under PreferenceKey.LOG.
package bbx.sclient

import android.app.Service
import android.content.Intent
import android.os.IBinder
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/** Each value is an intent action: the first three are asked of the service, the others broadcast. */
enum class VpnAction(val value: String) {
    ACTION_CONNECT("bbx.sclient.CONNECT"),
    ACTION_DISCONNECT("bbx.sclient.DISCONNECT"),
    ACTION_UPDATE("bbx.sclient.UPDATE"),
    ACTION_CONNECTED("bbx.sclient.CONNECTED"),
    ACTION_DISCONNECTED("bbx.sclient.DISCONNECTED"),
}

enum class PreferenceKey(val value: String) {
    LOG("bbx.sclient.log"),
}

class VpnEngineService : Service() {
    companion object {
        /** Extra: the account's data as JSON, naming the server by host and port. */
        const val USER = "bbx.sclient.user"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        val user = intent?.getStringExtra(USER)
        thread {
            val done = when {
                action == VpnAction.ACTION_DISCONNECT.value -> VpnAction.ACTION_DISCONNECTED.also { log("已断开") }
                !reach(user) -> VpnAction.ACTION_DISCONNECTED
                action == VpnAction.ACTION_UPDATE.value -> VpnAction.ACTION_UPDATE
                else -> VpnAction.ACTION_CONNECTED
            }
            sendBroadcast(Intent(done.value).setPackage(packageName))
        }
        return START_NOT_STICKY
    }

    private fun reach(user: String?): Boolean = try {
        val server = JSONObject(user ?: "{}")
        Socket().use { it.connect(InetSocketAddress(server.getString("host"), server.getInt("port")), 3000) }
        true
    } catch (e: Exception) {
        log("连接失败：${e.message}")
        false
    }

    private fun log(line: String) =
        getSharedPreferences(packageName, MODE_PRIVATE).edit().putString(PreferenceKey.LOG.value, line).apply()
}
