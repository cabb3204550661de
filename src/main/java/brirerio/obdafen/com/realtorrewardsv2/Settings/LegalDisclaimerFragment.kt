/*
 * Shows the company's rules PDF in a WebView through the Google Docs embedded viewer, with a
 * progress dialog in the company colour while it loads. onViewCreated builds and shows the dialog,
 * attaches a WebViewClient whose onPageFinished dismisses it, and then starts the load.
 * onDestroyView dismisses the dialog again. The options menu hides every action item it looks up,
 * and selections fall through to the base class.
 */
package brirerio.obdafen.com.realtorrewardsv2.Settings

import android.graphics.Color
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

/**
 * A simple [Fragment] subclass.
 */
class LegalDisclaimerFragment : Fragment() {

    private var mainActivity: MainActivity? = null
    /**
     * Loading dialog shared by onViewCreated, the page-finished callback and onDestroyView; it is
     * null until onViewCreated builds it.
     */
    private var HUD: MaterialDialog? = null



    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_legal_disclaimer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setHasOptionsMenu(true)
        // The cast throws if the fragment is hosted by any other activity.
        this.mainActivity = activity as MainActivity
        mainActivity?.changeTitle("Legal Disclaimer")

        // context!! requires the fragment to be attached, and parseColor throws
        // IllegalArgumentException if companyColor is not a colour string Android accepts, such as
        // "#RRGGBB".
        HUD = MaterialDialog.Builder(context!!)
                .title("Loading Page")
                .content("Please Wait")
                .progress(true, 0)
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .build()
        HUD?.show()


        // The client is attached before loadUrl so onPageFinished fires for this load and
        // dismisses the dialog; if it never fires, the dialog stays up until the screen goes.
        this.view!!.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                HUD?.dismiss()
            }
        }
        // Encoding keeps the PDF address as one value of the viewer's url parameter: an address
        // containing "&x=1" becomes "%26x%3D1", so its own query is not split off into parameters
        // of the viewer URL.
        this.view!!.findViewById<WebView>(R.id.webView).loadUrl("https://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(ManagerHelper.companyInfo.rulesPDF, "UTF-8"))
        this.view!!.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        this.view!!.findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        this.view!!.findViewById<WebView>(R.id.webView).settings.defaultFontSize = 10



    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A page still loading when the screen goes would leave its dialog up.
        HUD?.dismiss()
    }

    /**
     * findItem returns null for an id absent from the menu, so each id below must exist in the
     * inflated menu or setting isVisible throws.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        if (menu != null) {
            // registration
            menu.findItem(R.id.action_registration_clear).isVisible = false

            // information
            menu.findItem(R.id.action_info_homepage).isVisible = false
            menu.findItem(R.id.action_info_share).isVisible = false

            // submit registration
            menu.findItem(R.id.action_registration_submit).isVisible = false

            // realtor add rewards
            menu.findItem(R.id.action_realtor_add_rewards).isVisible = false

            // points filter
            menu.findItem(R.id.action_points_filter).isVisible = false

            // notifications
            menu.findItem(R.id.action_notification_clear).isVisible = false

            // points
            menu.findItem(R.id.action_my_points).isVisible = false

            // on hold points
            menu.findItem(R.id.action_create_on_hold_points).isVisible = false

        }
    }

    /**
     * The when has no branches, so every selection is passed to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {

        }

        return super.onOptionsItemSelected(item)
    }
}
