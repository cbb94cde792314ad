// Stand-in for Android, the host that runs the app, on Robolectric: it starts the API server stand-in,
// points the app's URLs at it, starts the activities and services that the app asks for, and prints each
// screen it reaches with its visible texts. Intents for other apps (web pages, the installer) are only kept.
package stubs

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import com.velvinix.sclient.app.App
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.util.concurrent.TimeUnit

class Host(brand: String = System.getProperty("brand", "xcip")) {
    val server = ApiServer()
    val app = RuntimeEnvironment.getApplication()
    val store = app.getSharedPreferences(app.packageName, 0)
    val opened = mutableListOf<Intent>()
    val started = mutableListOf<Intent>()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var shown = ""
    private var toasts = 0
    private val bound = mutableSetOf<String>()

    init {
        App.instance.version_type = brand
        App.instance.version_url_xcip = "${server.base}/version?type=android"
        App.instance.version_url_ebdl = App.instance.version_url_xcip
        App.instance.login_url = "${server.base}/login"
        App.instance.ip_url = "${server.base}/ip"
        // A service that hands out a binder is bound, not started, by this app (app-updater's download):
        // it is made before the app binds it, and Robolectric's record of the bind is passed over.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services!!.forEach {
            val intent = Intent().setClassName(app, it.name)
            service(intent).get().onBind(intent)?.let { b ->
                shadowOf(app).setComponentNameAndServiceForBindService(intent.component, b)
                bound += it.name
            }
        }
    }

    val top: Activity? get() = activities.lastOrNull()?.get()

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().also { activities += it }.get()
    }

    /** Runs the app's clock for up to [ms] in steps of 50 ms, doing what it asks of the host, while [until] is false. */
    fun run(ms: Long = 5000, until: () -> Boolean = { false }): Boolean {
        var t = 0L
        while (!until()) {
            if (t >= ms) return false
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            t += 50
            serve()
        }
        return true
    }

    /** Closes what is left open, as the system does when the app's process ends. */
    fun stop() {
        activities.asReversed().forEach { it.pause().stop().destroy() }
        server.stop()
    }

    /** Runs [step]; when the app ends its process there, the step ends and the exit status is returned. */
    fun exitOf(step: () -> Unit): Int? {
        var status: Int? = null
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(code: Int) = throw SecurityException("exit").also { status = code }
        })
        try {
            step()
        } catch (e: SecurityException) {
            if (status == null) throw e
        } finally {
            System.setSecurityManager(null)
        }
        return status
    }

    /** The view of that id name on the dialog that shows, else on the top screen. */
    fun <T : View> find(name: String): T {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
            .takeIf { it != 0 } ?: app.resources.getIdentifier(name, "id", "android")
        return dialog()?.findViewById<T>(id) ?: top!!.findViewById(id)
    }

    fun click(name: String) = find<View>(name).performClick()

    fun screen(): String {
        val roots = listOfNotNull(top?.window?.decorView, dialog())
        return "${top?.javaClass?.simpleName ?: "(no screen)"}: " + roots.flatMap(::texts).joinToString(" | ")
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is EditText -> listOf("[${if (v.text.isEmpty()) v.hint else v.transformationMethod?.getTransformation(v.text, v) ?: v.text}]")
        v is TextView && v.text.isNotBlank() ->
            listOf((if (v is Checkable && v.isChecked) "✔" else "") + v.text + (if (v.isEnabled) "" else " (disabled)"))
        else -> emptyList()
    }

    @Suppress("UNCHECKED_CAST")
    private fun service(intent: Intent) = services.getOrPut(intent.component!!.className) {
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
    }

    private fun serve() {
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedActivity }.toList().asReversed().forEach {
            if (it.component == null) opened += it.also { i -> println("-> opens ${i.action} ${i.data}") } else start(it)
        }
        generateSequence { shadow.nextStartedService }.filter { it.component!!.className !in bound }
            .forEach { started += it; service(it).withIntent(it).startCommand(0, 1) }
        activities.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); activities -= it }
        val now = screen()
        if (now != shown) println("== $now").also { shown = now }
        if (ShadowToast.shownToastCount() != toasts) println("-- toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
    }
}
