/*
 * Loads a registration page into a WebView and submits it from the options menu. When the view is
 * created, a progress dialog that the user cannot dismiss is shown and NetworkRequests builds HTML
 * from the activity's html object. The callback either shows an error alert or loads the markup,
 * and the dialog closes when the page finishes rendering. The HTML text and node name are saved in
 * fields. The submit action sends them, with the home consultant UID, to createPDFAndSend. On
 * success, an alert's OK button returns to the previous fragment.
 */
package brirerio.obdafen.com.realtorrewardsv2.Registration

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R
import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests

class RegistrationSubmitFragment : Fragment() {
    private val networkManager = NetworkRequests()
    /**
     * Replaced on each submit. Callbacks read this field when they run, so they dismiss whichever
     * dialog it holds at that moment.
     */
    private var HUD: MaterialDialog? = null
    private var mainActivity: MainActivity? = null
    /**
     * Empty until the load callback succeeds. The submit action sends it as it stands.
     */
    private var htmlString = ""
    private var nodeName = ""

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_registration_submit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)

        // The hard cast ties this fragment to MainActivity; any other host throws a
        // ClassCastException here.
        mainActivity = activity as MainActivity
        mainActivity?.changeTitle("Registration")

        // Not cancelable, so only the callbacks below can close it. Color.parseColor throws if the
        // company color string is not a valid color.
        HUD = MaterialDialog.Builder(context!!)
                .title("Loading Page")
                .content("Please Wait")
                .progress(true, 0)
                .cancelable(false)
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .build()
        HUD?.show()
        // The error message wins over html. If both are null, neither branch runs and the progress
        // dialog stays open.
        networkManager.createHTMLString(mainActivity?.html!!, context!!) { html, htmlNodeName, errorMessage ->

            if (errorMessage != null) {
                HUD?.dismiss()

                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(errorMessage)
                builder.setTitle("Error")
                builder.setPositiveButton("OK") { dialog, _ ->
                    dialog.cancel()
                }
                val dialog = builder.create()
                dialog.show()

                // getButton returns the button only after show(), so the tint has to follow it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))

            } else if (html != null) {
                // The client is attached before loading, so onPageFinished is in place to dismiss
                // the progress dialog once the markup renders.
                this@RegistrationSubmitFragment.view!!.findViewById<WebView>(R.id.registrationWebView).webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        HUD?.dismiss()
                    }
                }
                // The callback's html is handed over as the page markup itself, not loaded
                // as a URL (so a '#' or '%' in it stays text), and the same text is what gets submitted.
                this@RegistrationSubmitFragment.view!!.findViewById<WebView>(R.id.registrationWebView).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                this@RegistrationSubmitFragment.view!!.findViewById<WebView>(R.id.registrationWebView).settings.javaScriptEnabled = true
                this@RegistrationSubmitFragment.view!!.findViewById<WebView>(R.id.registrationWebView).settings.loadWithOverviewMode = true
                this@RegistrationSubmitFragment.view!!.findViewById<WebView>(R.id.registrationWebView).settings.setDefaultFontSize(10)

                // Saved so that onOptionsItemSelected can send exactly the markup that was
                // displayed.
                htmlString = html
                // A missing node name is stored as an empty string rather than null.
                nodeName = htmlNodeName ?: ""
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        if (menu != null) {
            // Hides the listed actions. action_registration_submit is not touched, so it stays as
            // the menu defines it.
            menu.findItem(R.id.action_registration_clear).isVisible = false
            menu.findItem(R.id.action_info_homepage).isVisible = false
            menu.findItem(R.id.action_info_share).isVisible = false
            menu.findItem(R.id.action_realtor_add_rewards).isVisible = false
            menu.findItem(R.id.action_points_filter).isVisible = false
            menu.findItem(R.id.action_notification_clear).isVisible = false
            menu.findItem(R.id.action_my_points).isVisible = false
            menu.findItem(R.id.action_create_on_hold_points).isVisible = false
        }

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Returning true below marks the submit item as handled. Every other item falls through to
        // the superclass.
        if (item?.itemId == R.id.action_registration_submit) {
            HUD = MaterialDialog.Builder(context!!)
                    .title("Submitting Page")
                    .content("Please Wait")
                    .progress(true, 0)
                    .cancelable(false)
                    .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                    .build()
            HUD?.show()
            // The !! operators throw if the activity's html object, its UID or the context is
            // null.
            networkManager.createPDFAndSend(mainActivity?.html?.homeConsultantUID!!, htmlString, nodeName, context!!) { errorMessage ->
                HUD?.dismiss()
                if (errorMessage != null) {
                    val builder = AlertDialog.Builder(context!!)
                    builder.setMessage(errorMessage)
                    builder.setTitle("Error")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.cancel()
                    }
                    val dialog = builder.create()
                    dialog.show()

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))

                } else {
                    val builder = AlertDialog.Builder(context!!)
                    builder.setMessage("Your registration has been successfully submitted.")
                    builder.setTitle("Success")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        mainActivity?.goBackOneFragment()
                        dialog.cancel()
                    }
                    val dialog = builder.create()
                    dialog.show()

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))

                }
            }
            return true
        }
        // Lets the activity or the default handling process items this fragment does not own.
        return super.onOptionsItemSelected(item)
    }
}
