/*
 * Shows small modal dialogs for form-validation and account messages, each with a single OK button
 * that just cancels the dialog. Every method builds a fresh AlertDialog.Builder from the caller's
 * context, so no state is kept between calls. After showing each dialog, it tints the OK button
 * with the color string in ManagerHelper.companyInfo.companyColor. That tint has to come after
 * show(), because the dialog's buttons are only created when it is shown.
 */
package brirerio.obdafen.com.realtorrewardsv2

import android.content.Context
import android.graphics.Color
import android.support.v7.app.AlertDialog

class AlertHelper {
    //shows alert when fields are not filled in
    fun showMissingFieldsAlert(context: Context, title: String?, message: String?) {
        // The context should be an activity with an AppCompat theme, since the support AlertDialog
        // is built from it.
        val alertBuilder = AlertDialog.Builder(context)
        // Only null falls back to the default text; an empty string is passed through as-is and
        // shows an empty message body.
        if (message != null)
            alertBuilder.setMessage(message)
        else
            alertBuilder.setMessage("Please make sure all fields are completed before continuing.")
        // Same null-only fallback as the message, so a title of "" gives a blank title rather than
        // "Missing Fields".
        if (title != null)
            alertBuilder.setTitle(title)
        else
            alertBuilder.setTitle("Missing Fields")
        // cancel() closes the dialog, and no other action is attached, so the caller is not told
        // when the user taps OK.
        alertBuilder.setPositiveButton("OK") { dialog, _ -> dialog.cancel() }

        val dialog = alertBuilder.create()
        dialog.show()

        // Color.parseColor throws IllegalArgumentException if companyColor is not a color string
        // it can parse, such as "#RRGGBB", and this happens after the dialog is already on screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
    }

    //shows alert when passwords don't match
    fun showMisMatchPasswordAlert(context: Context) {
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setMessage("Please enter the same password in both password fields.")
        alertBuilder.setTitle("Password Match Error")
        alertBuilder.setPositiveButton("OK") { dialog, _ -> dialog.cancel() }

        //change color of OK button
        val dialog = alertBuilder.create()
        dialog.show()
        // Called after show() for the same reason as in showMissingFieldsAlert, since getButton
        // has no button to return before that.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
    }

    /**
     * Points a user whose account already exists toward logging in and entering the company code
     * in the Settings tab, using the same single OK button and company-color tint.
     */
    fun showAccountAlreadyMadeAlert(context: Context) {
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setMessage("Please login with your email, and add the company code on the \"Settings\" Tab")
        alertBuilder.setTitle("Account Already Made")
        alertBuilder.setPositiveButton("OK") { dialog, _ -> dialog.cancel() }

        //change color of OK button
        val dialog = alertBuilder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
    }

    //shows alert when region and community are not selected before submiting points
    fun showMissingRegionCommunity(context: Context) {
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setMessage("Make sure a region and community are selected before submitting points.")
        alertBuilder.setTitle("Missing Fields")
        alertBuilder.setPositiveButton("OK") { dialog, _ -> dialog.cancel() }

        //change color of OK button
        val dialog = alertBuilder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
    }

    //shows alert when realtor's email is not selected before submiting points
    fun showMissingRealtorEmail(context: Context) {
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setMessage("Make sure a realtor's email is filled in before submitting points.")
        alertBuilder.setTitle("Missing Fields")
        alertBuilder.setPositiveButton("OK") { dialog, _ -> dialog.cancel() }

        //change color of OK button
        val dialog = alertBuilder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
    }

    //shows alert when customer name is not filled before submitting points
    fun showMissingCustomerName(context: Context, PointName: String) {
        val alertBuilder = AlertDialog.Builder(context)
        // PointName is inserted into the message exactly as given, e.g. "Bonus" gives "When
        // selecting Bonus points, a customer name is required."
        alertBuilder.setMessage("When selecting $PointName points, a customer name is required.")
        alertBuilder.setTitle("Empty Customer Name Field")
        alertBuilder.setPositiveButton("OK") { dialog, _ -> dialog.cancel() }

        //change color of OK button
        val dialog = alertBuilder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
    }
}
