/*
 * Robolectric tests of the Points list, the points detail, the Submitted list and the My points
 * list, each run as the role that uses that screen. A test seeds the backend through reset with a
 * JSON tree that data() builds from rec() records, signs in, and then reads the shown list through
 * names and row. It acts through menu clicks, row clicks and detail buttons, and each action is
 * followed by idle() so queued work finishes before the checks. stored() reads a record straight
 * from LocalServer to confirm that an approve, a deny or a delete reached the backend. setUp
 * resets before every test, and a test that needs records resets again with its own seed.
 */
package brirerio.obdafen.com.realtorrewardsv2

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.support.v7.app.AlertDialog
import android.view.View
import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.beforeTheReplies
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.clickMenu
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.clickRow
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.dialogTexts
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.idle
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.list
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.navigate
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.pullRefused
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.reset
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.search
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.searchNoMatch
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.select
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.shown
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.signIn
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.texts
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.today
import brirerio.obdafen.com.realtorrewardsv2.Information.InformationFragment
import brirerio.obdafen.com.realtorrewardsv2.My_Points.MyPointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Points.PointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Submitted.SubmittedFragment
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject
import com.obdafen.brirerio.R
import localserver.LocalServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Points (managers), points detail, Submitted (sales), My points (realtors). */
@RunWith(RobolectricTestRunner::class)
class PointsTest {

    /**
     * Runs with no seed before each test, so nothing a previous test wrote carries over; a test
     * that needs records calls reset(seed) after this.
     */
    @Before
    fun setUp() = reset()

    /**
     * Reads clientName from every adapter item in adapter order, so comparing against a listOf
     * also checks the order of the rows; the cast means the shown list must hold ClientObject
     * items.
     */
    private fun names(main: MainActivity) = list(main).let { lv -> (0 until lv.adapter.count).map { (lv.adapter.getItem(it) as ClientObject).clientName } }
    /**
     * Builds the row view through the adapter at the position that names() reports for this name,
     * and returns its texts, so a check sees what the row displays rather than the object's
     * fields.
     */
    private fun row(main: MainActivity, name: String) = list(main).let { lv ->
        texts(lv.adapter.getView(names(main).indexOf(name), null, lv)) }

    /**
     * Finds the position by name on every call, because the filter and the search move rows to
     * different positions than they have in the full list.
     */
    private fun open(main: MainActivity, name: String) {
        val pos = names(main).indexOf(name)
        // The failure message lists the current names, so a missing row shows at once what the
        // list held instead.
        assertTrue("no row $name in ${names(main)}", pos >= 0)
        clickRow(main, pos)
    }

    /** The Filter menu's question answered "No": every record, not only those waiting for review. */
    private fun showAllPoints(main: MainActivity) {
        // The filter menu item opens the question dialog; the negative button answers it, and
        // idle() lets the list reload before the caller reads it.
        clickMenu(main, R.id.action_points_filter)
        (AppTestSupport.latestDialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick(); idle()
    }

    /**
     * The !! calls make a test fail at once if no fragment or view is shown, instead of returning
     * a null button.
     */
    private fun detailButton(main: MainActivity, id: Int) = shown(main)!!.view!!.findViewById<View>(id)
    /**
     * Reads the record clients/1/<key> as a map; null means the record is gone, which is how a
     * delete is confirmed.
     */
    private fun stored(key: String) = LocalServer.get("clients", "1", key) as Map<*, *>?

    @Test
    fun pointsListFilterSearchAndDetail() {
        // Role 2 sees the records it manages; the filter starts on (waiting for review only).
        val seed = data(rec("a", "Bob Jones", checked = true, approved = true), rec("b", "Alice Smith"),
                rec("c", "Cara Lane", manager = "other"))
        reset(seed)
        var main = signIn("manager")
        navigate(main, R.id.navigation_points)
        assertTrue(shown(main) is PointsFragment)
        // Only Alice is listed: Bob is already checked, and Cara belongs to another manager.
        assertEquals(listOf("Alice Smith"), names(main))
        assertTrue(row(main, "Alice Smith").contains("Waiting for approval"))
        showAllPoints(main)
        // Answering No adds Bob, but Cara stays hidden because her managerUID is "other".
        assertEquals(setOf("Alice Smith", "Bob Jones"), names(main).toSet())
        navigate(main, R.id.navigation_realtors)
        navigate(main, R.id.navigation_points)
        // Leaving for Realtors and coming back keeps the filter off, so both records are still
        // listed.
        assertEquals(2, names(main).size)
        searchNoMatch(main)
        // "jon" matches inside "Jones", so only Bob remains.
        search(main, "jon", 1)
        assertEquals(listOf("Bob Jones"), names(main))
        open(main, "Bob Jones")
        assertTrue(shown(main) is PointsDetailFragment)
        val shownTexts = texts(shown(main)!!.view!!)
        // "Registration - 50 Pts" comes from the single 50-point Registration reward that rec()
        // gives every record.
        assertTrue(shownTexts.toString(), shownTexts.containsAll(listOf("Bob Jones", "Approved", "Oak Hill", "Registration - 50 Pts")))

        // Role 1 sees every record of the company.
        reset(seed)
        // The new sign-in starts with the filter on again, so the owner sees Alice and Cara, who
        // are both unchecked, while Bob, who is checked, is hidden even though the owner sees
        // every manager's records.
        main = signIn("owner")
        navigate(main, R.id.navigation_points)
        assertEquals(setOf("Alice Smith", "Cara Lane"), names(main).toSet())
        pullRefused(main, "owner")
    }

    @Test
    fun detailApprovesDeniesAndDeletesAndTheListShowsIt() {
        // The points detail from Points with the "waiting for review" filter on, so rows sit at other positions than in the
        // full list (the records arrive as a map; keys "a".."d" come out in that order).
        reset(data(rec("a", "Bob Jones", checked = true, approved = true), rec("b", "Alice Smith"),
                rec("c", "Cara Lane"), rec("d", "Dan Ford")))
        val main = signIn("manager")
        navigate(main, R.id.navigation_points)
        // With the filter on, Bob is hidden, so Cara sits at position 1 here, not at position 2 as
        // in the full list.
        assertEquals(listOf("Alice Smith", "Cara Lane", "Dan Ford"), names(main))

        open(main, "Cara Lane")
        assertEquals(View.VISIBLE, detailButton(main, R.id.points_detail_approve_layout).visibility)
        detailButton(main, R.id.points_detail_approvebtn).performClick(); idle()
        assertTrue(shown(main) is PointsFragment)
        // Approving stores all three fields at once: checked, approved, and the approver's name.
        assertEquals(listOf(true, true, "Max Manager"), stored("c")!!.let { listOf(it["hasBeenChecked"], it["approved"], it["approvedBy"]) })
        // Cara stays in the filtered list after being approved, and her row now reads Approved.
        assertTrue(row(main, "Cara Lane").contains("Approved"))
        open(main, "Cara Lane")
        assertTrue(texts(shown(main)!!.view!!).contains("Max Manager"))
        // The delete button is disabled on an approved record.
        assertFalse("approved points cannot be deleted", detailButton(main, R.id.points_detail_deletebtn).isEnabled)
        main.onBackPressed(); idle()

        // The backend's refusal shows its message and leaves the record as it was.
        open(main, "Dan Ford")
        // Writing "other" into managerUID on the backend makes the backend refuse the deny that
        // follows.
        LocalServer.put("other", "clients", "1", "d", "managerUID")
        detailButton(main, R.id.points_detail_denybtn).performClick(); idle()
        assertTrue(dialogTexts().contains("Only the record's manager can deny these points."))
        // After the refusal the detail stays open, so the second deny can be pressed on the same
        // screen.
        assertTrue(shown(main) is PointsDetailFragment)
        AppTestSupport.latestDialog()!!.dismiss()
        // Puts back the signed-in manager's uid so that the next deny is accepted.
        LocalServer.put("manager", "clients", "1", "d", "managerUID")
        detailButton(main, R.id.points_detail_denybtn).performClick(); idle()
        // A deny stores checked true and approved false, and records who denied the points in
        // approvedBy.
        assertEquals(listOf(true, false, "Max Manager"), stored("d")!!.let { listOf(it["hasBeenChecked"], it["approved"], it["approvedBy"]) })
        assertTrue(row(main, "Dan Ford").contains("Denied"))

        open(main, "Alice Smith")
        detailButton(main, R.id.points_detail_deletebtn).performClick(); idle()
        // Alice is unchecked, so delete is enabled, and the record is removed from the backend.
        assertNull(stored("b"))
        assertTrue(shown(main) is PointsFragment)
        // Cara and Dan are now both checked but still listed under the filter; only the deleted
        // Alice is gone.
        assertEquals(listOf("Cara Lane", "Dan Ford"), names(main))
        showAllPoints(main)
        assertEquals(listOf("Bob Jones", "Cara Lane", "Dan Ford"), names(main))
    }

    /**
     * Opens the totals dialog from the My points menu item and checks the quarterly and
     * year-to-date figures.
     */
    private fun assertTotals(main: MainActivity, quarter: Int, year: Int) {
        clickMenu(main, R.id.action_my_points)
        // Joins every dialog text into one string, so a failed check prints everything the dialog
        // said.
        val message = dialogTexts().joinToString("|")
        assertTrue(message, message.contains("My Points") && message.contains("Quarterly total: $quarter") && message.contains("YTD Total: $year"))
        // Dismisses the dialog, so a later latestDialog() does not find this one.
        AppTestSupport.latestDialog()!!.dismiss()
    }

    @Test
    fun submittedListsTheSalesPersonsRecordsWithTotalsAndDeletes() {
        // Submitted: only the caller's submissions; approved points of today count in both totals.
        reset(data(rec("a", "Alice Smith", checked = true, approved = true), rec("b", "Bob Jones"),
                rec("c", "Cara Lane", checked = true, approved = true, sales = "other")))
        val main = signIn("sales")
        navigate(main, R.id.navigation_submitted)
        assertTrue(shown(main) is SubmittedFragment)
        // Cara is excluded because her salesRepUID is "other".
        assertEquals(listOf("Alice Smith", "Bob Jones"), names(main))
        // Only Alice's approved 50 points, dated today, count, so the quarter and the year are
        // both 50; Bob's 50 points are still waiting and do not count.
        assertTotals(main, 50, 50)

        open(main, "Alice Smith")
        // The sales role gets no approve controls in the detail.
        assertEquals(View.GONE, detailButton(main, R.id.points_detail_approve_layout).visibility)
        assertFalse("approved points cannot be deleted", detailButton(main, R.id.points_detail_deletebtn).isEnabled)
        main.onBackPressed(); idle()

        searchNoMatch(main)
        search(main, "jon", 1)
        assertEquals(listOf("Bob Jones"), names(main))
        open(main, "Bob Jones")
        assertEquals(View.GONE, detailButton(main, R.id.points_detail_deny_layout).visibility)
        // Bob is unchecked, so the delete goes through.
        detailButton(main, R.id.points_detail_deletebtn).performClick(); idle()
        assertNull(stored("b"))
        assertTrue(shown(main) is SubmittedFragment)
        // The search still holds "jon", which no record matches now; clearing it lists the rest.
        assertEquals(emptyList<String>(), names(main))
        // An empty search lists every remaining record again.
        search(main, "", 1)
        assertEquals(listOf("Alice Smith"), names(main))

        // Checks a refresh of the Submitted list that the backend refuses for the sales uid.
        pullRefused(main, "sales")
    }

    /** Each list left for another screen before its reply comes back: the other screen stays. An empty list is
     *  fetched on each visit, so the company has no realtor for the manager's Realtors. */
    @Test
    fun aListLeftBeforeItsReplyLeavesTheNextScreenShown() {
        // Each pair is a uid that can open the list, together with the menu item of that list.
        for ((uid, item) in listOf("manager" to R.id.navigation_points, "manager" to R.id.navigation_realtors,
                "sales" to R.id.navigation_submitted, "realtor" to R.id.navigation_my_points)) {
            reset()
            // Gives the user "realtor" role 3, so the manager's Realtors list comes back with no
            // realtor.
            if (item == R.id.navigation_realtors) LocalServer.put(3, "users", "1", "realtor", "role")
            val main = signIn(uid)
            navigate(main, R.id.navigation_information)
            // The list is selected and then left for Information before its reply comes back; the
            // check that follows makes sure the late reply does not replace Information.
            beforeTheReplies(main, { select(main, item) }, { select(main, R.id.navigation_information) })
            assertTrue(uid, shown(main) is InformationFragment)
        }
    }

    @Test
    fun myPointsListsTheRealtorsOwnRecordsWithTotals() {
        // My points: the realtor's start screen holds only its own records.
        reset(data(rec("a", "Alice Smith", checked = true, approved = true), rec("b", "Bob Jones"),
                rec("c", "Cara Lane", checked = true, approved = true, realtor = "other")))
        val main = signIn("realtor")
        // For a realtor, My points is the start screen, so no navigation is needed after sign-in.
        assertTrue(shown(main) is MyPointsFragment)
        // Cara is excluded because her realtorUID is "other".
        assertEquals(listOf("Alice Smith", "Bob Jones"), names(main))
        assertTrue(row(main, "Bob Jones").containsAll(listOf("Oak Hill", "Total: 50", "Waiting for approval")))
        // Only Alice's 50 approved points, dated today, count, so the quarter and the year are
        // both 50.
        assertTotals(main, 50, 50)

        searchNoMatch(main)
        search(main, "smi", 1)
        assertEquals(listOf("Alice Smith"), names(main))
        open(main, "Alice Smith")
        // The detail shows "Sid Seller", the salesRep name that rec() gives every record.
        assertTrue(texts(shown(main)!!.view!!).containsAll(listOf("Alice Smith", "Approved", "Sid Seller")))
        // A realtor gets none of the approve, deny or delete controls.
        for (id in listOf(R.id.points_detail_approve_layout, R.id.points_detail_deny_layout, R.id.points_detail_delete_layout))
            assertEquals(View.GONE, detailButton(main, id).visibility)
    }

    /** A record dated today of one 50-point Registration, by default Sid's for Ruth, managed by Max. */
    private fun rec(key: String, client: String, checked: Boolean = false, approved: Boolean = false,
                    manager: String = "manager", sales: String = "sales", realtor: String = "realtor") =
            key to """{"nodeName": "$key", "clientName": "$client", "date": "$today", "hasBeenChecked": $checked,
            "approved": $approved, "approvedBy": "", "managerUID": "$manager", "salesRep": "Sid Seller",
            "salesRepUID": "$sales", "realtorUID": "$realtor", "realtorName": "Ruth Agent", "realtorEmail": "$realtor@test.example",
            "communityVisited": "Oak Hill", "region": "North", "totalPoints": 50,
            "points": [{"name": "Registration", "nodeName": "w1", "points": 50, "rewardID": 1, "shortName": "REG", "mustHaveClient": true}]}"""

    /** baseData() with these records under clients/1. */
    private fun data(vararg recs: Pair<String, String>): String =
            JSONObject(AppTestSupport.baseData()).put("clients", JSONObject().put("1", JSONObject().apply {
                // Each record string is parsed under its key inside company "1"; this replaces any
                // clients tree in the base data, and a repeated key overwrites the earlier record.
                recs.forEach { (k, v) -> put(k, JSONObject(v)) } })).toString()
}
