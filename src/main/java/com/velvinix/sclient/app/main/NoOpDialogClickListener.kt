/*
 * Dialog button listener whose click does nothing at all.
 */
package com.velvinix.sclient.app.main

import android.content.DialogInterface

internal object NoOpDialogClickListener: DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) = Unit
}
