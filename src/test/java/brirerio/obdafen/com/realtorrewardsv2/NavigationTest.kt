/*
 * Robolectric tests that use the app the way a user does, through AppTestSupport: each one resets
 * LocalServer and the shared ManagerHelper state, signs in a seeded user and checks what
 * MainActivity shows. One test walks every role's bottom bar and checks the item order, the start
 * screen, and that each item swaps the screen without growing the back stack. The other checks the
 * company colour, the up arrow on a pushed screen, and that signing out from Settings lands back
 * on LogInActivity's sign-in screen.
 */
package brirerio.obdafen.com.realtorrewardsv2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.ActionBar
import android.view.View
import android.widget.Button
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.clickMenu
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.clickRow
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.idle
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.navigate
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.reset
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.shown
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.signIn
import brirerio.obdafen.com.realtorrewardsv2.Information.InformationFragment
import brirerio.obdafen.com.realtorrewardsv2.Login_Fragments.SignInFragment
import brirerio.obdafen.com.realtorrewardsv2.My_Points.MyPointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Points.PointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Realtors.RealtorsFragment
import brirerio.obdafen.com.realtorrewardsv2.Realtors.RealtorsPointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Registration.RegistrationFormFragment
import brirerio.obdafen.com.realtorrewardsv2.Settings.SettingsMainFragment
import brirerio.obdafen.com.realtorrewardsv2.Submitted.SubmittedFragment
import com.obdafen.brirerio.R
import kotlinx.android.synthetic.main.activity_main.*
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * reset also clears ManagerHelper's static user and company, which would otherwise carry over
     * from one test into the next.
     */
    @Before
    fun setUp() = reset()

    @Test
    fun eachRoleGetsItsBottomBarWhoseItemsOpenTheirScreens() {
        // Owner and manager share one bar, sales has Submitted in place of Points, and realtor has
        // My Points and no Realtors, each list in the order the menu must show.
        val managers = listOf(R.id.navigation_realtors to RealtorsFragment::class, R.id.navigation_points to PointsFragment::class,
                R.id.navigation_registration to RegistrationFormFragment::class,
                R.id.navigation_information to InformationFragment::class, R.id.navigation_settings to SettingsMainFragment::class)
        val roles = mapOf("owner" to managers, "manager" to managers,
                "sales" to listOf(R.id.navigation_realtors to RealtorsFragment::class, R.id.navigation_submitted to SubmittedFragment::class,
                        R.id.navigation_registration to RegistrationFormFragment::class,
                        R.id.navigation_information to InformationFragment::class, R.id.navigation_settings to SettingsMainFragment::class),
                "realtor" to listOf(R.id.navigation_my_points to MyPointsFragment::class,
                        R.id.navigation_registration to RegistrationFormFragment::class,
                        R.id.navigation_information to InformationFragment::class, R.id.navigation_settings to SettingsMainFragment::class))
        for ((uid, items) in roles) {
            reset()
            // reset() clears the server for each role, so this record, which baseData lacks, is
            // put back on every pass before signing in.
            LocalServer.put(hashMapOf("clientName" to hashMapOf("display" to true)), "clientRegistrationRules", "1")
            val main = signIn(uid)
            val menu = main.navigation.menu
            // Compares the item ids in menu order, so a missing, extra or reordered item fails
            // with the uid as the message.
            assertEquals(uid, items.map { it.first }, (0 until menu.size()).map { menu.getItem(it).itemId })
            // The first item is the start screen.
            assertTrue(uid, items[0].second.isInstance(shown(main)))
            // In reverse order the first press always leaves the start screen, and the first item
            // is pressed last, coming from another screen, so every item is checked as a real
            // change.
            for ((id, screen) in items.reversed()) {
                navigate(main, id)
                assertTrue("$uid ${screen.simpleName}", screen.isInstance(shown(main)))
                assertEquals(id, main.navigation.selectedItemId)
                // Switching tabs must replace the screen, not stack it; a count above zero would
                // let back return to the previous tab.
                assertEquals(0, main.supportFragmentManager.backStackEntryCount)
            }
        }
    }

    /** The colour a view's background draws in its middle. */
    private fun pixel(view: View): Int {
        // The view must already be laid out, since createBitmap throws on a zero width. Only the
        // background is drawn, so the title text cannot cover the pixel sampled.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.background.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 2, view.height / 2)
    }

    @Test
    fun companyColourUpArrowAndSignOutBackToSignIn() {
        // The steps of signIn() written out, because the LogInActivity is needed again after
        // signing out.
        val login = AppTestSupport.launchLogIn()
        AppTestSupport.typeSignIn(login, "manager@test.example")
        val main = AppTestSupport.startedMain(login)

        // #336699 is companyColor in baseData; the bottom bar, the action bar and the status bar
        // must all take it.
        val colour = Color.parseColor("#336699")
        assertEquals(colour, (main.navigation.background as ColorDrawable).color)
        assertEquals(colour, pixel(main.findViewById(R.id.action_bar_container)))
        assertEquals(colour, main.window.statusBarColor)

        // Opening a realtor adds to the back stack and shows the up arrow; up goes back to the list.
        clickRow(main, 0)
        assertTrue(shown(main) is RealtorsPointsFragment)
        // displayOptions is a bit mask, so only the up-arrow bit is tested.
        assertTrue(main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // android.R.id.home is the menu id the up arrow sends.
        clickMenu(main, android.R.id.home)
        assertTrue(shown(main) is RealtorsFragment)
        assertEquals(0, main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)

        // Settings' sign-out ends the main screen, forgets the user and leaves the sign-in screen.
        navigate(main, R.id.navigation_settings)
        shown(main)!!.view!!.findViewById<Button>(R.id.setting_sign_outbtn).performClick()
        idle()
        assertTrue(main.isFinishing)
        assertEquals(0, ManagerHelper.endUser.role)
        assertEquals("", ManagerHelper.companyInfo.name)
        assertFalse(login.isFinishing)
        // The sign-in screen is there because loadMainApp emptied LogInActivity's back stack
        // before starting MainActivity.
        assertTrue(shown(login) is SignInFragment)
    }
}
