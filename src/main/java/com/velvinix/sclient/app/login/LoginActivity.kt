/*
 * Runs the login screen: it picks a layout by version_type, restores the acknowledgement checkbox
 * from the store, and wires helper buttons that open web pages, a contact dialog or AlertActivity.
 * The login button requires the ticked checkbox and non-empty fields, then calls login, whose
 * callback receives a pair of parsed JSON and error. On status "200" it saves the credentials,
 * sets the user data and moves to MainActivity. On any other status it removes the saved
 * credentials and shows the server's info message. The button stays disabled while a request is
 * pending, and each failure path re-enables it.
 */
package com.velvinix.sclient.app.login

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import android.widget.ToggleButton
import com.velvinix.sclient.R
import com.velvinix.sclient.app.App
import com.velvinix.sclient.app.main.MainActivity
import com.velvinix.sclient.base.BaseActivity
import es.dmoral.toasty.Toasty
import java.util.Locale

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (App.instance.version_type == "xcip")
            setContentView(R.layout.activity_login_xcip)
        else if (App.instance.version_type == "ebdl")
            setContentView(R.layout.activity_login_ebdl)

        // The "aqxk" flag is written as true after a login attempt passes the checkbox check, so
        // later launches start with the box ticked.
        var chk_aqxk = getStore().getBoolean("aqxk", false)
        findViewById<CheckBox>(R.id.chk_aqxk).isChecked = chk_aqxk

        findViewById<EditText>(R.id.login_user).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // clearUser follows whether the user field has text: typing checks it, and
                    // emptying the field unchecks it.
                    findViewById<ToggleButton>(R.id.clearUser).isChecked = !TextUtils.isEmpty(s)
                }
            }
        )
        findViewById<ToggleButton>(R.id.clearUser).setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                findViewById<EditText>(R.id.login_user).setText(null)
                findViewById<EditText>(R.id.login_passwd).setText(null)
            }
        }
        findViewById<ToggleButton>(R.id.togglePwd).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Checked shows the password as plain text, and unchecked masks it again.
                findViewById<EditText>(R.id.login_passwd).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            } else {
                findViewById<EditText>(R.id.login_passwd).transformationMethod =
                    PasswordTransformationMethod.getInstance()
            }
        }
        findViewById<Button>(R.id.btn_aqxk).setOnClickListener {
            var intent = Intent(this,AlertActivity::class.java)
            // REORDER_TO_FRONT brings an existing AlertActivity forward instead of stacking a new
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }

        findViewById<Button>(R.id.btngwc).setOnClickListener {
            // The page opened depends on version_type, the same switch used for the layout.
            var gwcurl = ""
            if (App.instance.version_type == "xcip")
                gwcurl = "http://www.brand-a.example"
            else if (App.instance.version_type == "ebdl")
                gwcurl = "http://www.brand-b.example/main/recharge"
            var intent = Intent(Intent.ACTION_VIEW)
            var u = Uri.parse(gwcurl)
            intent.setData(u)
            startActivity(intent)
        }

        findViewById<Button>(R.id.btn_zhuce).setOnClickListener {
            var zhuceurl = ""
            if (App.instance.version_type == "xcip")
                zhuceurl = "http://my.brand-a.example/site/signup/"
            else if (App.instance.version_type == "ebdl")
                zhuceurl = "http://www.brand-b.example/main/register"
            var intent = Intent(Intent.ACTION_VIEW)
            var u = Uri.parse(zhuceurl)
            intent.setData(u)
            startActivity(intent)
        }

        findViewById<Button>(R.id.btnkf).setOnClickListener {
            if (App.instance.version_type == "xcip") {
                val mMenu = arrayOf<CharSequence>("QQ:10000000", "微信:brand_a_service", "官网:www.brand-a.example")
                // The dialog only lists contact entries; its item handler is empty, so picking an
                // entry just closes the dialog.
                val mDialog = AlertDialog.Builder(this)
                    .setTitle("联系客服")
                    .setItems(mMenu) { dialog, which ->
                    }.create()
                mDialog.show()
            }else if (App.instance.version_type == "ebdl") {
                var intent = Intent(Intent.ACTION_VIEW)
                var u = Uri.parse("http://q.url.cn/abZsF9?_type=wpa&qidian=true")
                intent.setData(u)
                startActivity(intent)

            }
        }

        findViewById<Button>(R.id.Login_btn_Login).setOnClickListener {
            // Login is refused until the checkbox is ticked, and the ticked state is saved only
            // after this check passes.
            if (!findViewById<CheckBox>(R.id.chk_aqxk).isChecked) {
                Toasty.error(this, "请详细阅读安全警告！", Toast.LENGTH_SHORT, false).show()
                return@setOnClickListener
            }
            getStore().edit().putBoolean("aqxk", true).apply()

            var btn = findViewById<Button>(R.id.Login_btn_Login)
            // The button is disabled to block repeat taps while a request is in flight, and every
            // early return below re-enables it.
            btn.isEnabled = false

            // Both values are trimmed and the username is lowercased with the default locale, so "
            // Bob " is sent as "bob".
            var username = findViewById<EditText>(R.id.login_user).text.trim().toString()
            var passwd = findViewById<EditText>(R.id.login_passwd).text.trim().toString()

            username = username.lowercase(Locale.getDefault())

            if (username.isEmpty() || passwd.isEmpty()) {
                Toasty.error(this, "账号密码不能为空！", Toast.LENGTH_SHORT, false).show()
                btn.isEnabled = true
                return@setOnClickListener
            }

            login(username, passwd) { result ->
                val (json, err) = result
                // A non-null error or a missing JSON body is reported as a system error.
                if (err != null || json == null) {
                    Toasty.error(this, "系统错误！", Toast.LENGTH_SHORT, false).show()
                    btn.isEnabled = true
                    return@login
                }
                var data = json.obj()
                // status is compared as a string, so a numeric 200 and "200" both pass. Any other
                // value shows the server's info text and removes the saved user and passwd.
                if (data.get("status").toString() != "200") {
                    Toasty.error(this, data.get("info").toString(), Toast.LENGTH_SHORT, false).show()
                    getStore().edit().apply {
                        remove("user")
                        remove("passwd")
                    }.apply()
                    btn.isEnabled = true
                    return@login
                }
                App().user = data.getJSONObject("data")
                Toasty.success(this, "登录成功", Toast.LENGTH_SHORT, false).show()
                // On success, the lowercased username and trimmed password from this request are
                // stored for later use.
                getStore().edit().apply {
                    putString("user", username)
                    putString("passwd", passwd)
                }.apply()

                var intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                // finish removes the login screen so that pressing Back from MainActivity does not
                // return here.
                finish()
            }
        }
    }
}
