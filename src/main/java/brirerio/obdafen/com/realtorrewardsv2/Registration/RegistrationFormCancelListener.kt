/*
 * Cancels the dialog when the button this listener is attached to is pressed.
 */
package brirerio.obdafen.com.realtorrewardsv2.Registration

import android.content.DialogInterface

internal object RegistrationFormCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
