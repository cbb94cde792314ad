/*
 * Shows an alert screen whose layout depends on the app version type, with two buttons: OK opens
 * the login screen, and Close finishes this activity and ends the process.
 */
package com.velvinix.sclient.app.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.velvinix.sclient.R
import com.velvinix.sclient.app.App
import com.velvinix.sclient.base.BaseActivity

class AlertActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is chosen by App.instance.version_type, so both layouts are expected to
        // contain btnOK and btnClose for the lookups below.
        if (App.instance.version_type == "xcip")
            setContentView(R.layout.activity_alert_xcip)
        else if (App.instance.version_type == "ebdl")
            setContentView(R.layout.activity_alert_ebdl)

        findViewById<Button>(R.id.btnOK).setOnClickListener(View.OnClickListener {
            startActivity(Intent(this.applicationContext, LoginActivity::class.java))
        })
        findViewById<Button>(R.id.btnClose).setOnClickListener(View.OnClickListener {
            finish()
            System.exit(0)
        })
    }

}
