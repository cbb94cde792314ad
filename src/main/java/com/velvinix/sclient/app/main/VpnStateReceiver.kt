/*
 * Reacts to VPN state broadcasts by updating MainActivity's buttons and labels and, after an
 * unexpected drop, scheduling reconnects. The action picks the path: connected, update, or
 * anything else, which is handled as a drop. The switch-IP button's selected flag is state shared
 * between branches: the drop branch sets it before reconnecting, an update while it is set counts
 * as the end of an IP change, and the connected branch clears it. activity.isManual and
 * activity.reconn decide whether a drop triggers a reconnect.
 */
package com.velvinix.sclient.app.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import bbx.sclient.PreferenceKey
import bbx.sclient.VpnAction

import com.velvinix.sclient.R

import es.dmoral.toasty.Toasty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class VpnStateReceiver(val activity: MainActivity): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action falls to the else branch and is handled like a drop.
        when(intent?.action){
            VpnAction.ACTION_CONNECTED.value->{

                activity.findViewById<Button>(R.id.button_conn).background= activity.getDrawable(R.drawable.btn_bg_red)
                activity.findViewById<Button>(R.id.button_conn).isEnabled = true
                activity.findViewById<Button>(R.id.button_conn).text = activity.getString(R.string.button_close_text)
                activity.findViewById<Button>(R.id.button_switch_ip).isEnabled = true
                activity.findViewById<Button>(R.id.button_switch_ip).isSelected = false
                // Clears the retry count and the manual flag so a later drop can again trigger
                // automatic reconnects.
                activity.reconn = 0
                activity.isManual = false
                // keepAlive runs on the default dispatcher; its Job is handed to watchJob on the
                // main thread.
                val ka = GlobalScope.launch {
                    activity.keepAlive()
                }
                GlobalScope.launch(Dispatchers.Main) {
                    activity.watchJob(ka)
                }
                activity.findViewById<Button>(R.id.button_switch_ip).text = "一键换IP"
                Toasty.success(activity.applicationContext,"连接成功", Toast.LENGTH_SHORT, false).show()
            }
            VpnAction.ACTION_UPDATE.value->{
                val bt_ip = activity.findViewById<Button>(R.id.button_switch_ip)
                // Selected means a reconnect started by the drop branch is under way, so this
                // update finishes an IP change rather than reporting a disconnect.
                if(bt_ip.isSelected){
                    GlobalScope.launch(Dispatchers.Main) {
                        // Waits two seconds before asking for the new IP; the callback then moves
                        // to the main thread to refresh the labels and re-enable both buttons.
                        delay(2000)
                        activity.getIp { name, ip ->
                            activity.useIp = ip
                            activity.useName = name
                            GlobalScope.launch(Dispatchers.Main) {
                                activity.findViewById<Button>(R.id.textview_ip).text = activity.useIp
                                activity.findViewById<TextView>(R.id.textView_areaname).text = activity.useName
                                activity.findViewById<Button>(R.id.button_conn)?.text = "关闭代理"
                                activity.findViewById<Button>(R.id.button_switch_ip).text = "一键换IP"
                                activity.findViewById<Button>(R.id.button_switch_ip).isEnabled = true
                                activity.findViewById<Button>(R.id.button_conn).isEnabled = true
                                activity.findViewById<Button>(R.id.button_switch_ip).isSelected = false
                                activity.findViewById<Button>(R.id.button_conn).background = activity.getDrawable(R.drawable.btn_bg_red)
                            }
                        }
                    }
                }else{
                    // Here the update means disconnected: placeholders replace the IP and area
                    // name, and the connect button returns to its idle text, which
                    // LogoutButtonListener polls for.
                    activity.findViewById<Button>(R.id.button_switch_ip).isEnabled = false
                    activity.findViewById<Button>(R.id.button_conn).background= activity.getDrawable(R.drawable.btn_bg_success)
                    activity.findViewById<Button>(R.id.button_conn).isEnabled = true
                    activity.findViewById<Button>(R.id.textview_ip).text = "0.0.0.0"
                    activity.findViewById<TextView>(R.id.textView_areaname).text = "- - - -"
                    activity.findViewById<Button>(R.id.button_conn).text = activity.getString(R.string.button_conn_text)
                }
            }
            else->{
                // autoClose reconnects at once; when autoConn is on too, only its counted retry below
                // schedules the ACTION_CONNECT.
                if(!activity.isManual && activity.findViewById<Switch>(R.id.autoClose).isChecked && !activity.findViewById<Switch>(R.id.autoConn).isChecked) {
                    activity.findViewById<Button>(R.id.button_switch_ip).isSelected = true
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(1000)
                        activity.startVpnService(VpnAction.ACTION_CONNECT)
                    }
                }
                // Retries only while activity.reconn is below 3; the connected branch resets it to
                // 0.
                if( !activity.isManual && activity.findViewById<Switch>(R.id.autoConn).isChecked && activity.reconn < 3){
                    activity.findViewById<Button>(R.id.button_switch_ip).isSelected = true
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(2000)
                        //断开后等待ovpn清理完
                        while (true){
                            val button = activity.findViewById<Button>(R.id.button_conn)
                            if(button.text != "正在关闭代理"){
                                break
                            }
                            delay(1000)
                        }
                        activity.startVpnService(VpnAction.ACTION_CONNECT)
                    }
                }else{
                    // Reached when the drop was manual, autoConn is off, or the retries are used
                    // up. For example, with autoClose on and autoConn off, the first block still
                    // schedules a reconnect after 1 s while this block resets the buttons and
                    // shows the log saved under PreferenceKey.LOG.
                    activity.findViewById<TextView>(R.id.connlog).visibility = View.VISIBLE
                    activity.findViewById<Button>(R.id.button_switch_ip).isEnabled = false
                    activity.findViewById<Button>(R.id.button_switch_ip).isSelected = false
                    activity.findViewById<Button>(R.id.button_conn).background = activity.getDrawable(R.drawable.btn_bg_success)
                    activity.findViewById<Button>(R.id.button_conn).isEnabled = true
                    activity.findViewById<Button>(R.id.button_conn).text = activity.getString(R.string.button_conn_text)
                    activity.findViewById<TextView>(R.id.connlog).text = activity.store.getString(PreferenceKey.LOG.value, "")
                }
            }
        }
    }
}
