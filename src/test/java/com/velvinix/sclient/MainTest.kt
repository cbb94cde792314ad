/*
 * Tests MainActivity against VpnEngineService, whose connect is a TCP connection to ApiServer's
 * own port, so stopping host.server makes connects fail and also fails keepAlive's IP check.
 * Before each test a stored account logs in through LaunchActivity, and connects() counts the
 * connect intents that Host passed to the service, whether they came from clicks or from retries.
 */
package com.velvinix.sclient

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import bbx.sclient.VpnAction
import com.velvinix.sclient.app.lauanch.LaunchActivity
import com.velvinix.sclient.app.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private val host = Host("xcip")

    @After
    fun stop() = host.stop()
    private lateinit var main: MainActivity
    private val conn get() = host.find<Button>("button_conn")
    private val switchIp get() = host.find<Button>("button_switch_ip")

    @Before
    fun logIn() {
        host.store.edit().putString("user", "alice").putString("passwd", "secret").commit()
        host.start(Intent(host.app, LaunchActivity::class.java))
        assertTrue(host.run { host.top is MainActivity })
        main = host.top as MainActivity
    }

    private fun connects() = host.started.count { it.action == VpnAction.ACTION_CONNECT.value }

    private fun text(name: String) = host.find<TextView>(name).text.toString()

    private fun color() = shadowOf(conn.background).createdFromResId

    /** Clicks the connect button and runs until it is enabled again. */
    private fun clickConn() {
        conn.performClick()
        // The click disables the button, so this waits up to 30 s for the attempt to end.
        assertTrue(host.run(30000) { conn.isEnabled })
    }

    @Test
    fun connectShowsTheLinkUp() {
        clickConn()
        assertEquals(main.getString(R.string.button_close_text), conn.text)
        assertEquals(R.drawable.btn_bg_red, color())
        assertTrue(switchIp.isEnabled)
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun userDisconnectGoesIdleWithoutReconnect() {
        host.click("autoConn")
        clickConn()
        clickConn()
        // The disconnect sets isManual, so keepAlive returns and watchJob schedules no reconnect.
        // These five seconds show that the count stays at one.
        host.run(5000)
        assertEquals(main.getString(R.string.button_conn_text), conn.text)
        assertEquals(R.drawable.btn_bg_success, color())
        assertEquals(1, connects())
    }

    @Test
    fun ipShowsWhatTheServerSees() {
        host.click("textview_ip")
        assertTrue(host.run { text("textview_ip") == "127.0.0.1" })
        assertEquals("本机", text("textView_areaname"))
    }

    @Test
    fun switchIpShowsTheNewIpAndStaysUp() {
        clickConn()
        switchIp.performClick()
        // Until the update's answer arrives, both buttons are off and the switch is marked
        // selected.
        assertFalse(switchIp.isEnabled || conn.isEnabled)
        assertTrue(host.run { switchIp.isEnabled })
        assertEquals("127.0.0.1 本机 关闭代理", listOf("textview_ip", "textView_areaname", "button_conn").joinToString(" ", transform = ::text))
        assertFalse(switchIp.isSelected)
        assertEquals(R.drawable.btn_bg_red, color())
    }

    @Test
    fun failedConnectRetriesThreeTimesAtMostThenShowsTheLog() {
        host.server.stop()
        clickConn()
        assertEquals(1, connects())
        assertEquals(View.VISIBLE, host.find<View>("connlog").visibility)
        assertTrue(text("connlog").startsWith("连接失败"))
        host.click("autoConn")
        clickConn()
        // The click resets reconn to 0 and connects once. Each retry goes through the handler,
        // which marks the switch selected, so startVpnService adds one to reconn. Once reconn is 3
        // the handler connects no more: 1 + 3 = 4 connects, 5 in all.
        assertEquals(5, connects())
        host.click("autoClose")
        clickConn()
        host.run(5000)
        // With autoClose also ticked, the click again gives four connects, 9 in all, and the
        // five-second run shows that none follow.
        assertEquals(9, connects())
        assertEquals(main.getString(R.string.button_conn_text), conn.text)
    }

    @Test
    fun lostLinkIsToldAndReconnected() {
        clickConn()
        host.server.stop()
        // keepAlive's next five-second check fails on the stopped server. watchJob then shows this
        // dialog, and a timer triggers the reconnect one second later.
        assertTrue(host.run(60000) { host.screen().contains("连接已断开，正在重新连接") })
        assertTrue(host.run { connects() == 2 })
    }

    @Test
    fun logoutAsksThenDisconnectsAndForgetsTheAccount() {
        host.click("autoConn")
        clickConn()
        host.click("button_logout")
        // button2 and button1 are the platform's ids for the AlertDialog's negative and positive
        // buttons. Host finds them in the android package because the app has no ids of those
        // names.
        host.click("button2")
        host.run(1000)
        assertTrue(host.store.contains("user") && !main.isFinishing)
        host.click("button_logout")
        host.click("button1")
        assertTrue(host.run(30000) { main.isFinishing })
        assertFalse(host.store.contains("user"))
        // A single connect shows that no reconnect followed the logout's disconnect.
        assertEquals(1, connects())
    }
}
