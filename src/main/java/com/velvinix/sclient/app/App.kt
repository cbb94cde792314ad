/*
 * Holds app-wide version-check and login endpoint settings in a companion object named instance,
 * plus a per-object slot for the logged-in user's JSON.
 */
package com.velvinix.sclient.app

import android.app.Application
import org.json.JSONObject

class App : Application() {

    companion object instance {
        /**
         * LaunchActivity reads this value: "xcip" or "ebdl" choose the launch layout and which
         * update URL replaces version_url.
         */
        var version_type = "xcip"
        var version_url_xcip = "https://update.vendor-one.example/version?type=android"
        var version_url_ebdl = "https://update.vendor-two.example/version?type=android"
        var version_url = "https://api.vendor-three.example/client/version?type=android"
        var login_url = "https://api.vendor-three.example/client/login"
        var ip_url = "https://api.vendor-three.example/client/ip"
    }

    /**
     * Set to the "data" object of a login response whose status is 200.
     */
    var user: JSONObject? = null

    override fun onCreate() {
        super.onCreate()

    }

}
