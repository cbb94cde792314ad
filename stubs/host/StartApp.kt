// The README's start command: LaunchActivity on the host stand-in, run until the app settles. Settings:
// -Dbrand=ebdl, -Dapi.version=2.0 (the server's version), -Duser=.. -Dpasswd=.. (a stored account), and
// -Ddo=id,id=text,.. (clicks on, or text typed into, the views of those id names, one after another).
package stubs

import android.content.Intent
import android.widget.EditText
import com.velvinix.sclient.app.lauanch.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val host = Host()
        System.getProperty("user")?.let {
            host.store.edit().putString("user", it).putString("passwd", System.getProperty("passwd")).commit()
        }
        host.start(Intent(host.app, LaunchActivity::class.java))
        host.run(4000)
        for (step in System.getProperty("do", "").split(',').filter { it.isNotEmpty() }) {
            println("<- $step")
            if ('=' in step) host.find<EditText>(step.substringBefore('=')).setText(step.substringAfter('='))
            else host.exitOf { host.click(step) }?.let { println("== the app exited with status $it"); return }
            host.run(4000)
        }
        host.stop()
    }
}
