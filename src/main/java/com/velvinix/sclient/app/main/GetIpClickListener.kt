/*
 * Fetches the current IP and area name off the main thread when clicked, stores them on
 * MainActivity, then shows them in the IP and area labels.
 */
package com.velvinix.sclient.app.main

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.velvinix.sclient.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class GetIpClickListener(val activity: MainActivity):View.OnClickListener {
    override fun onClick(view: View?) {
        GlobalScope.launch(Dispatchers.IO) {
            activity.getIp { name, ip ->
                activity.useIp = ip
                activity.useName = name
                // View updates go to the main dispatcher; the fetch itself was started on IO.
                GlobalScope.launch(Dispatchers.Main) {
                    activity.findViewById<Button>(R.id.textview_ip).text = activity.useIp
                    activity.findViewById<TextView>(R.id.textView_areaname).text = activity.useName
                }
            }
        }
    }
}
