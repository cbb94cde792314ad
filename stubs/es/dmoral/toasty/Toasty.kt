// Stand-in for the Toasty library (es.dmoral.toasty, not served): error and success make a plain Toast.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    fun error(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)

    fun success(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)
}
