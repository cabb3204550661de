/*
 * Shows the company information PDF inside a WebView through the Google Docs viewer, and offers
 * menu actions to share that PDF link or open the company homepage. When the view is created it
 * sets the activity title and shows a loading dialog tinted with the company colour. The WebView
 * client dismisses that dialog when a page finishes, and onDestroyView dismisses it if the screen
 * goes first. The viewer URL and both menu actions read from ManagerHelper.companyInfo, so that
 * data must be set before this fragment is shown.
 */
package brirerio.obdafen.com.realtorrewardsv2.Information

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R

import java.net.URLEncoder

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper

class InformationFragment : Fragment() {

    //vars
    private var HUD: MaterialDialog? = null
    private var mainActivity: MainActivity? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_information, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)

        // Hard cast: this throws ClassCastException if any activity other than MainActivity hosts
        // the fragment.
        mainActivity = activity as MainActivity
        mainActivity?.changeTitle("Information")

        //setup web view
        HUD = MaterialDialog.Builder(context!!)
                .title("Loading Page")
                .content("Please Wait")
                .progress(true, 0)
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .build()
        // Color.parseColor in the builder throws IllegalArgumentException for a companyColor
        // string it cannot parse, so in that case the dialog is never built or shown.
        HUD?.show()
        view.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                // Runs each time a page finishes, so the dialog closes once the embedded viewer
                // has loaded.
                HUD?.dismiss()
            }
        }
        // The PDF address is URL-encoded so that its own ?, & and / characters stay inside the
        // viewer's url parameter instead of splitting the outer query; for example a&b becomes
        // a%26b.
        view.findViewById<WebView>(R.id.webView).loadUrl("https://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(ManagerHelper.companyInfo.infoPDF, "UTF-8"))
        view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        view.findViewById<WebView>(R.id.webView).settings.setLoadWithOverviewMode(true)
        view.findViewById<WebView>(R.id.webView).settings.setDefaultFontSize(10)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A page still loading when the screen goes would leave its dialog up.
        HUD?.dismiss()
    }

    //Mark: Menu Functions
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        if (menu != null) {
            // Hides the actions listed here in the shared options menu; items not listed, such as
            // the share and homepage items handled below, are left as they are.
            menu.findItem(R.id.action_registration_clear).isVisible = false
            menu.findItem(R.id.action_registration_submit).isVisible = false
            menu.findItem(R.id.action_realtor_add_rewards).isVisible = false
            menu.findItem(R.id.action_points_filter).isVisible = false
            menu.findItem(R.id.action_notification_clear).isVisible = false
            menu.findItem(R.id.action_my_points).isVisible = false
            menu.findItem(R.id.action_create_on_hold_points).isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            val id = item.itemId

            // Shares the raw PDF link as plain text through a chooser, not the Google Docs viewer
            // URL.
            if (id == R.id.action_info_share) {
                val pdfURL = ManagerHelper.companyInfo.infoPDF

                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, pdfURL)
                sendIntent.type = "text/plain"
                startActivity(Intent.createChooser(sendIntent, "Share PDF Link..."))
                return true
            } else if (id == R.id.action_info_homepage) {
                // Opens the company homepage in whichever app the user picks from the chooser.
                val sendIntent = Intent(Intent.ACTION_VIEW)
                sendIntent.data = Uri.parse(ManagerHelper.companyInfo.companyURL)
                startActivity(Intent.createChooser(sendIntent, "Open Link in..."))
                return true
            }
        }
        // Items this fragment does not handle fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
