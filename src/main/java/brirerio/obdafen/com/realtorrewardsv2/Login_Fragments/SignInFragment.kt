/*
 * Runs the sign-in screen. It signs the user in with Firebase Auth using the email and password
 * fields, then loads the user's company IDs and fetches each company's details. When there are
 * several companies the user picks one; the end-user record is then loaded and control passes back
 * to the host LogInActivity to open the next screen. One progress dialog, held in HUD, is shown
 * before the network chain starts and is dismissed on each error path or when the chain ends.
 * Results are written to shared ManagerHelper fields. Password-reset and verification-email
 * resends are started from their own dialogs.
 */
package brirerio.obdafen.com.realtorrewardsv2.Login_Fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obdafen.brirerio.R
import com.onesignal.OneSignal
import kotlinx.android.synthetic.main.fragment_sign_in.*

import brirerio.obdafen.com.realtorrewardsv2.Activities.LogInActivity
import brirerio.obdafen.com.realtorrewardsv2.FirebaseManager
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.objects.CompanyObject

class SignInFragment : Fragment() {

    var auth: FirebaseAuth? = null
    /**
     * Progress dialog for the current network step; each flow builds a new one before starting,
     * and error handlers, the picker path and the user-data callback each dismiss it.
     */
    var HUD: MaterialDialog? = null
    var loginActivity: LogInActivity? = null

    //vars for user companies
    var arrayOfCompanies = ArrayList<CompanyObject>()
    /**
     * Filled in the same order as arrayOfCompanies, so index i in both lists refers to the same
     * company; the picker shows these names and maps the choice back by name.
     */
    var arrayOfCompaniesNames = ArrayList<String>()

    // APIs
    val firebaseManager = FirebaseManager()
    val networkManager = NetworkRequests()

    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        auth = FirebaseAuth.getInstance()

        // The cast throws if the fragment is hosted by any other activity; every later navigation
        // step goes through this reference.
        loginActivity = this.activity as LogInActivity

        forgotPasswordButton.setOnClickListener { forgotPasswordButtonPressed() }

        // The saved TouchID flag only reveals the button on API 23 (M) or later; otherwise the
        // button keeps the visibility set in the layout and has no click handler.
        val sharedPref = this.context!!.getSharedPreferences("myPref", Context.MODE_PRIVATE)
        val touchID = sharedPref.getBoolean("TouchID", false)
        if (touchID && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            touchIDButton.visibility = View.VISIBLE
            touchIDButton.setOnClickListener { touchIdButtonPressed() }

        }

        // The fields are read when the button is clicked, not when the view is created.
        loginButton.setOnClickListener { signInFunc(userNameTextField.text.toString(), passwordTextField.text.toString())}
        createAccountButton.setOnClickListener { createAccount() }

    }
    //button functions sign in
    fun touchIdButtonPressed() {
        loginActivity?.touchIDSetup()
    }

    fun forgotPasswordButtonPressed()
    {
        // setting up text field
        val editText = EditText(this.activity as Context)
        editText.hint = "Enter Email"

        val alert = AlertDialog.Builder(this.context!!)
        alert.setMessage("Enter your email, and we'll send you a link to reset your password.")
        alert.setTitle("Forgot Password?")

        alert.setPositiveButton("OK") { dialog, whichButton ->
            dialog.cancel()
            // Whatever was typed, including an empty string, is passed straight to the reset
            // request.
            sendForgotPasswordEmail(editText.text.toString())
        }

        alert.setNegativeButton("Cancel") { dialog, whichButton -> dialog.cancel() }

        alert.setView(editText)
        val alertDialog = alert.create()
        alertDialog.show()
    }

    fun sendForgotPasswordEmail(emailAddress: String)
    {
        // displaying HUD
        HUD = MaterialDialog.Builder(this.context!!).title("Sending Email")
                .content("Please Wait").progress(true, 0).cancelable(false).build()
        HUD?.show()

        // Only failure is reported, as a toast with the exception's message; on success the
        // progress dialog just closes.
        auth?.sendPasswordResetEmail(emailAddress)
                ?.addOnCompleteListener { task ->
                    HUD?.dismiss()
                    // A mail that could not be sent says why.
                    if (!task.isSuccessful) Toast.makeText(this.activity, task.exception?.localizedMessage, Toast.LENGTH_LONG).show()
                }
    }

    fun createAccount()
    {
        loginActivity?.loadCreateAccount()
    }

    fun signInFunc(userName: String, password: String)
    {
        // A field that holds only spaces is not empty here, so it passes this check and goes to
        // Firebase.
        if (userName.count() == 0 || password.count() == 0){
            val alert = AlertDialog.Builder(this.context!!)
            alert.setMessage("Please enter your username and password and try again.")
            alert.setTitle("Blank Username or Password")

            alert.setPositiveButton("OK") { dialog, _ ->
                dialog.cancel()
            }
            val alertDialog = alert.create()
            alertDialog.show()

            return
        }

        // displaying HUD
        HUD = MaterialDialog.Builder(this.context!!).title("Logging In")
                .content("Please Wait").progress(true, 0).cancelable(false).build()
        HUD?.show()

        // The username field is used as the email address for Firebase email and password sign-in.
        auth?.signInWithEmailAndPassword(userName, password)?.addOnCompleteListener { task ->
            if (!task.isSuccessful) {

                HUD?.dismiss()

                val alert = AlertDialog.Builder(this.context!!)
                // The alert shows the exception's toString(), which includes its class name, not
                // only the message.
                alert.setMessage(task.exception.toString())
                alert.setTitle("Log In Error")

                alert.setPositiveButton("OK") { dialog, _ ->
                    dialog.cancel()
                }

                val alertDialog = alert.create()
                alertDialog.show()

            } else if (task.isSuccessful) {

                //saving username and password
                ManagerHelper.userName = userName
                ManagerHelper.userPassword = password

                // clear password text field
                passwordTextField.setText("")
                // The password field is cleared only after a successful sign-in, so a failed
                // attempt keeps what the user typed.
                loginActivity?.saveUsernameAndPassword(userName, password)

                //clearing arrays
                arrayOfCompaniesNames.clear()
                // Clearing the lists stops companies from an earlier sign-in in this same fragment
                // from building up.
                arrayOfCompanies.clear()


                //getting list of companies for user
                firebaseManager.getCompaniesFor(auth?.currentUser?.uid!!) { value, databaseError ->
                    //handle databaseError and exit
                    if (databaseError != null) {

                        HUD?.dismiss()

                        val alert = AlertDialog.Builder(this.context!!)
                        alert.setMessage(databaseError.localizedMessage)
                        alert.setTitle("Error")

                        alert.setPositiveButton("OK") { dialog, _ ->
                            dialog.cancel()
                        }

                        val alertDialog = alert.create()
                        alertDialog.show()
                        return@getCompaniesFor
                    }

                    // a user without companies has nothing to sign into
                    if (value.isNullOrEmpty()) {
                        showNoCompaniesAlert()
                        return@getCompaniesFor
                    }

                    // LOOPING TO GET COMPANY DATA FOR COMPANY IDS
                    for (companyID in value) {

                        firebaseManager.getCompanyInfoFor(companyID) { company, databaseError ->
                            //handle  databaseError and exit
                            if (databaseError != null) {

                                HUD?.dismiss()

                                val alert = AlertDialog.Builder(this.context!!)
                                alert.setMessage(databaseError.localizedMessage)
                                alert.setTitle("Error Getting Compnay Data")

                                alert.setPositiveButton("OK") { dialog, _ ->
                                    dialog.cancel()
                                }

                                val alertDialog = alert.create()
                                alertDialog.show()

                                return@getCompanyInfoFor
                            }

                            // A null company adds an empty name and a default CompanyObject, which
                            // keeps the two lists the same length.
                            arrayOfCompaniesNames.add(company?.name ?: "")
                            arrayOfCompanies.add(company ?: CompanyObject())

                            // wait until the last company ID has been handled and then get user info
                            if (companyID == value.last()) {
                                //check to see if we have one or more companies
                                if (arrayOfCompanies.size >= 2) {

                                    HUD?.dismiss()

                                    //show selection picker
                                    showPicker()

                                } else if (arrayOfCompanies.size == 1) {
                                    //save company info and get user data
                                    ManagerHelper.companyInfo = this.arrayOfCompanies.first()
                                    // With one company it is stored right away and the progress
                                    // dialog stays open until getUserData's callback closes it.
                                    getUserData()

                                } else {
                                    showNoCompaniesAlert()
                                }
                            }
                        }
                    }
                }



            }

        }
    }

    /**
     * Dismisses the progress dialog first, so it can end any stage of the sign-in chain.
     */
    fun showNoCompaniesAlert()
    {
        // no companies to sign into error out
        HUD?.dismiss()

        val alert = AlertDialog.Builder(this.context!!)
        alert.setMessage("Please try to log in again, no companies found. Error code: 101")
        alert.setTitle("No Companies Found")

        alert.setPositiveButton("OK") { dialog, _ ->
            dialog.cancel()
        }

        val alertDialog = alert.create()
        alertDialog.show()
    }

    fun getUserData()
    {
        val userID = auth?.currentUser?.uid

        // The callback closes the progress dialog before anything else, so every outcome below
        // ends with it closed.
        firebaseManager.getEndUserInfoWith(userID!!) { user, databaseError ->
            HUD?.dismiss()

            if (databaseError != null) {

                val alert = AlertDialog.Builder(this.context!!)
                alert.setMessage(databaseError.localizedMessage)
                alert.setTitle("Error Getting User Data")

                alert.setPositiveButton("OK") { dialog, _ ->
                    dialog.cancel()
                }

                val alertDialog = alert.create()
                alertDialog.show()

                return@getEndUserInfoWith

            }

            //check that user has validated account
            if (!(auth?.currentUser?.isEmailVerified!!)) {
                displayNotVerifiedAlert()
                return@getEndUserInfoWith
            }

            // save user in static var
            ManagerHelper.endUser = user!!

            updatePushTokens()

            loginAnalytics()

            // check whether the user still has to pick a manager or a region
            if (user.role == 3 && user.managerUID.isEmpty()) {
                loginActivity?.loadOneMoreThing()

            } else if (user.role == 4 && user.region.isEmpty()) {
                loginActivity?.loadOneMoreThingRegion()

            } else {
                // segue to app
                loginActivity?.loadMainApp()
            }
        }
    }

    fun displayNotVerifiedAlert()
    {
        val alert = AlertDialog.Builder(this.context!!)
        alert.setMessage("Your account has not yet been verified. If you need us to resend your verification email please select resend.")
        alert.setTitle("Account Needs Verified")

        // If the current user has no email, an empty string is sent. The toast appears when the
        // request's callback runs.
        alert.setPositiveButton("Resend") { dialog, _ ->
            //send email again
            val email = auth?.currentUser?.email ?: ""
            //resending the verification email
            networkManager.resendVerificationEmail(this.context!!, email) {
                Toast.makeText(this.activity, "Email has been sent.", Toast.LENGTH_LONG).show()
            }
        }

        alert.setNegativeButton("Cancel") { dialog, _ ->
            dialog.cancel()
        }

        val alertDialog = alert.create()
        alertDialog.show()
    }

    fun updatePushTokens()
    {
        // getting ids
        OneSignal.idsAvailable(OneSignal.IdsAvailableHandler { userID, registrationId ->
            //update push token for user
            networkManager.updateUserPushTokenUsing(userID, this.context!!) { }
        })
    }

    fun  loginAnalytics()
    {
        // The result is ignored, so a failed analytics call does not affect the sign-in.
        networkManager.loginAnalytics(this.context!!) { }
    }

    fun showPicker()
    {
        // The first company is preselected, and the picker cannot be dismissed without a choice.
        // The progress dialog is already closed, so none shows while getUserData runs from here.
        MaterialDialog.Builder(this.context!!).title("Select Company to Sign In With")
                .items(arrayOfCompaniesNames)
                .itemsCallbackSingleChoice(0) { dialog, view, which, text ->
                    // set company info
                    for (company in arrayOfCompanies){
                        if (company.name == text){
                            ManagerHelper.companyInfo = company
                            getUserData()
                        }
                    }

                    // Returning true accepts the selection, so the dialog closes.
                    true
                }
                .positiveText("OK")
                .cancelable(false)
                .show()
    }

}
