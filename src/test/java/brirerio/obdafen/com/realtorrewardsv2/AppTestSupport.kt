package brirerio.obdafen.com.realtorrewardsv2

import android.app.Dialog
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import brirerio.obdafen.com.realtorrewardsv2.Activities.LogInActivity
import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.objects.CompanyObject
import brirerio.obdafen.com.realtorrewardsv2.objects.UserObject
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.android.synthetic.main.fragment_sign_in.*
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

/** Small test data and the app's own way in: LogInActivity, sign in, MainActivity. */
object AppTestSupport {

    const val PASSWORD = "secret1"
    val today: String = SimpleDateFormat("MM/dd/yyyy").format(Date())

    /** One company, a user of each role (uid, email "<uid>@test.example", password PASSWORD), and its lists. */
    fun baseData(): String = """
    {
      "company": {"1": {"companyID": 1, "name": "Test Homes", "companyURL": "https://homes.test.example",
                        "infoPDF": "https://homes.test.example/info.pdf", "rulesPDF": "https://homes.test.example/rules.pdf",
                        "shouldShowYTD": true, "companyColor": "#336699"}},
      "auth": {${listOf("owner", "manager", "sales", "realtor").joinToString(",") {
            "\"$it\": {\"email\": \"$it@test.example\", \"password\": \"$PASSWORD\", \"emailVerified\": true}" }}},
      "users": {"1": {
        "owner": ${user("owner", 1, "Olive", "Owner")},
        "manager": ${user("manager", 2, "Max", "Manager")},
        "sales": ${user("sales", 3, "Sid", "Seller", managerUID = "manager")},
        "realtor": ${user("realtor", 4, "Ruth", "Agent", region = "North")}}},
      "usernameCompanies": {"owner": {"companyID": [1]}, "manager": {"companyID": [1]},
                            "sales": {"companyID": [1]}, "realtor": {"companyID": [1]}},
      "region": {"1": {"r1": {"name": "North", "nodeName": "r1"}, "r2": {"name": "South", "nodeName": "r2"}}},
      "community": {"1": {"c1": {"community": "Oak Hill", "nodeName": "c1", "state": "TX", "region": "North"},
                          "c2": {"community": "Bay View", "nodeName": "c2", "state": "TX", "region": "South"}}},
      "rewards": {"1": {"w1": {"name": "Registration", "nodeName": "w1", "points": 50, "rewardID": 1, "shortName": "REG", "mustHaveClient": true},
                        "w2": {"name": "Open House", "nodeName": "w2", "points": 10, "rewardID": 2, "shortName": "OH", "mustHaveClient": false}}},
      "actingAs": {"1": ["Buyer's Agent", "Dual Agent"]},
      "operatingStates": {"1": ["Texas", "Ohio"]},
      "companyCodes": {"AGENT1": {"companyID": 1, "role": 4, "date": "01/02/2026"}}
    }"""

    fun user(uid: String, role: Int, first: String, last: String, managerUID: String = "", region: String = "") =
            """{"uid": "$uid", "firstName": "$first", "lastName": "$last", "fullName": "$first $last",
                "email": "$uid@test.example", "role": $role, "managerUID": "$managerUID", "region": "$region",
                "phoneNumber": "555-0100", "officeName": "", "officeNumber": "", "officeAddress": "",
                "officeCity": "", "officeState": "", "officeZip": "", "reportTotal": 0, "verified": true}"""

    /** A fresh process as far as the app can tell: the data given, nobody signed in. */
    fun reset(json: String = baseData()) {
        LocalServer.clear()
        LocalServer.load(json)
        ManagerHelper.endUser = UserObject()
        ManagerHelper.companyInfo = CompanyObject()
        ManagerHelper.clientRegistrationRules = null
        ManagerHelper.actingAs = arrayListOf()
        ManagerHelper.operateInState = arrayListOf()
    }

    /** A second company, "Second Homes", where the realtor has a record too and may sign in. */
    fun realtorAlsoInSecondHomes() {
        LocalServer.put(hashMapOf<String, Any>("companyID" to 2, "name" to "Second Homes", "companyColor" to "#993300"), "company", "2")
        LocalServer.put(LocalServer.copy(LocalServer.get("users", "1", "realtor")), "users", "2", "realtor")
        LocalServer.put(arrayListOf(1, 2), "usernameCompanies", "realtor", "companyID")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun launchLogIn(): LogInActivity {
        val activity = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Types the pair on the sign-in screen and presses Log In. */
    fun typeSignIn(login: LogInActivity, email: String, password: String = PASSWORD) {
        val signIn = login.supportFragmentManager.findFragmentById(com.obdafen.brirerio.R.id.fragment_container)!!
        signIn.userNameTextField.setText(email)
        signIn.passwordTextField.setText(password)
        signIn.loginButton.performClick()
        idle()
    }

    /** The activity LogInActivity started, launched as the system would. */
    fun startedMain(login: LogInActivity): MainActivity {
        val intent = shadowOf(login).nextStartedActivity
        assertNotNull("LogInActivity started no activity", intent)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return main
    }

    /** From the app's start to MainActivity, as the user with this uid. */
    fun signIn(uid: String): MainActivity {
        val login = launchLogIn()
        typeSignIn(login, "$uid@test.example")
        return startedMain(login)
    }

    /** Runs the steps, each one's screen change at once, and only then lets the replies they asked for come back. */
    fun beforeTheReplies(main: MainActivity, vararg steps: () -> Unit) {
        for (step in steps) {
            step()
            main.supportFragmentManager.executePendingTransactions()
        }
        idle()
    }

    /** Selects a bottom navigation item, leaving its screen change to the caller. */
    fun select(main: MainActivity, itemId: Int) {
        main.findViewById<android.support.design.widget.BottomNavigationView>(com.obdafen.brirerio.R.id.navigation).selectedItemId = itemId
    }

    /** Drags the layout down until its spinner turns on; Robolectric then ends the spinner's animation
     *  without View.onAnimationEnd, where the layout calls its listener, so the test calls that listener.
     *  Whatever the reply, the spinner stops. */
    fun pull(swipe: SwipeRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 60f,
                MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f))
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
        assertTrue(swipe.isRefreshing)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        assertFalse(swipe.isRefreshing)
    }

    /** With the signed-in user's record gone the backend refuses the shown list's refresh: a pull shows its
     *  message, and the spinner stops. */
    fun pullRefused(main: MainActivity, uid: String) {
        LocalServer.put(null, "users", "1", uid)
        pull(shown(main)!!.view!!.findViewById(com.obdafen.brirerio.R.id.swipeRefreshLayout))
        assertTrue(dialogTexts().contains("Your account was not found for this company."))
    }

    /** The web view was given the document viewer page, with the whole PDF link as its url parameter. */
    fun assertViewerShows(pdf: String, loadedUrl: String) {
        val url = Uri.parse(loadedUrl)
        assertEquals(listOf("https://docs.google.com/gview", "true", pdf),
                listOf(loadedUrl.substringBefore("?"), url.getQueryParameter("embedded"), url.getQueryParameter("url")))
    }

    /** The fragment MainActivity (or LogInActivity) shows now. */
    fun shown(activity: android.support.v4.app.FragmentActivity) =
            activity.supportFragmentManager.findFragmentById(com.obdafen.brirerio.R.id.fragment_container)

    /** Presses a bottom navigation item, as the user does. */
    fun navigate(main: MainActivity, itemId: Int) {
        select(main, itemId)
        idle()
    }

    /** Presses an action bar item of the options menu. */
    fun clickMenu(activity: android.app.Activity, itemId: Int) {
        shadowOf(activity).clickMenuItem(itemId)
        idle()
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Every text a view tree shows, e.g. a dialog's title, message and buttons. */
    fun texts(view: View): List<String> {
        val found = ArrayList<String>()
        if (view.visibility == View.VISIBLE) {
            if (view is TextView && view.text.isNotEmpty()) found.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) found.addAll(texts(view.getChildAt(i)))
        }
        return found
    }

    fun dialogTexts(): List<String> = latestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) } ?: emptyList()

    /** Every EditText of a view tree, e.g. of a dialog asking for a text. */
    fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Presses the positive button of the AlertDialog shown. */
    fun pressOk() {
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Taps the row of the MaterialDialog picker shown, then its positive button; gives back the items it listed. */
    fun pick(index: Int): List<String> {
        val dialog = latestDialog() as MaterialDialog
        val items = dialog.items!!.map { it.toString() }
        idle()
        dialog.recyclerView.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        return items
    }

    /** Picks the row showing this item, as pick(index) does. */
    fun pick(item: String): List<String> {
        val items = (latestDialog() as MaterialDialog).items!!.map { it.toString() }
        assertTrue("no $item in $items", item in items)
        return pick(items.indexOf(item))
    }

    /** The list of the screen MainActivity shows. */
    fun list(main: MainActivity): ListView = shown(main)!!.view!!.findViewById(com.obdafen.brirerio.R.id.listView)

    /** Taps a row of the screen's list, as the user does. */
    fun clickRow(main: MainActivity, position: Int) {
        val l = list(main)
        l.performItemClick(l.adapter.getView(position, null, l), position, position.toLong())
        idle()
    }

    /** Types into the screen's SearchView; the list filters on its own thread, so this waits for the rows expected. */
    fun search(main: MainActivity, query: String, rows: Int) {
        shown(main)!!.view!!.findViewById<SearchView>(com.obdafen.brirerio.R.id.searchView).setQuery(query, false)
        repeat(200) { idle(); if (list(main).adapter.count == rows) return; Thread.sleep(10) }
    }

    /** Searches for what no row holds: the screen's list shows no row. */
    fun searchNoMatch(main: MainActivity) {
        search(main, "zzq", 0)
        assertEquals(0, list(main).adapter.count)
    }
}
