/*
 * Asks for confirmation, sends a disconnect to the VPN service, then waits until the connect
 * button shows its idle text before clearing stored preferences and closing MainActivity.
 */
package com.velvinix.sclient.app.main

import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import bbx.sclient.VpnAction

import com.velvinix.sclient.R

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LogoutButtonListener(val activity: MainActivity): View.OnClickListener {
    override fun onClick(view: View?) {
        AlertDialog.Builder(activity)
            .setTitle("是否要退出登录？")
            .setPositiveButton("是"){_,_->
                activity.startVpnService(VpnAction.ACTION_DISCONNECT)
                GlobalScope.launch {
                    // Checks once a second; VpnStateReceiver sets that text when a disconnect is
                    // reported, so the store is cleared only after that report, and the loop has
                    // no time limit.
                    while (true){
                        val bt = activity.findViewById<Button>(R.id.button_conn)
                        if(bt.text == activity.getString(R.string.button_conn_text)){
                            break
                        }
                        delay(1000)
                    }
                    activity.store.edit().clear().apply()
                    activity.finish()
                }
            }
            .setNegativeButton("否",null)
            .show()
    }
}
