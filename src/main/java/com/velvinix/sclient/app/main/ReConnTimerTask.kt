/*
 * Timer task that, on each run, posts a message holding an empty string to the given Handler.
 */
package com.velvinix.sclient.app.main

import android.os.Handler
import android.os.Message

import java.util.TimerTask

class ReConnTimerTask(val handler: Handler): TimerTask() {
    override fun run() {
        val m = Message.obtain()
        m.obj = ""
        handler.sendMessage(m)
    }
}
