/*
 * Robolectric tests of the Realtors list, a realtor's points, the add-rewards form and the on-hold
 * points form. Tests seed LocalServer with single put calls: realtor() adds users and record()
 * adds point records under company 1. view, rows and text read the shown fragment, while click and
 * tick act on it; after each action, idle() lets the UI settle before the checks. Pickers are
 * answered through pick(i), whose returned options a test checks before the chosen option appears
 * on the button. Saves are confirmed by reading the stored maps back from LocalServer.
 */
package brirerio.obdafen.com.realtorrewardsv2

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.clickMenu
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.clickRow
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.dialogTexts
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.idle
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.latestDialog
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.list
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.pick
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.pressOk
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.pull
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.pullRefused
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.reset
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.search
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.searchNoMatch
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.shown
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.signIn
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.texts
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.today
import brirerio.obdafen.com.realtorrewardsv2.Realtors.AddRewardsFragment
import brirerio.obdafen.com.realtorrewardsv2.Realtors.CreateOnHoldPointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Realtors.RealtorsPointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Realtors.RealtorsFragment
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
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class RealtorsTest {

    @Before
    fun setUp() = reset()

    private fun realtor(uid: String, name: String, office: String) = LocalServer.put(hashMapOf<String, Any>("uid" to uid,
            "fullName" to name, "email" to "$uid@test.example", "role" to 4, "region" to "South", "officeName" to office), "users", "1", uid)

    /** A point record of a realtor; approved null means not yet checked. */
    private fun record(key: String, realtorUID: String, client: String, date: String, approved: Boolean?, total: Int) =
            LocalServer.put(hashMapOf<String, Any>("realtorUID" to realtorUID, "clientName" to client, "date" to date,
                    "communityVisited" to "Oak Hill", "region" to "North", "hasBeenChecked" to (approved != null),
                    "approved" to (approved == true), "totalPoints" to total, "points" to arrayListOf<Any>()), "clients", "1", key)

    /**
     * The !! calls fail the test at once if no fragment or view is shown.
     */
    private fun view(main: MainActivity) = shown(main)!!.view!!
    /**
     * Each row becomes the list of its texts, built through the adapter; element 0 is the name on
     * the Realtors list, and the status is at index 3 on a realtor's points.
     */
    private fun rows(main: MainActivity) = list(main).let { l -> (0 until l.adapter.count).map { texts(l.adapter.getView(it, null, l)) } }

    private fun click(main: MainActivity, id: Int) {
        view(main).findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Only rows that are laid out are searched, so a reward scrolled off screen is not found, and
     * first() throws if no row starts with the reward name.
     */
    private fun tick(main: MainActivity, recycler: Int, reward: String) {
        val rv = view(main).findViewById<RecyclerView>(recycler)
        // startsWith matches the reward name at the start of the row text, since the row shows
        // more than the name.
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it).any { t -> t.startsWith(reward) } }
        row.findViewById<CheckBox>(R.id.checkBox).performClick()
    }

    private fun text(main: MainActivity, id: Int) = view(main).findViewById<TextView>(id).text.toString()

    /**
     * Looks up the row whose first text is the realtor's name; indexOfFirst gives -1 when no row
     * has that name.
     */
    private fun openRealtor(main: MainActivity, name: String) = clickRow(main, rows(main).indexOfFirst { it[0] == name })

    @Test
    fun realtorsListRefreshSearchAndOpen() {
        realtor("ab", "Ann Baker", "Lakeside Realty")
        realtor("jc", "Joanne Cole", "Hill Homes")
        val main = signIn("sales")
        // The first row shows the name, the email and the office name.
        assertEquals(listOf(listOf("Ann Baker", "ab@test.example", "Lakeside Realty")), rows(main).take(1))
        // Ruth Agent, who comes with the base data, is listed with the two realtors added here.
        assertEquals(listOf("Ann Baker", "Joanne Cole", "Ruth Agent"), rows(main).map { it[0] })

        // Pulling the list down fetches it again.
        realtor("zed", "Zed Young", "Bay Realty")
        // Zed was added after sign-in, so he appears only after the pull fetches the list again.
        pull(view(main).findViewById(R.id.swipeRefreshLayout))
        assertEquals(listOf("Ann Baker", "Joanne Cole", "Ruth Agent", "Zed Young"), rows(main).map { it[0] })

        // The name search ignores case and matches inside the name; a row opens the realtor it shows.
        searchNoMatch(main)
        // "ann" also matches inside "Joanne", so two rows remain.
        search(main, "ann", 2)
        assertEquals(listOf("Ann Baker", "Joanne Cole"), rows(main).map { it[0] })
        search(main, "JOAN", 1)
        clickRow(main, 0)
        assertTrue(shown(main) is RealtorsPointsFragment)
        // Opening a row sets main.realtor to the realtor clicked.
        assertEquals("jc", main.realtor.uid)
        assertEquals("Joanne Cole's Points", main.supportActionBar!!.title)

        // A refresh the backend refuses, on the realtor's points and on the list.
        pullRefused(main, "sales")
        main.onBackPressed(); idle()
        assertTrue(shown(main) is RealtorsFragment)
        pullRefused(main, "sales")
    }

    @Test
    fun realtorsPointsStatusSearchTotalsAndDetail() {
        val january = "01/15/${LocalDate.now().year}"
        record("p1", "realtor", "Carl Diaz", today, true, 50)
        record("p2", "realtor", "Dana Fox", today, false, 10)
        record("p3", "realtor", "Carla Gray", today, null, 20)
        record("p4", "realtor", "Old Client", january, true, 30)
        // This record belongs to the realtor "ab", so Ruth's list leaves it out.
        record("p5", "ab", "Other Agent's Client", today, true, 70)
        val main = signIn("owner")
        openRealtor(main, "Ruth Agent")
        assertEquals("Ruth Agent's Points", main.supportActionBar!!.title)
        // Status comes from the two flags: approved gives Approved, checked but not approved gives
        // Denied, and an unchecked record gives Waiting for approval.
        assertEquals(setOf(listOf(today, "Oak Hill", "Total: 50", "Approved"), listOf(today, "Oak Hill", "Total: 10", "Denied"),
                listOf(today, "Oak Hill", "Total: 20", "Waiting for approval"), listOf(january, "Oak Hill", "Total: 30", "Approved")),
                rows(main).toSet())

        // Totals: approved points this quarter, and this year while the company shows YTD.
        val quarter = 50 + if (LocalDate.now().monthValue <= 3) 30 else 0
        clickMenu(main, R.id.action_my_points)
        assertTrue(dialogTexts().containsAll(listOf("Ruth Agent's Points", "\r\nQuarterly total: $quarter\r\nYTD Total: 80")))
        pressOk()

        // The search is by customer name; a found row opens its detail, and approving it there
        // changes that record in this list.
        searchNoMatch(main)
        // "carl" matches both Carl Diaz and Carla Gray.
        search(main, "carl", 2)
        assertEquals(listOf("Total: 50", "Total: 20"), rows(main).map { it[2] })
        // Row 1 is Carla Gray, the record waiting for approval.
        clickRow(main, 1)
        assertTrue(shown(main) is PointsDetailFragment)
        click(main, R.id.points_detail_approvebtn)
        assertTrue(shown(main) is RealtorsPointsFragment)
        // Clearing the search lists all four again, and Carla's row, third in the list, now reads
        // Approved.
        search(main, "", 4)
        assertEquals(listOf("Approved", "Denied", "Approved", "Approved"), rows(main).map { it[3] })

        // Without shouldShowYTD the dialog gives the quarter only.
        reset()
        // Sets the company's shouldShowYTD flag to false before the next sign-in.
        LocalServer.put(false, "company", "1", "shouldShowYTD")
        record("p1", "realtor", "Carl Diaz", today, true, 50)
        val again = signIn("manager")
        openRealtor(again, "Ruth Agent")
        clickMenu(again, R.id.action_my_points)
        assertTrue(dialogTexts().contains("\r\nQuarterly total: 50"))
    }

    @Test
    fun addPointsWithPickersDateAndCustomerNameRule() {
        record("p1", "realtor", "Carl Diaz", today, true, 50)
        val main = signIn("sales")
        openRealtor(main, "Ruth Agent")
        clickMenu(main, R.id.action_realtor_add_rewards)
        assertTrue(shown(main) is AddRewardsFragment)
        assertEquals("Ruth Agent", text(main, R.id.rewards_realtor_name_label))
        // The form opens with the region set to North and the date set to today.
        assertEquals("North", text(main, R.id.rewards_region_visitedbtn))
        assertEquals(today, text(main, R.id.rewards_date_of_servicebtn))

        // Communities follow the region: the realtor's own first, then the region picked.
        click(main, R.id.rewards_community_visitedbtn)
        assertEquals(listOf("Oak Hill"), pick(0))
        click(main, R.id.rewards_region_visitedbtn)
        // pick(1) checks the region options and takes South, the second one.
        assertEquals(listOf("North", "South"), pick(1))
        // Changing the region clears the community picked before it.
        assertEquals("a community of the other region is dropped", "", text(main, R.id.rewards_community_visitedbtn))
        click(main, R.id.rewards_community_visitedbtn)
        assertEquals(listOf("Bay View"), pick(0))
        assertEquals("South", text(main, R.id.rewards_region_visitedbtn))
        assertEquals("Bay View", text(main, R.id.rewards_community_visitedbtn))

        // The date picker hands its date back to this screen.
        val day = LocalDate.now().minusDays(3)
        click(main, R.id.rewards_date_of_servicebtn)
        // DatePicker months start at 0, so one is taken from monthValue.
        latestDialog()!!.findViewById<DatePicker>(R.id.dialog_date_date_picker).updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        pressOk()
        val dayText = day.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
        assertEquals(dayText, text(main, R.id.rewards_date_of_servicebtn))

        // A checked reward that must have a client stops the save until a customer name is typed.
        tick(main, R.id.pointsRecyclerView, "Registration")
        // Registration must have a client, so the save that follows is stopped; Open House is
        // ticked alongside it.
        tick(main, R.id.pointsRecyclerView, "Open House")
        click(main, R.id.rewards_savebtn)
        assertTrue(dialogTexts().contains("When selecting Registration points, a customer name is required."))
        pressOk()
        // Nothing besides p1 was stored, which confirms the refused save wrote no record.
        assertNull(LocalServer.get("clients", "1").let { (it as Map<*, *>).keys.singleOrNull { k -> k != "p1" } })
        view(main).findViewById<EditText>(R.id.rewards_customer_name_label).setText("Eve Hart")
        click(main, R.id.rewards_savebtn)
        assertTrue(dialogTexts().contains("Points successfully saved."))
        pressOk()

        // Back on the realtor's list, the new record is there, and stored with the caller as sales rep.
        assertTrue(shown(main) is RealtorsPointsFragment)
        // The total of 60 sums the two ticked rewards, Registration's 50 among them, and the new
        // record waits for approval.
        assertTrue(rows(main).contains(listOf(dayText, "Bay View", "Total: 60", "Waiting for approval")))
        val saved = (LocalServer.get("clients", "1") as Map<*, *>).filterKeys { it != "p1" }.values.single() as Map<*, *>
        // The record is stored with the caller "sales" as the sales rep and is not yet checked.
        assertEquals(listOf("Eve Hart", "realtor", "sales", "manager", 60, false),
                listOf("clientName", "realtorUID", "salesRepUID", "managerUID", "totalPoints", "hasBeenChecked").map { saved[it] })

        // A reward that needs no client saves without a customer name.
        clickMenu(main, R.id.action_realtor_add_rewards)
        click(main, R.id.rewards_community_visitedbtn)
        pick(0)
        tick(main, R.id.pointsRecyclerView, "Open House")
        click(main, R.id.rewards_savebtn)
        assertTrue(dialogTexts().contains("Points successfully saved."))
    }

    /** Points added for a realtor with no records are listed once, after the new row is opened and closed too. */
    @Test
    fun pointsAddedForARealtorWithNoRecordsAreListedOnce() {
        val main = signIn("sales")
        openRealtor(main, "Ruth Agent")
        clickMenu(main, R.id.action_realtor_add_rewards)
        click(main, R.id.rewards_community_visitedbtn)
        pick(0)
        tick(main, R.id.pointsRecyclerView, "Open House")
        click(main, R.id.rewards_savebtn)
        pressOk()
        // A realtor with no earlier records now lists exactly the one new row.
        assertEquals(1, rows(main).size)
        clickRow(main, 0)
        main.onBackPressed()
        idle()
        // Opening the new row and going back still leaves a single row.
        assertEquals(1, rows(main).size)
    }

    /** Twelve rewards pass the screen's height; scrolled to its end, each form lets the last one be ticked. */
    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    fun everyRewardReachableByScrolling() {
        // Adds rewards 3 to 12, which with the two base rewards makes twelve.
        for (i in 3..12) LocalServer.put(hashMapOf<String, Any>("name" to "Reward $i", "nodeName" to "w$i", "points" to i,
                "rewardID" to i, "shortName" to "R$i", "mustHaveClient" to false), "rewards", "1", "w$i")
        val main = signIn("manager")
        fun tickLast(recycler: Int) {
            // Scrolls far past the end so the last rows get laid out.
            view(main).scrollBy(0, 100000)
            idle()
            val rv = view(main).findViewById<RecyclerView>(recycler)
            // Adapter position 11 is the twelfth reward; !! fails the test if that row was never
            // bound.
            rv.findViewHolderForAdapterPosition(11)!!.itemView.findViewById<CheckBox>(R.id.checkBox).performClick()
        }
        openRealtor(main, "Ruth Agent")
        clickMenu(main, R.id.action_realtor_add_rewards)
        tickLast(R.id.pointsRecyclerView)
        // Two backs leave the add form and the realtor's points before the on-hold form is opened
        // from the menu.
        repeat(2) { main.onBackPressed(); idle() }
        clickMenu(main, R.id.action_create_on_hold_points)
        tickLast(R.id.onHoldPointsRecyclerView)
    }

    @Test
    fun onHoldPointsAlertsAndHeldRecord() {
        val main = signIn("manager")
        clickMenu(main, R.id.action_create_on_hold_points)
        assertTrue(shown(main) is CreateOnHoldPointsFragment)
        val missingPlace = "Make sure a region and community are selected before submitting points."

        click(main, R.id.rewards_savebtn)
        // The email is checked first, before the region and the community.
        assertTrue(dialogTexts().contains("Make sure a realtor's email is filled in before submitting points."))
        pressOk()
        view(main).findViewById<EditText>(R.id.rewards_realtor_email_label).setText("new.agent@test.example")
        click(main, R.id.rewards_savebtn)
        assertTrue(dialogTexts().contains(missingPlace))
        pressOk()
        click(main, R.id.rewards_region_visitedbtn)
        assertEquals(listOf("North", "South"), pick(1))
        click(main, R.id.rewards_savebtn)
        // A region alone is not enough; the community is still missing.
        assertTrue(dialogTexts().contains(missingPlace))
        pressOk()
        click(main, R.id.rewards_community_visitedbtn)
        assertEquals(listOf("Bay View"), pick(0))
        // Another region drops the community picked; picking the region again needs its community again.
        click(main, R.id.rewards_region_visitedbtn)
        // Choosing North drops Bay View, which was picked under South.
        pick(0)
        assertEquals("", text(main, R.id.rewards_community_visitedbtn))
        click(main, R.id.rewards_region_visitedbtn)
        pick(1)
        click(main, R.id.rewards_community_visitedbtn)
        pick(0)
        val day = LocalDate.now().minusDays(1)
        click(main, R.id.rewards_date_of_servicebtn)
        latestDialog()!!.findViewById<DatePicker>(R.id.dialog_date_date_picker).updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        pressOk()
        tick(main, R.id.onHoldPointsRecyclerView, "Registration")
        click(main, R.id.rewards_savebtn)
        assertTrue(dialogTexts().contains("When selecting Registration points, a customer name is required."))
        pressOk()
        // The refused save wrote nothing under onHoldPoints.
        assertNull(LocalServer.get("onHoldPoints"))

        view(main).findViewById<EditText>(R.id.rewards_customer_name_label).setText("Eve Hart")
        click(main, R.id.rewards_savebtn)
        assertTrue(dialogTexts().contains("Points successfully saved."))
        val held = (LocalServer.get("onHoldPoints", "1") as Map<*, *>).values.single() as Map<*, *>
        // The held record keeps the typed email, the place, the date picked, Registration's 50
        // points, and the manager as the sales rep.
        assertEquals(listOf("new.agent@test.example", "Eve Hart", "South", "Bay View", day.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")), 50, "manager"),
                listOf("realtorEmail", "clientName", "region", "communityVisited", "date", "totalPoints", "salesRepUID").map { held[it] })
        pressOk()
        // After a save the email field is emptied for the next entry.
        assertEquals("", text(main, R.id.rewards_realtor_email_label))
    }
}
