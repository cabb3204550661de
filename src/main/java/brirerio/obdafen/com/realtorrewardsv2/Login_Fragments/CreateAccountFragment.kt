/*
 * Reads the new-account form, checks it on the device, then makes two network calls in a fixed
 * order: NetworkRequests.checkCode first, and createAccount only once that reports a company code
 * object and no error. The required fields are the code, email, password, first name, last name
 * and phone number; the office fields may stay empty. A progress dialog the user cannot cancel
 * covers both calls and is dismissed on every outcome. On success the fragment pops itself off the
 * back stack, which returns to the sign-in screen that LogInActivity.loadFragment left beneath it.
 */
package brirerio.obdafen.com.realtorrewardsv2.Login_Fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R

import brirerio.obdafen.com.realtorrewardsv2.AlertHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.objects.UserObject

/**
 * A new user enters a company code and their details. The code is checked first, then the account
 * is made; the user signs in once the verification mail has been followed.
 */
class CreateAccountFragment : Fragment() {

    /**
     * Set just before the first network call, and dismissed in each branch of the callbacks before
     * any alert is shown.
     */
    private var HUD: MaterialDialog? = null
    private val networkManager = NetworkRequests()
    private val alertHelper = AlertHelper()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.create_account_btn).setOnClickListener { createAccountPressed() }
    }

    /**
     * view!! throws if the fragment has no view, so this is only called from the button handler,
     * while the view exists.
     */
    private fun text(id: Int): String = view!!.findViewById<EditText>(id).text.toString()

    fun createAccountPressed() {
        val code = text(R.id.create_account_codeTxt)
        val password = text(R.id.create_account_passwordTxt)

        val user = UserObject()
        user.email = text(R.id.create_account_emailTxt)
        user.firstName = text(R.id.create_account_first_nameTxt)
        user.lastName = text(R.id.create_account_last_nameTxt)
        user.phoneNumber = text(R.id.create_account_phone_numberTxt)
        user.officeName = text(R.id.create_account_office_nameTxt)
        user.officeNumber = text(R.id.create_account_office_numberTxt)
        user.officeAddress = text(R.id.create_account_office_addressTxt)
        user.officeCity = text(R.id.create_account_office_cityTxt)
        user.officeState = text(R.id.create_account_office_stateTxt)
        user.officeZip = text(R.id.create_account_office_zipTxt)

        // isEmpty lets through a field of only spaces; " " counts as filled in.
        if (listOf(code, user.email, password, user.firstName, user.lastName, user.phoneNumber).any { it.isEmpty() }) {
            alertHelper.showMissingFieldsAlert(context!!, null, null)
            return
        }
        // Checked only after all required fields are present, so a form with an empty field shows
        // the missing-fields alert even if the passwords also differ.
        if (password != text(R.id.create_account_confirm_passwordTxt)) {
            alertHelper.showMisMatchPasswordAlert(context!!)
            return
        }

        HUD = MaterialDialog.Builder(context!!).title("Creating Account")
                .content("Please Wait").progress(true, 0).cancelable(false).build()
        HUD?.show()

        networkManager.checkCode(code, context!!) { codeObject, error ->
            if (error != null || codeObject == null) {
                HUD?.dismiss()
                // A failure with no message still alerts, with an empty body, as does a reply with
                // neither an error nor a code object.
                showAlert("Company Code", error ?: "")
                return@checkCode
            }
            networkManager.createAccount(code, password, user, context!!) { createError ->
                HUD?.dismiss()
                if (createError == null) {
                    showAlert("Account Created", "We sent a verification email to ${user.email}. Verify your account, then log in.")
                    // Pops this fragment, so the user is back on the sign-in screen to log in
                    // after verifying.
                    fragmentManager?.popBackStack()
                } else if (createError.contains("already")) {
                    alertHelper.showAccountAlreadyMadeAlert(context!!)
                } else {
                    showAlert("Error", createError)
                }
            }
        }
    }

    private fun showAlert(title: String, message: String) {
        val alert = AlertDialog.Builder(context!!)
        alert.setMessage(message)
        alert.setTitle(title)
        alert.setPositiveButton("OK") { dialog, _ -> dialog.cancel() }
        alert.create().show()
    }
}
