/*
 * Drives the launch, login and safety-notice screens through Host, which starts what the app asks
 * for, keeps links to other apps in opened and runs the main looper in 50 ms steps, while an
 * ApiServer on loopback answers version, login and IP requests. JUnit makes a new test object for
 * each test, so each test gets its own Host and server, and @After closes them.
 */
package com.velvinix.sclient

import android.app.Activity
import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.widget.CheckBox
import android.widget.EditText
import com.velvinix.sclient.app.App
import com.velvinix.sclient.app.lauanch.LaunchActivity
import com.velvinix.sclient.app.login.AlertActivity
import com.velvinix.sclient.app.login.LoginActivity
import com.velvinix.sclient.app.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Building Host resets App.instance.version_type to xcip and points its URLs at this server.
     * App.instance outlives a test, so this undoes the ebdl that some tests set.
     */
    private val host = Host("xcip")

    @After
    fun stop() = host.stop()

    /**
     * Returns the top screen once it is not LaunchActivity. After run's default 5000 ms it returns
     * LaunchActivity itself, which fails the caller's type check.
     */
    private fun launch(): Activity? {
        host.start(Intent(host.app, LaunchActivity::class.java))
        host.run { host.top !is LaunchActivity }
        return host.top
    }

    private fun account(user: String, passwd: String) =
        host.store.edit().putString("user", user).putString("passwd", passwd).commit()

    private fun login(user: String, passwd: String, tick: Boolean = true): Activity {
        val login = host.start(Intent(host.app, LoginActivity::class.java))
        host.find<EditText>("login_user").setText(user)
        host.find<EditText>("login_passwd").setText(passwd)
        host.find<CheckBox>("chk_aqxk").isChecked = tick
        host.click("Login_btn_Login")
        // Waits until another screen is on top or the login button is enabled again, so it returns
        // after successful and failed attempts alike.
        host.run { host.top !== login || host.find<android.view.View>("Login_btn_Login").isEnabled }
        return login
    }

    @Test
    fun splashOfEachBrandGoesToLoginWithoutAccount() {
        App.instance.version_type = "ebdl"
        host.start(Intent(host.app, LaunchActivity::class.java))
        assertTrue(host.screen(), host.screen().contains("EBDL"))
        assertTrue(host.run { host.top is LoginActivity })
    }

    @Test
    fun launchLogsInWithTheStoredAccount() {
        account("alice", "secret")
        assertTrue(launch() is MainActivity)
        assertEquals("alice", (host.app as App).user!!.getString("user"))
        // The right password reaches MainActivity and a wrong one gets the server's 403 and lands
        // on login. With the server stopped, even the right password lands on login.
        account("alice", "wrong")
        assertTrue(launch() is LoginActivity)
        host.server.stop()
        account("alice", "secret")
        assertTrue(launch() is LoginActivity)
    }

    @Test
    fun newerVersionOffersTheDownloadAndFinishes() {
        // ApiServer reads api.version in its default argument, so the property must be set before
        // this Host is built and cleared at once, so that later servers report 1.0.
        System.setProperty("api.version", "2.0")
        val host = Host("xcip")
        System.clearProperty("api.version")
        val launch = host.start(Intent(host.app, LaunchActivity::class.java))
        assertTrue(host.run { host.screen().contains("发现新版本 2.0，请升级") })
        host.click("btnDialogConfirm")
        assertTrue(host.run { launch.isFinishing })
        assertTrue(host.opened.single().data.toString().endsWith("sclient-2.0.apk"))
    }

    @Test
    fun goodLoginStoresTheAccountAndOpensMain() {
        // The name is typed in capitals, but it must come back in lower case in the store and in
        // App.user.
        login("ALICE", "secret")
        assertTrue(host.top is MainActivity)
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertEquals("alice", host.store.getString("user", ""))
        assertEquals("secret", host.store.getString("passwd", ""))
        assertEquals("alice", (host.app as App).user!!.getString("user"))
    }

    @Test
    fun badLoginsSayWhyAndKeepNoAccount() {
        account("alice", "secret")
        login("alice", "wrong")
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(host.store.contains("user") || host.store.contains("passwd"))
        login("alice", "")
        assertEquals("账号密码不能为空！", ShadowToast.getTextOfLatestToast())
        host.server.stop()
        login("alice", "secret", tick = false)
        assertEquals("请详细阅读安全警告！", ShadowToast.getTextOfLatestToast())
        // Unticked, the attempt stops at the notice. That leaves three toasts (wrong password,
        // empty field, notice), where a request to the stopped server would have added a fourth.
        host.run(1000)
        assertEquals(3, ShadowToast.shownToastCount())
        login("alice", "secret")
        assertEquals("系统错误！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginControls() {
        host.start(Intent(host.app, LoginActivity::class.java))
        val passwd = host.find<EditText>("login_passwd")
        host.find<EditText>("login_user").setText("alice")
        passwd.setText("secret")
        host.click("togglePwd")
        assertFalse(passwd.transformationMethod is PasswordTransformationMethod)
        host.click("togglePwd")
        assertTrue(passwd.transformationMethod is PasswordTransformationMethod)
        host.click("clearUser")
        // Joining both texts checks in one assertion that clearUser emptied both fields.
        assertEquals("", host.find<EditText>("login_user").text.toString() + passwd.text)
        host.click("btngwc")
        host.click("btn_zhuce")
        host.click("btnkf")
        assertEquals("QQ:10000000", ShadowAlertDialog.getLatestAlertDialog().listView.adapter.getItem(0))
        App.instance.version_type = "ebdl"
        // Under xcip, btnkf showed the contact dialog. Under ebdl it opens the third link instead,
        // after those of btngwc and btn_zhuce.
        host.click("btnkf")
        host.click("btn_aqxk")
        // Host handles started intents only while it runs, so this short run fills opened and
        // brings up AlertActivity.
        host.run(100)
        assertEquals(listOf("http://www.brand-a.example", "http://my.brand-a.example/site/signup/",
            "http://q.url.cn/abZsF9?_type=wpa&qidian=true"), host.opened.map { it.dataString })
        assertTrue(host.top is AlertActivity)
    }

    @Test
    fun safetyNoticeOpensLoginOrExits() {
        val notice = host.start(Intent(host.app, AlertActivity::class.java))
        host.click("btnOK")
        assertTrue(host.run { host.top is LoginActivity })
        host.start(Intent(host.app, AlertActivity::class.java))
        // btnClose ends the process. exitOf stops the click at System.exit through a
        // SecurityManager and returns the status.
        assertEquals(0, host.exitOf { host.click("btnClose") })
        assertTrue(host.top!!.isFinishing)
        assertFalse(notice.isFinishing)
    }
}
