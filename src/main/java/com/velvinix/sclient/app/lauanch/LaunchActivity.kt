/*
 * Picks a launch layout and version-check endpoint from App.instance.version_type, fetches the
 * remote version, and either shows an upgrade dialog or falls through to login(). login() tries
 * the stored credentials and sends the user to the main or login screen. Either route waits 1.5
 * seconds and then finishes this activity.
 */
package com.velvinix.sclient.app.lauanch

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.king.app.dialog.AppDialog
import com.king.app.dialog.AppDialogConfig
import com.king.app.updater.AppUpdater
import com.king.app.updater.callback.UpdateCallback
import com.velvinix.sclient.R
import com.velvinix.sclient.app.App
import com.velvinix.sclient.app.login.LoginActivity
import com.velvinix.sclient.app.main.MainActivity
import com.velvinix.sclient.base.BaseActivity
import kotlinx.coroutines.runBlocking
import java.io.File

class LaunchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        runBlocking {
            super.onCreate(savedInstanceState)
            Log.i("velvinix", "LaunchActivity")
            // If version_type matches neither value, no layout is set and version_url keeps its
            // default.
            if (App.instance.version_type == "xcip") {
                setContentView(R.layout.activity_launch_xcip)
                App.instance.version_url = App.instance.version_url_xcip
                Log.i("velvinix", App.instance.version_url)
            } else if (App.instance.version_type == "ebdl") {
                setContentView(R.layout.activity_launch_ebdl)
                App.instance.version_url = App.instance.version_url_ebdl
                Log.i("velvinix", App.instance.version_url)
            }


            // A failed request leaves data null, which skips the update check and goes straight to
            // login().
            App.instance.version_url.httpGet().responseJson { request, response, result ->
                val (data, error) = result
                if (data == null) {
                    login()
                    Log.i("velvinix", "return@responseJson")
                    return@responseJson
                }

                // This expects a body shaped like {data:{use,url,info}}, and org.json getString
                // throws when a key is missing.
                val s = data.obj().getJSONObject("data");
                val use = s.getString("use");
                val url = s.getString("url");
                val info = s.getString("info");
                val appVersion = getString(R.string.app_version)


                // Any difference, not only a newer remote, prompts an upgrade; for example, use
                // "1.2" against app_version "1.3" still shows the dialog.
                if (use != null && use != appVersion) {
                    val config: AppDialogConfig = AppDialogConfig(this@LaunchActivity)
                    // Cancel and title are hidden, so the dialog's only action is the upgrade
                    // button.
                    config.setTitle("").setOk("升级").setContent(info).setHideCancel(true).setHideTitle(true).setOnClickOk({
                        // 开始下载（有版本更新）
                        AppUpdater.Builder().setUrl(url).build(this@LaunchActivity).setUpdateCallback(object : UpdateCallback {
                            override fun onDownloading(isDownloading: Boolean) {

                            }

                            override fun onStart(url: String?) {

                            }

                            override fun onProgress(progress: Long, total: Long, isChange: Boolean) {

                            }

                            // Only a finished download closes the activity; cancel or error leave
                            // it open with no navigation.
                            override fun onFinish(file: File?) {
                                finish()
                            }

                            override fun onCancel() {

                            }

                            override fun onError(e: Exception?) {

                            }

                        }).start()
                        // The dialog closes as soon as the download starts, not when it completes.
                        AppDialog.INSTANCE.dismissDialog()
                    })
                    AppDialog.INSTANCE.showDialog(this@LaunchActivity, config)
                } else {
                    login()
                }


            }

        }
    }

    /**
     * Auto-login needs both stored values to be non-empty; otherwise the user goes directly to the
     * login screen.
     */
    fun login() {
        var user: String = "" + getStore().getString("user", "")
        var passwd: String = "" + getStore().getString("passwd", "")
        if (user.length > 0 && passwd.length > 0) {

            login(user, passwd) { result ->
                val (data, error) = result

                if (error == null && data != null) {
                    var loginJson = data.obj()
                    // The status is compared as a string, so both a numeric 200 and the text "200"
                    // count as success.
                    val status = loginJson.get("status").toString()
                    if (status == "200") {
                        App().user = loginJson.getJSONObject("data")
                        toMain()
                    } else {
                        toLogin()
                    }
                } else {
                    toLogin()
                }
            }
        } else {
            toLogin()
        }
    }

    private fun toMain() {
        // The 1500 ms delay keeps the launch screen visible. Calling finish() after startActivity
        // removes this screen from the back stack.
        Handler().postDelayed({
            var intent = Intent(this, MainActivity::class.java)
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            finish()
        }, 1500)
    }

    private fun toLogin() {
        // This mirrors toMain(): the same delay, flag and finish(), but it targets LoginActivity.
        Handler().postDelayed({
            var intent = Intent(this, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            finish()
        }, 1500)
    }

}
