/*
 * Tests the Settings tab and the screens it opens: the user summary, Touch ID, company codes,
 * profile editing, notifications and the legal disclaimer PDF. settings() signs in a seeded user
 * and opens the settings main screen. press() clicks a view found anywhere in the activity and
 * then calls idle(), so the dialogs and fragments it checks afterwards are already in place. A
 * save is proven by reading the value back from LocalServer paths (users, then company id, then
 * uid) or by signing in again, not by its alert alone.
 */
package brirerio.obdafen.com.realtorrewardsv2

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.beforeTheReplies
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.clickRow
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.dialogTexts
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.editTexts
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.idle
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.latestDialog
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.list
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.pick
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.pressOk
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.search
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.searchNoMatch
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.shown
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.signIn
import brirerio.obdafen.com.realtorrewardsv2.Settings.EditProfileFragment
import brirerio.obdafen.com.realtorrewardsv2.Settings.LegalDisclaimerFragment
import brirerio.obdafen.com.realtorrewardsv2.Settings.NotificationDetailFragment
import brirerio.obdafen.com.realtorrewardsv2.Settings.NotificationsFragment
import brirerio.obdafen.com.realtorrewardsv2.Settings.SettingsMainFragment
import brirerio.obdafen.com.realtorrewardsv2.objects.NotificationObject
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

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() = AppTestSupport.reset()

    /** Signs in and presses the Settings tab. */
    private fun settings(uid: String): MainActivity {
        val main = signIn(uid)
        AppTestSupport.navigate(main, R.id.navigation_settings)
        // Every test built on this helper starts from the settings main screen.
        assertTrue(shown(main) is SettingsMainFragment)
        return main
    }

    private fun press(main: MainActivity, id: Int) {
        // The view is looked up on the whole activity rather than inside one fragment, so the id
        // must identify a single view on the visible screen.
        main.findViewById<View>(id).performClick()
        idle()
    }

    /** Types a code into the company code dialog and presses OK. */
    private fun addCode(main: MainActivity, code: String) {
        press(main, R.id.setting_compnay_codebtn)
        // The code field is the first EditText under the dialog's decor view.
        editTexts(latestDialog()!!.window!!.decorView).first().setText(code)
        pressOk()
    }

    @Test
    fun settingsShowsTheUserAndSavesTouchIdAddsACompanyCodeAndSignsOut() {
        // The replace inserts a SECOND code at the front of companyCodes. It depends on that exact
        // text appearing in baseData(); if the text is absent, nothing is inserted and the code
        // stays unknown.
        AppTestSupport.reset(AppTestSupport.baseData().replace("\"companyCodes\": {",
                "\"companyCodes\": {\"SECOND\": {\"companyID\": 2, \"role\": 4, \"date\": \"01/02/2026\"}, "))
        // The record the SECOND code points to, for company 2.
        LocalServer.put(hashMapOf<String, Any>("companyID" to 2, "name" to "Second Homes", "companyColor" to "#000000"), "company", "2")
        val main = settings("realtor")
        assertEquals("Signed in as: Ruth Agent", main.findViewById<TextView>(R.id.setting_signed_in_aslbl).text.toString())
        assertEquals("Version 2.1.3 Build (22)", main.findViewById<TextView>(R.id.setting_versionlbl).text.toString())

        // The preferences name and the "TouchID" key must match what the settings screen writes.
        val prefs = main.getSharedPreferences("myPref", Context.MODE_PRIVATE)
        val touchId = main.findViewById<Switch>(R.id.setting_touch_idbtn)
        // The Touch ID row is shown for this user, and its switch starts off.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.setting_touch_id_layout).visibility)
        assertFalse(touchId.isChecked)
        // No idle() is needed here, because the preference is read right after the click.
        touchId.performClick()
        assertTrue(prefs.getBoolean("TouchID", false))

        addCode(main, "NOPE")
        // The alert's title, message and button text are compared in order.
        assertEquals(listOf("Error", "That company code is not valid.", "OK"), dialogTexts())
        pressOk()
        addCode(main, "SECOND")
        assertTrue(dialogTexts().contains("Company Added"))
        // Company 2 is appended after 1 in the uid's company list. The role stored under company 2
        // comes from the code's entry, here 4.
        assertEquals(listOf(1, 2), LocalServer.get("usernameCompanies", "realtor", "companyID"))
        assertEquals(4, LocalServer.get("users", "2", "realtor", "role"))

        press(main, R.id.setting_sign_outbtn)
        assertTrue(main.isFinishing)
        // Signing out finishes MainActivity and clears the current uid to an empty string.
        assertEquals("", ManagerHelper.endUser.uid)
    }

    @Test
    fun editProfileSavesARealtorsRegionAndOfficeAndANewPasswordToSignInWith() {
        val main = settings("realtor")
        press(main, R.id.setting_edit_profilebtn)
        assertTrue(shown(main) is EditProfileFragment)
        // A realtor's profile shows the office name and hides the manager picker.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.edit_profile_office_name_layout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.edit_profile_manager_layout).visibility)
        assertEquals("North", main.findViewById<Button>(R.id.edit_profile_regionbtn).text.toString())

        press(main, R.id.edit_profile_regionbtn)
        // pick accepts the label text as well as a row index.
        pick("South")
        main.findViewById<EditText>(R.id.edit_profile_office_namelbl).setText("Lone Star Realty")
        main.findViewById<EditText>(R.id.edit_profile_passwordlbl).setText("newpass1")
        press(main, R.id.edit_profile_savebtn)

        assertTrue(dialogTexts().contains("Information Changed"))
        assertEquals("South", LocalServer.get("users", "1", "realtor", "region"))
        assertEquals("Lone Star Realty", LocalServer.get("users", "1", "realtor", "officeName"))
        // Signing in on a fresh login activity with the new password proves the password change
        // was stored. The region is then read from the reloaded user.
        val login = AppTestSupport.launchLogIn()
        AppTestSupport.typeSignIn(login, "realtor@test.example", "newpass1")
        AppTestSupport.startedMain(login)
        assertEquals("South", ManagerHelper.endUser.region)
    }

    @Test
    fun editProfilePicksASalesPersonsManagerAndShowsTheRefusalOfAShortPassword() {
        val main = settings("sales")
        press(main, R.id.setting_edit_profilebtn)
        // A sales person's profile hides region and office and shows the manager picker.
        assertEquals(View.GONE, main.findViewById<View>(R.id.edit_profile_region_layout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.edit_profile_office_name_layout).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.edit_profile_manager_layout).visibility)
        assertEquals("Max Manager", main.findViewById<Button>(R.id.edit_profile_managerbtn).text.toString())

        press(main, R.id.edit_profile_managerbtn)
        pick("Olive Owner")
        main.findViewById<EditText>(R.id.edit_profile_passwordlbl).setText("abc")
        press(main, R.id.edit_profile_savebtn)
        assertEquals(listOf("Error", "The password must be at least 6 characters long.", "OK"), dialogTexts())
        // The short password stops the whole save, so the manager picked above is not stored
        // either.
        assertEquals("manager", LocalServer.get("users", "1", "sales", "managerUID"))

        pressOk()
        // With the password field empty, the save keeps the current password and still stores the
        // manager.
        main.findViewById<EditText>(R.id.edit_profile_passwordlbl).setText("")
        press(main, R.id.edit_profile_savebtn)
        assertTrue(dialogTexts().contains("Information Changed"))
        assertEquals("owner", LocalServer.get("users", "1", "sales", "managerUID"))
        assertEquals(AppTestSupport.PASSWORD, LocalServer.get("auth", "sales", "password"))
    }

    /** What a sales person's screen does not show (office, region) and a manager no longer listed stay as stored
     *  on a save; screens left before their reply leave Settings shown. */
    @Test
    fun editProfileKeepsWhatASalesPersonsScreenDoesNotShow() {
        // A managerUID not among the listed managers, plus office and region values that this
        // screen does not show.
        LocalServer.put("former", "users", "1", "sales", "managerUID")
        LocalServer.put("Lone Star Realty", "users", "1", "sales", "officeName")
        LocalServer.put("North", "users", "1", "sales", "region")
        val main = settings("sales")
        press(main, R.id.setting_edit_profilebtn)
        main.findViewById<EditText>(R.id.edit_profile_phone_numberlbl).setText("555-0199")
        press(main, R.id.edit_profile_savebtn)
        assertTrue(dialogTexts().contains("Information Changed"))
        // Only the phone number changes. The other three keep their seeded values through the
        // save.
        assertEquals(listOf("555-0199", "former", "Lone Star Realty", "North"),
                listOf("phoneNumber", "managerUID", "officeName", "region").map { LocalServer.get("users", "1", "sales", it) })
        pressOk()

        // Back returns to the settings main screen before the loop begins.
        main.onBackPressed()
        idle()
        for (button in listOf(R.id.setting_edit_profilebtn, R.id.setting_notificationsbtn)) {
            // Each screen is opened and left again before its replies come in, and the settings
            // main screen must still be the one shown.
            beforeTheReplies(main, { main.findViewById<View>(button).performClick() }, { main.onBackPressed() })
            assertTrue(shown(main) is SettingsMainFragment)
        }
    }

    /**
     * Dating each notification today makes the detail screen's title equal to
     * AppTestSupport.today.
     */
    private fun notification(title: String, body: String) =
            hashMapOf<String, Any>("title" to title, "body" to body, "date" to AppTestSupport.today)

    /**
     * Reads the adapter's items rather than row views, so every item counts, whether or not it is
     * laid out.
     */
    private fun titles(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as NotificationObject).title }

    @Test
    fun notificationsListRefreshSearchDetailAndClear() {
        LocalServer.put(notification("Open House Saturday", "Doors open at 10."), "textNotifications", "1", "realtor", "n1")
        LocalServer.put(notification("Price Change", "Lot 4 is lower."), "textNotifications", "1", "realtor", "n2")
        val main = settings("realtor")
        press(main, R.id.setting_notificationsbtn)
        assertTrue(shown(main) is NotificationsFragment)
        // Compared as sets because the list order is not part of the check.
        assertEquals(setOf("Open House Saturday", "Price Change"), titles(list(main)).toSet())

        // This third notification is only seen after a refresh.
        LocalServer.put(notification("Welcome", "Thanks for joining."), "textNotifications", "1", "realtor", "n3")
        // A pull to refresh cannot be dragged here: its listener is called as the gesture would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(main.findViewById(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        assertEquals(3, titles(list(main)).size)

        searchNoMatch(main)
        // The search "open" leaves only the notification whose title contains Open, so the list
        // drops to one item.
        search(main, "open", 1)
        assertEquals(listOf("Open House Saturday"), titles(list(main)))
        clickRow(main, 0)
        assertTrue(shown(main) is NotificationDetailFragment)
        assertEquals("Doors open at 10.", main.findViewById<TextView>(R.id.notification_detail_bodylbl).text.toString())
        // The detail screen uses the notification's date as the action bar title.
        assertEquals(AppTestSupport.today, main.supportActionBar!!.title)

        // Cleared from the backend and from the list shown on the way back, searched or not.
        AppTestSupport.clickMenu(main, R.id.action_notification_clear)
        // Clearing deletes the entry n1 from the backend.
        assertNull(LocalServer.get("textNotifications", "1", "realtor", "n1"))
        assertTrue(shown(main) is NotificationsFragment)
        // An empty search lists everything left: the two notifications that were not cleared.
        search(main, "", 2)
        assertEquals(setOf("Price Change", "Welcome"), titles(list(main)).toSet())
    }

    @Test
    fun legalDisclaimerShowsTheRulesPdfInTheWebView() {
        // A stored file's link carries a query of its own; the viewer is handed all of it.
        val pdf = "https://homes.test.example/rules.pdf?alt=media&token=t1"
        LocalServer.put(pdf, "company", "1", "rulesPDF")
        val main = settings("sales")
        press(main, R.id.setting_rules_disclaimerbtn)
        assertTrue(shown(main) is LegalDisclaimerFragment)
        // The legal disclaimer loads the viewer page for the rules PDF into the activity's
        // webView.
        AppTestSupport.assertViewerShows(pdf, shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
