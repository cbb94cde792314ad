package com.velvinix.sclient.app.main

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import bbx.sclient.VpnAction
import bbx.sclient.VpnEngineService

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.velvinix.sclient.R
import com.velvinix.sclient.app.App
import com.velvinix.sclient.base.BaseActivity

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import java.util.Timer

/**
 * The main screen: connects and disconnects through the VPN engine, switches and shows the IP, keeps
 * the link alive and logs out.
 */
class MainActivity : BaseActivity() {

    var useIp = ""
    var useName = ""
    var reconn = 0
    var isManual = false

    private val receiver = VpnStateReceiver(this)
    private val timer = Timer()
    private var alive: Job? = null

    // ReConnTimerTask's message: reconnects on the main looper while retries are left.
    private val handler = Handler(Looper.getMainLooper()) {
        if (reconn < 3) {
            findViewById<Button>(R.id.button_switch_ip).isSelected = true
            startVpnService(VpnAction.ACTION_CONNECT)
        }
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val conn = findViewById<Button>(R.id.button_conn)
        conn.setOnClickListener {
            conn.isEnabled = false
            if (conn.text == getString(R.string.button_conn_text)) {
                reconn = 0
                conn.text = "正在连接"
                startVpnService(VpnAction.ACTION_CONNECT)
            } else {
                conn.text = "正在关闭代理"
                startVpnService(VpnAction.ACTION_DISCONNECT)
            }
        }
        findViewById<Button>(R.id.button_switch_ip).setOnClickListener {
            it.isEnabled = false
            it.isSelected = true
            conn.isEnabled = false
            startVpnService(VpnAction.ACTION_UPDATE)
        }
        findViewById<Button>(R.id.textview_ip).setOnClickListener(GetIpClickListener(this))
        findViewById<Button>(R.id.button_logout).setOnClickListener(LogoutButtonListener(this))

        val filter = IntentFilter()
        listOf(VpnAction.ACTION_CONNECTED, VpnAction.ACTION_UPDATE, VpnAction.ACTION_DISCONNECTED)
            .forEach { filter.addAction(it.value) }
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        timer.cancel()
        alive?.cancel()
        super.onDestroy()
    }

    /** Asks the IP URL; the callback gets the area name and the IP, and is not called when that fails. */
    fun getIp(callback: (name: String, ip: String) -> Unit) {
        App.instance.ip_url.httpGet().responseJson { _, _, result ->
            result.component1()?.obj()?.let { callback(it.getString("area"), it.getString("ip")) }
        }
    }

    /** Starts the engine with the action and the server that App's user names. */
    fun startVpnService(action: VpnAction) {
        // Only a disconnect is the user's; a connect while a reconnect is pending counts as a retry.
        isManual = action == VpnAction.ACTION_DISCONNECT
        if (action == VpnAction.ACTION_CONNECT && findViewById<Button>(R.id.button_switch_ip).isSelected) reconn++
        startService(Intent(this, VpnEngineService::class.java).setAction(action.value)
            .putExtra(VpnEngineService.USER, App().user?.toString()))
    }

    /**
     * Checks the link every five seconds while the screen shows it up; returns when a check fails, the
     * link went idle or the user disconnected. A pending reconnect or new IP is not checked.
     */
    suspend fun keepAlive() {
        while (!isManual) {
            delay(5000)
            val ip = findViewById<Button>(R.id.button_switch_ip)
            if (ip.isSelected) continue
            if (!ip.isEnabled || App.instance.ip_url.httpGet().responseJson().third.component2() != null) return
        }
    }

    /** Waits for keepAlive; when it ended while the screen still shows the link up, tells so and reconnects. */
    suspend fun watchJob(job: Job) {
        alive?.cancel()
        alive = job
        job.join()
        val ip = findViewById<Button>(R.id.button_switch_ip)
        if (job.isCancelled || isManual || !ip.isEnabled || ip.isSelected) return
        AlertDialog.Builder(this).setMessage("连接已断开，正在重新连接")
            .setPositiveButton("确定", NoOpDialogClickListener).show()
        timer.schedule(ReConnTimerTask(handler), 1000)
    }
}
