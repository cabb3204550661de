/*
 * Tests the client registration form, its submit page and the information screen under
 * Robolectric, with the backend's data held in LocalServer. Each test seeds LocalServer entries,
 * signs in and opens a tab, then checks both what the screen shows and what the app wrote back.
 * openForm writes the field rules with putRules, signs in, opens the registration tab and returns
 * the activity together with the form's root view. The tests then fill fields by view id. Picker
 * buttons open a dialog that openAndPick answers by row index, so the expected texts depend on the
 * order of the seeded lists.
 */
package brirerio.obdafen.com.realtorrewardsv2

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.beforeTheReplies
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.clickMenu
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.dialogTexts
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.idle
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.latestDialog
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.launchLogIn
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.navigate
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.pick
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.pressOk
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.reset
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.select
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.realtorAlsoInSecondHomes
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.shown
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.signIn
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.startedMain
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.typeSignIn
import brirerio.obdafen.com.realtorrewardsv2.Information.InformationFragment
import brirerio.obdafen.com.realtorrewardsv2.Registration.RegistrationFormFragment
import brirerio.obdafen.com.realtorrewardsv2.Registration.RegistrationSubmitFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Client registration and its submit screen, and the information screen. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    @Before
    fun setUp() = reset()

    /** Rules: every field shown but square feet and the broker zip; the given ones required. */
    private fun putRules(required: Set<String>) {
        // Twenty-six keys are displayed. The loop below adds clientSquareFeet and brokerZip with
        // display false, so the stored map has 28 entries and each one carries both flags.
        val shown = listOf("clientHeader", "clientName", "clientEmail", "clientPhoneNumber", "clientAddress", "clientCity",
                "clientState", "clientZip", "clientPriceRange", "clientMoveInDate", "clientBedrooms", "clientBathrooms",
                "clientMonthlyPayment", "brokerHeader", "brokerName", "brokerPhoneNumber", "brokerAddress", "brokerCity",
                "brokerState", "realtorHeader", "realtorName", "realtorEmail", "realtorPhoneNumber", "operateInState",
                "actingInCapacityOf", "companyConstultant")
        val rules = HashMap<String, Any>()
        (shown + listOf("clientSquareFeet", "brokerZip")).forEach {
            // A key in required that is not in shown would still get requirement true with display
            // false. Under the default set, clientName becomes display true and requirement true,
            // while clientEmail becomes display true and requirement false.
            rules[it] = hashMapOf("display" to (it in shown), "requirement" to (it in required))
        }
        // Stored under company "1". The cross-company test writes its own set under "2", so each
        // company reads separate rules.
        LocalServer.put(rules, "clientRegistrationRules", "1")
    }

    /**
     * The default required set makes the client name, price range and consultant mandatory, which
     * the review alerts in the first test depend on. The rules are written before the tab is
     * opened, so the form finds them in the store.
     */
    private fun openForm(uid: String, required: Set<String> = setOf("clientName", "clientPriceRange", "companyConstultant"))
            : Pair<MainActivity, View> {
        putRules(required)
        val main = signIn(uid)
        navigate(main, R.id.navigation_registration)
        val form = shown(main)
        assertTrue(form is RegistrationFormFragment)
        // The !! operators make a missing fragment or view fail here instead of in the caller's
        // lookups.
        return main to form!!.view!!
    }

    /** Opens a picker button's MaterialDialog and picks the row. */
    private fun openAndPick(form: View, buttonId: Int, row: Int) {
        // idle() runs between the click and the pick because the picker dialog is only looked up
        // after it. The row index is zero-based, so 2 picks the third listed item.
        form.findViewById<Button>(buttonId).performClick()
        idle()
        pick(row)
    }

    /**
     * Works for Buttons and EditTexts as well, since both extend TextView. This is how the tests
     * read picker labels and typed text alike.
     */
    private fun text(form: View, id: Int) = form.findViewById<android.widget.TextView>(id).text.toString()

    @Test
    fun registrationIsReviewedAndSubmittedToTheChosenConsultant() {
        val (main, form) = openForm("realtor")
        // The rules hide what they do not display; the realtor's own details are filled in, and again after clear.
        assertEquals(View.GONE, form.findViewById<View>(R.id.layout_client_square_feet).visibility)
        // A key whose display flag is false hides the whole layout around the field, not just its
        // input.
        assertEquals(View.GONE, form.findViewById<View>(R.id.layout_broker_zip).visibility)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.layout_client_name).visibility)
        assertEquals("Test Homes Information", text(form, R.id.static_company_consultant_title))
        form.findViewById<EditText>(R.id.client_nameTxt).setText("Someone")
        form.findViewById<EditText>(R.id.realtor_nameTxt).setText("Someone Else")
        // Clear empties the typed client name but writes the signed-in realtor's own name back
        // over the edited one.
        clickMenu(main, R.id.action_registration_clear)
        assertEquals("", text(form, R.id.client_nameTxt))
        assertEquals("Ruth Agent", text(form, R.id.realtor_nameTxt))

        // A required field left empty stops the review with its alert.
        form.findViewById<Button>(R.id.review_button).performClick()
        idle()
        // dialogTexts() is also passed as the failure message, so a wrong alert reports what was
        // actually on screen.
        assertTrue(dialogTexts().toString(), "Missing Client Name" in dialogTexts())
        pressOk()

        form.findViewById<EditText>(R.id.client_nameTxt).setText("Carl Client")
        // The '#' and '%' are checked again on the submit page, where they must survive as plain
        // text.
        form.findViewById<EditText>(R.id.client_addressTxt).setText("12 Main St #4, 100% paid")
        // Zero-based rows: price range row 2, bedrooms row 1, bathrooms row 2, state row 1 and
        // capacity row 1 give the five labels joined below.
        openAndPick(form, R.id.client_price_rangeBtn, 2)
        openAndPick(form, R.id.client_bedroomsBtn, 1)
        openAndPick(form, R.id.client_bathroomsBtn, 2)
        openAndPick(form, R.id.licensed_stateBtn, 1)
        openAndPick(form, R.id.acting_in_capacityBtn, 1)
        assertEquals("\$125k-\$150K|3 Bedrooms|2 Bathrooms|Ohio|Dual Agent", listOf(R.id.client_price_rangeBtn,
                R.id.client_bedroomsBtn, R.id.client_bathroomsBtn, R.id.licensed_stateBtn, R.id.acting_in_capacityBtn)
                .joinToString("|") { text(form, it) })

        // The move-in date comes from MainActivity's date picker.
        form.findViewById<Button>(R.id.client_movein_dateBtn).performClick()
        idle()
        // DatePicker months are zero-based, so month 4 shows as 05 on the button.
        latestDialog()!!.findViewById<DatePicker>(R.id.dialog_date_date_picker).updateDate(2031, 4, 17)
        pressOk()
        assertEquals("05/17/2031", text(form, R.id.client_movein_dateBtn))

        form.findViewById<Button>(R.id.review_button).performClick()
        idle()
        // With the name and price range filled, the consultant is the only required field still
        // empty, so its alert is the one shown.
        assertTrue(dialogTexts().toString(), "Missing Home Consultant" in dialogTexts())
        pressOk()
        openAndPick(form, R.id.company_consultantBtn, 0)
        // Row 0 is the single sales person listed for this company.
        assertEquals("Sid Seller", text(form, R.id.company_consultantBtn))

        // Review opens the submit screen, which shows the page the backend made from the form.
        form.findViewById<Button>(R.id.review_button).performClick()
        idle()
        assertTrue(shown(main) is RegistrationSubmitFragment)
        // The submit fragment's root view is the WebView itself.
        val web = shown(main)!!.view as WebView
        // The page is handed over as markup, so its '#' and '%' stay text.
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        for (value in listOf("Carl Client", "12 Main St #4, 100% paid", "\$125k-\$150K", "05/17/2031", "Dual Agent", "Ohio", "Ruth Agent", "Sid Seller"))
            assertTrue("$value not in $page", value in page)
        // The loading dialog is still the latest dialog here. The test calls onPageFinished itself
        // to finish the load, and the dialog must close in response.
        val loading = latestDialog()!!
        web.webViewClient.onPageFinished(web, null)
        assertFalse(loading.isShowing)

        clickMenu(main, R.id.action_registration_submit)
        assertTrue(dialogTexts().toString(), "Your registration has been successfully submitted." in dialogTexts())
        @Suppress("UNCHECKED_CAST")
        val mail = (LocalServer.get("sentMail") as List<Map<String, Any>>).single()
        // The mail goes to the chosen consultant's address, and its from field is the signed-in
        // uid.
        assertEquals(listOf("pdf", "sales@test.example", "realtor"), listOf(mail["type"], mail["to"], mail["from"]))

        // OK goes back to the form, whose consultant picker still lists each sales person once.
        pressOk()
        assertTrue(shown(main) is RegistrationFormFragment)
        // The consultant picker is reopened on the form that OK returned to. Its list must not
        // grow when the form is shown again.
        shown(main)!!.view!!.findViewById<Button>(R.id.company_consultantBtn).performClick()
        idle()
        assertEquals(listOf("Sid Seller"), (latestDialog() as MaterialDialog).items!!.map { it.toString() })
    }

    @Test
    fun aRefusedSubmitShowsTheBackendsMessage() {
        // Nothing required: a sales person picks a consultant, clears the form, reviews it and submits it
        // with no consultant chosen.
        val (main, form) = openForm("sales", required = emptySet())
        // A sales user is not a realtor, so nothing fills the realtor name.
        assertEquals("", text(form, R.id.realtor_nameTxt))
        openAndPick(form, R.id.company_consultantBtn, 0)
        // Clear also drops the consultant picked just before, so the submit has no recipient and
        // the backend refuses it.
        clickMenu(main, R.id.action_registration_clear)
        form.findViewById<Button>(R.id.review_button).performClick()
        idle()
        assertTrue(shown(main) is RegistrationSubmitFragment)
        clickMenu(main, R.id.action_registration_submit)
        assertTrue(dialogTexts().toString(), "The home consultant to email was not found." in dialogTexts())
        // The refusal leaves no sentMail entry at all.
        assertNull(LocalServer.get("sentMail"))
    }

    /** A realtor of two companies signs in to each in turn: each gets its own sections, acting-as list and states. */
    @Test
    fun signingOutAndInToTheOtherCompanyGivesItsRegistrationSettings() {
        realtorAlsoInSecondHomes()
        // The second company's rules hold only these two keys. The client name layout and the
        // consultant button are therefore hidden there, while both pickers stay available.
        LocalServer.put(hashMapOf("operateInState" to hashMapOf("display" to true), "actingInCapacityOf" to hashMapOf("display" to true)),
                "clientRegistrationRules", "2")
        LocalServer.put(arrayListOf("Listing Agent"), "actingAs", "2")
        LocalServer.put(arrayListOf("Utah"), "operatingStates", "2")
        // Company 1 gets the full rule set with nothing required.
        putRules(emptySet())
        val login = launchLogIn()
        // Each triple gives the company to pick, the expected client name visibility, and the
        // expected acting-as and state lists.
        for ((company, clientName, lists) in listOf(
                Triple("Test Homes", View.VISIBLE, listOf(listOf("Buyer's Agent", "Dual Agent"), listOf("Texas", "Ohio"))),
                Triple("Second Homes", View.GONE, listOf(listOf("Listing Agent"), listOf("Utah"))))) {
            typeSignIn(login, "realtor@test.example")
            pick(company)
            val main = startedMain(login)
            navigate(main, R.id.navigation_registration)
            val form = shown(main)!!.view!!
            assertEquals(company, clientName, form.findViewById<View>(R.id.layout_client_name).visibility)
            // The consultant button must show exactly where the client name layout is visible.
            assertEquals(company, clientName == View.VISIBLE, form.findViewById<View>(R.id.company_consultantBtn).isShown)
            // pick(0) returns the whole list the dialog offered, so each picker's items are
            // compared in order.
            assertEquals(company, lists, listOf(R.id.acting_in_capacityBtn, R.id.licensed_stateBtn).map {
                form.findViewById<Button>(it).performClick()
                idle()
                pick(0)
            })
            // Signing out from Settings brings the same login activity back for the next pass of
            // the loop.
            navigate(main, R.id.navigation_settings)
            shown(main)!!.view!!.findViewById<Button>(R.id.setting_sign_outbtn).performClick()
            idle()
        }
    }

    /** A company without rules, acting-as list or states still opens the form; a form left before its replies
     *  (the sales people refused) leaves the next screen shown. */
    @Test
    fun theFormsFetchesMissingOrLateLeaveTheAppRunning() {
        // Removing both lists for company 1 leaves the pickers with nothing to offer.
        LocalServer.put(null, "actingAs", "1")
        LocalServer.put(null, "operatingStates", "1")
        val main = signIn("realtor")
        navigate(main, R.id.navigation_registration)
        val form = shown(main)!!.view!!
        for (picker in listOf(R.id.acting_in_capacityBtn, R.id.licensed_stateBtn)) {
            form.findViewById<Button>(picker).performClick()
            idle()
            // orEmpty() treats a dialog with no items list the same as an empty one.
            assertEquals(emptyList<CharSequence>(), (latestDialog() as MaterialDialog).items.orEmpty())
            // Dismissing each dialog makes sure the next picker's dialog is the one latestDialog()
            // returns.
            latestDialog()!!.dismiss()
        }

        putRules(emptySet())
        navigate(main, R.id.navigation_information)
        // Deleting the realtor's user record under company 1 changes what the form's fetches get
        // back.
        LocalServer.put(null, "users", "1", "realtor")
        // The registration tab is selected and then the information tab is selected again. The
        // assertion requires that replies arriving for the left form do not replace the
        // information screen.
        beforeTheReplies(main, { select(main, R.id.navigation_registration) }, { select(main, R.id.navigation_information) })
        assertTrue(shown(main) is InformationFragment)
    }

    @Test
    fun informationShowsTheInfoPdfAndSharesAndOpensTheCompanyLinks() {
        // A stored file's link carries a query of its own; the viewer is handed all of it.
        val pdf = "https://homes.test.example/info.pdf?alt=media&token=t1"
        LocalServer.put(pdf, "company", "1", "infoPDF")
        val main = signIn("sales")
        navigate(main, R.id.navigation_information)
        val info = shown(main)
        assertTrue(info is InformationFragment)
        // The PDF opens in the document viewer page; the loading dialog closes when the page has loaded.
        val web = info!!.view as WebView
        // The URL actually loaded is the viewer page, not the raw PDF link.
        val url = shadowOf(web).lastLoadedUrl
        AppTestSupport.assertViewerShows(pdf, url)
        val loading = latestDialog()!!
        // As on the submit page, the loading dialog must close once onPageFinished is called.
        web.webViewClient.onPageFinished(web, url)
        assertFalse(loading.isShowing)

        clickMenu(main, R.id.action_info_share)
        // Share is started through a chooser, so the real ACTION_SEND intent is read from the
        // chooser's EXTRA_INTENT.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the full PDF link, query included.
        assertEquals(pdf, share.getStringExtra(Intent.EXTRA_TEXT))

        clickMenu(main, R.id.action_info_homepage)
        // The homepage also opens through a chooser, with an ACTION_VIEW intent whose data is the
        // company's homepage link.
        val home = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals(Intent.ACTION_VIEW, home.action)
        assertEquals("https://homes.test.example", home.dataString)
    }
}
