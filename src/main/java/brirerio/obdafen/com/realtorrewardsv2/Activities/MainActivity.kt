/*
 * MainActivity hosts one fragment container under a bottom navigation bar, and it also holds the
 * shared state that the app's screens pass between each other. The user's role in
 * ManagerHelper.endUser picks which menu onCreate inflates and which screens the listener maps
 * each tab to. The shared state includes the selected client, notification, realtor and form, the
 * list of records for each screen, and an index and page number that say where the selected record
 * came from. Each load method first stores the selection in these public fields and then replaces
 * the container, adding the step to the back stack. Later, replaceClientRecordInArray,
 * deleteClientRecordInArray and deleteNotification rely on those stored indexes. Dates follow a
 * separate path: showDatePicker opens DatePickerfragment, and onFinishDialog sends the chosen date
 * to whichever tagged form fragment is on screen.
 */
package brirerio.obdafen.com.realtorrewardsv2.Activities

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import com.obdafen.brirerio.R
import kotlinx.android.synthetic.main.activity_main.*
import java.util.Date
import brirerio.obdafen.com.realtorrewardsv2.DatePickerfragment
import brirerio.obdafen.com.realtorrewardsv2.Information.InformationFragment
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.My_Points.MyPointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Points.PointsFragment
import brirerio.obdafen.com.realtorrewardsv2.PointsDetailFragment
import brirerio.obdafen.com.realtorrewardsv2.Realtors.AddRewardsFragment
import brirerio.obdafen.com.realtorrewardsv2.Realtors.CreateOnHoldPointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Realtors.RealtorsFragment
import brirerio.obdafen.com.realtorrewardsv2.Realtors.RealtorsPointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Registration.RegistrationFormFragment
import brirerio.obdafen.com.realtorrewardsv2.Registration.RegistrationSubmitFragment
import brirerio.obdafen.com.realtorrewardsv2.Settings.EditProfileFragment
import brirerio.obdafen.com.realtorrewardsv2.Settings.LegalDisclaimerFragment
import brirerio.obdafen.com.realtorrewardsv2.Settings.NotificationDetailFragment
import brirerio.obdafen.com.realtorrewardsv2.Settings.NotificationsFragment
import brirerio.obdafen.com.realtorrewardsv2.Settings.SettingsMainFragment
import brirerio.obdafen.com.realtorrewardsv2.Submitted.SubmittedFragment
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject
import brirerio.obdafen.com.realtorrewardsv2.objects.CommunityObject
import brirerio.obdafen.com.realtorrewardsv2.objects.CompanyObject
import brirerio.obdafen.com.realtorrewardsv2.objects.HTMLObject
import brirerio.obdafen.com.realtorrewardsv2.objects.NotificationObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RealtorObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RewardsObject
import brirerio.obdafen.com.realtorrewardsv2.objects.UserObject

/**
 * Implements DatePickerfragment.DateDialogListener so that onFinishDialog at the bottom of the
 * class receives the date the user picks.
 */
class MainActivity : AppCompatActivity(), DatePickerfragment.DateDialogListener {

    /**
     * Each selection field starts as an empty object rather than null, so it can be read safely
     * even before a load method has set it.
     */
    var realtor: RealtorObject = RealtorObject()
    /**
     * Set by loadNotificationDetail together with notificationIndex.
     */
    var notification: NotificationObject = NotificationObject()
    /**
     * Set by loadRegistrationSubmit before the submit screen is committed.
     */
    var html:HTMLObject = HTMLObject()
    /**
     * Set by loadPointsDetail; deleteClientRecordInArray also uses this object to remove the
     * record from filteredPointsArray by value.
     */
    var client: ClientObject = ClientObject()
    /**
     * Position of client within the list chosen by pageIndex; replace and delete use it directly
     * with removeAt, so it must still be in range when they run.
     */
    var clientIndex: Int = 0
    /**
     * Chooses the list: 1 is realtorPointsArray, 2 is pointsArray, 3 is submittedArray and 4 is
     * myPointsArray; any other value makes replace and delete do nothing.
     */
    var pageIndex: Int = 0
    /**
     * Position in notificationsArray, stored by loadNotificationDetail and used by
     * deleteNotification.
     */
    var notificationIndex: Int = 0
    /**
     * Both flags are copied from the arguments of loadPointsDetail and are overwritten on every
     * call.
     */
    var shouldShowDelete: Boolean = false
    var shouldShowApproveAndDeny: Boolean = false
    var realtorPointsCurrentTotal: Int = 0
    var realtorPointsRunningTotal: Int = 0
    var submittedCurrentTotal: Int = 0
    var submittedRunningTotal: Int = 0
    var myPointCurrentTotal: Int = 0
    var myPointRunningTotal: Int = 0

    var realtorsArray: ArrayList<RealtorObject> = ArrayList() //Realtor Array
    /**
     * Each client list from here to myPointsArray is reached through pageIndex, so records for
     * different screens never share one list.
     */
    var realtorPointsArray: ArrayList<ClientObject> = ArrayList()
    var pointsArray: ArrayList<ClientObject> = ArrayList()
    /**
     * Items here are removed by equality with client rather than by position, because their
     * positions need not match those in pointsArray.
     */
    var filteredPointsArray: ArrayList<ClientObject> = ArrayList()
    var useFilteredArray: Boolean = true
    var submittedArray: ArrayList<ClientObject> = ArrayList()
    var myPointsArray: ArrayList<ClientObject> = ArrayList()
    var notificationsArray: ArrayList<NotificationObject> = ArrayList()
    var communitiesArray: ArrayList<CommunityObject> = ArrayList()
    var rewardsArray: ArrayList<RewardsObject> = ArrayList()
    /**
     * Nullable, unlike the selection fields above, and starts as null.
     */
    var addedClientRecord: ClientObject? = null

    /**
     * Roles 1 and 2 share one set of tabs, role 3 gets a sales set, and every other role gets the
     * realtor set; this split must match the menus inflated in onCreate. A matched tab replaces
     * the container with a new fragment and returns true, so the item is shown as selected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        if (ManagerHelper.endUser.role == 1 ||
            ManagerHelper.endUser.role == 2) {
            // Tabs for roles 1 and 2: information, points, realtors, registration and settings.
            when (item.itemId) {
                R.id.navigation_information -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, InformationFragment(), "")
                        .commit()
                    // Switching tabs does not touch the back stack, so the back stack listener
                    // does not fire; the up arrow therefore has to be hidden here by hand.
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)

                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_points -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, PointsFragment(), "")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)

                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_realtors -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, RealtorsFragment(), "")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)

                    return@OnNavigationItemSelectedListener true
                }
                // This is the only tab given a tag, which lets onFinishDialog find the
                // registration form with findFragmentByTag.
                R.id.navigation_registration -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, RegistrationFormFragment(), "RegistrationFragment")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)


                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_settings -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, SettingsMainFragment(), "")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)

                    return@OnNavigationItemSelectedListener true
                }
            }
        } else if (ManagerHelper.endUser.role == 3) {
            // Tabs for role 3: a submitted tab appears in place of points.
            when (item.itemId) {
                R.id.navigation_information -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, InformationFragment(), "")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)

                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_realtors -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, RealtorsFragment(), "")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_submitted -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, SubmittedFragment(), "")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)

                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_registration -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, RegistrationFormFragment(), "RegistrationFragment")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)


                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_settings -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, SettingsMainFragment(), "")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)

                    return@OnNavigationItemSelectedListener true
                }
            }
        } else {
            // Tabs for all other roles: my points appears, and there is no realtors or points tab.
            when (item.itemId) {
                R.id.navigation_information -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, InformationFragment(), "")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_my_points -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, MyPointsFragment(), "")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_registration -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, RegistrationFormFragment(), "RegistrationFragment")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)


                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_settings -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, SettingsMainFragment(), "")
                        .commit()
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    return@OnNavigationItemSelectedListener true
                }
            }
        }

        // Reached for any item id that the current role's branch does not handle; returning false
        // leaves that item unselected.
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has to be inflated before the synthetic navigation view is used below.
        setContentView(R.layout.activity_main)

        //Take the appropriate user's role and to inflate the bottom navigation menu accordingly
        when (ManagerHelper.endUser.role) {
            // Roles 1 and 2 share R.menu.navigation, which matches the shared branch in the
            // listener.
            1 ->
                navigation.inflateMenu(R.menu.navigation)
            2 ->
                navigation.inflateMenu(R.menu.navigation)
            3 ->
                navigation.inflateMenu(R.menu.sales_navigation)
            else ->
                navigation.inflateMenu(R.menu.realtor_navigation)
        }

        // Set after the menu is inflated, so the listener receives the role-specific item ids.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        val fm = supportFragmentManager
        var fragment = fm.findFragmentById(R.id.fragment_container)
        // A fragment is only added when the container is empty, so when the activity is recreated
        // the restored fragment is kept and no second copy is stacked on top of it.
        if (fragment == null) {
            // Roles 1 to 3 start on the realtors list; every other role starts on its own points.
            fragment = if (ManagerHelper.endUser.role == 1 ||
                ManagerHelper.endUser.role == 2 ||
                ManagerHelper.endUser.role == 3) {
                RealtorsFragment()
            } else {
                MyPointsFragment()
            }

            fm.beginTransaction().add(R.id.fragment_container, fragment).commit()
        }

        //Show a back button on the top of the toolbar if there is something on the backstack
        supportFragmentManager.addOnBackStackChangedListener {
            val mainFm = supportFragmentManager
            // One or more entries means a load method has pushed a screen, so up navigation is
            // possible.
            if (mainFm.backStackEntryCount > 0) {
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            } else {
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
        }

        //Retrieve the company color and set the toolbar color accordingly
        val companyColor = ManagerHelper.companyInfo.companyColor
        // An empty or one-character value skips all theming. Color.parseColor throws
        // IllegalArgumentException on text it cannot parse, such as "#GG0000", so the value must
        // be a colour string like "#RRGGBB".
        if(companyColor.length > 1){
            // The double bang throws if the theme supplies no support action bar.
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor(companyColor)))
            // statusBarColor exists only from API 21. Its value takes effect only when
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and translucent status is cleared, which is
            // why the flags are set first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = Color.parseColor(companyColor)
            }
            navigation.setBackgroundColor(Color.parseColor(companyColor))
        }
    }

    //Toolbar options
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.action_bar_menu, menu)
        // Returning true makes the inflated toolbar menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            //Pressing the back button/arrow on the toolbar
            android.R.id.home -> {
                goBackOneFragment()
                return true
            }
        }

        // Any other item is passed to the default handling, which may return false.
        return super.onOptionsItemSelected(item)
    }

    //Go back through the fragment backstack
    fun goBackOneFragment() {
        // The pop runs synchronously, so the back stack listener updates the up arrow at once.
        // When the stack is empty it does nothing and the false result is ignored.
        supportFragmentManager.popBackStackImmediate()
    }

    //Allow the fragments to change the ActionBar title
    fun changeTitle(title:String) {
        // Safe call: with no action bar the title is silently not set.
        supportActionBar?.title = title
    }

    //When a user selects a realtor, start a new points fragment for the realtor to view his or her points
    fun loadRealtorPoints(selectedRealtor: RealtorObject) {
        // The field is assigned before the commit, and a commit runs later, so the new screen can
        // already find the chosen realtor when it is created.
        realtor = selectedRealtor

        //Create a new fragment to load
        val fragment = RealtorsPointsFragment()

        //Get a support FragmentManger
        val fm = supportFragmentManager

        //Start a new FragmentTransaction
        val transaction = fm.beginTransaction()

        transaction.replace(R.id.fragment_container, fragment)
        // A null back stack name is enough because screens are only popped one at a time through
        // goBackOneFragment.
        transaction.addToBackStack(null)

        //Commit the transaction
        transaction.commit()
    }

    /**
     * Opens the on-hold points form under a tag that onFinishDialog looks up by name.
     */
    fun loadOnHoldPoints() {
        //Create a new fragment to load
        val fragment = CreateOnHoldPointsFragment()

        //Get a support FragmentManger
        val fm = supportFragmentManager

        //Start a new FragmentTransaction
        val transaction = fm.beginTransaction()

        transaction.replace(R.id.fragment_container, fragment, "CreateOnHoldPointsFragment")
        transaction.addToBackStack(null)

        //Commit the transaction
        transaction.commit()
    }

    /**
     * Opens the add rewards form under the tag "AddRewardsFragment", which onFinishDialog also
     * looks up.
     */
    fun loadAddRewards() {
        //Create a new fragment to load
        val fragment = AddRewardsFragment()

        //Get a support FragmentManger
        val fm = supportFragmentManager

        //Start a new FragmentTransaction
        val transaction = fm.beginTransaction()

        transaction.replace(R.id.fragment_container, fragment, "AddRewardsFragment")
        transaction.addToBackStack(null)

        //Commit the transaction
        transaction.commit()
    }

    //Selecting a row and either viewing or editing that point
    fun loadPointsDetail(selectedClient:ClientObject,
                         passingShouldShowDelete:Boolean,
                         passingShouldShowApproveAndDeny:Boolean,
                         selectedIndex:Int,
                         selectedPageIndex: Int) {

        // These five fields together tell later replace or delete calls which record in which list
        // to change. For example, pageIndex 2 and selectedIndex 3 later refer to pointsArray[3].
        client = selectedClient
        clientIndex = selectedIndex
        pageIndex = selectedPageIndex
        shouldShowDelete = passingShouldShowDelete
        shouldShowApproveAndDeny = passingShouldShowApproveAndDeny

        //Create a new fragment to load
        val fragment = PointsDetailFragment()

        //Get a support FragmentManger
        val fm = supportFragmentManager

        //Start a new FragmentTransaction
        val transaction = fm.beginTransaction()

        transaction.replace(R.id.fragment_container, fragment)
        transaction.addToBackStack(null)

        //Commit the transaction
        transaction.commit()
    }

    //Show the registration submit screen for the selected form
    fun loadRegistrationSubmit(selectedHTML:HTMLObject) {
        // Stored before the submit screen is committed so the selected form is already in place
        // when that screen is created.
        html = selectedHTML

        //Create a new fragment to load
        val fragment = RegistrationSubmitFragment()

        //Get a support FragmentManger
        val fm = supportFragmentManager

        //Start a new FragmentTransaction
        val transaction = fm.beginTransaction()

        transaction.replace(R.id.fragment_container, fragment)
        transaction.addToBackStack(null)

        //Commit the transaction
        transaction.commit()
    }

    /**
     * The legal, edit profile and notifications screens are pushed onto the back stack without
     * storing any selection first.
     */
    fun loadLegalDisclaimer() {
        //Create a new fragment to load
        val fragment = LegalDisclaimerFragment()

        //Get a support FragmentManger
        val fm = supportFragmentManager

        //Start a new FragmentTransaction
        val transaction = fm.beginTransaction()

        transaction.replace(R.id.fragment_container, fragment)
        transaction.addToBackStack(null)

        //Commit the transaction
        transaction.commit()
    }

    fun loadEditProfile() {
        //Create a new fragment to load
        val fragment = EditProfileFragment()

        //Get a support FragmentManger
        val fm = supportFragmentManager

        //Start a new FragmentTransaction
        val transaction = fm.beginTransaction()

        transaction.replace(R.id.fragment_container, fragment)
        transaction.addToBackStack(null)

        //Commit the transaction
        transaction.commit()
    }

    fun loadNotifications() {
        //Create a new fragment to load
        val fragment = NotificationsFragment()

        //Get a support FragmentManger
        val fm = supportFragmentManager

        //Start a new FragmentTransaction
        val transaction = fm.beginTransaction()

        transaction.replace(R.id.fragment_container, fragment)
        transaction.addToBackStack(null)

        //Commit the transaction
        transaction.commit()
    }

    fun loadNotificationDetail(selectedNotification:NotificationObject, selectedNotificationIndex:Int) {
        // notificationIndex must point into notificationsArray, because deleteNotification removes
        // by this position.
        notification = selectedNotification
        notificationIndex = selectedNotificationIndex

        //Create a new fragment to load
        val fragment = NotificationDetailFragment()

        //Get a support FragmentManger
        val fm = supportFragmentManager

        //Start a new FragmentTransaction
        val transaction = fm.beginTransaction()

        transaction.replace(R.id.fragment_container, fragment)
        transaction.addToBackStack(null)

        //Commit the transaction
        transaction.commit()
    }

    //Update client record passed back from points detail
    fun replaceClientRecordInArray(selectedClientObject:ClientObject) {
        // Removing and then inserting at the same index keeps the list's order and size. For
        // example, with clientIndex 2 in a five-item list, the new record sits at position 2 and
        // the size stays 5. An index out of range throws IndexOutOfBoundsException.
        if (pageIndex == 1) {
            realtorPointsArray.removeAt(clientIndex)
            realtorPointsArray.add(clientIndex, selectedClientObject)
        } else if (pageIndex == 2) {
            pointsArray.removeAt(clientIndex)
            pointsArray.add(clientIndex, selectedClientObject)
        } else if (pageIndex == 3) {
            submittedArray.removeAt(clientIndex)
            submittedArray.add(clientIndex, selectedClientObject)
        } else if (pageIndex == 4) {
            myPointsArray.removeAt(clientIndex)
            myPointsArray.add(clientIndex, selectedClientObject)
        }
    }

    //Delete client record passed back from points detail
    fun deleteClientRecordInArray() {
        // pageIndex picks the list to remove from, as in replaceClientRecordInArray; from Points
        // the record also leaves the "waiting for review" list. An index outside the list throws
        // IndexOutOfBoundsException.
        if (pageIndex == 1) {
            realtorPointsArray.removeAt(clientIndex)
        } else if (pageIndex == 2) {
            pointsArray.removeAt(clientIndex)
            // Removes the first element equal to the stored client; if there is no match, the
            // filtered list is left unchanged.
            filteredPointsArray.remove(client)
        } else if (pageIndex == 3) {
            submittedArray.removeAt(clientIndex)
        } else if (pageIndex == 4) {
            myPointsArray.removeAt(clientIndex)
        }
    }

    //Delete notification passed back from notification detail
    fun deleteNotification() {
        // Removes by position, so notificationsArray must not have been reordered or shortened
        // since loadNotificationDetail stored the index.
        notificationsArray.removeAt(notificationIndex)
    }

    //Sign out
    fun signout() {
        // The shared user, company and registration settings are reset before finishing, so the next
        // screen does not keep the old role, colour, sections, acting-as list or states.
        ManagerHelper.endUser = UserObject()
        ManagerHelper.companyInfo = CompanyObject()
        ManagerHelper.clientRegistrationRules = null
        ManagerHelper.actingAs = arrayListOf()
        ManagerHelper.operateInState = arrayListOf()

        // Ends this activity after the shared state has been cleared, so no screen here can read
        // the old values.
        finish()
    }

    //Show my points total
    fun showMyPoints(title:String, currentTotal:Int, runningTotal:Int) {
        // Each line starts with a line break. For example, currentTotal 120 and runningTotal 480
        // with YTD shown give "\r\nQuarterly total: 120\r\nYTD Total: 480".
        var message = ""
        message += "\r\nQuarterly total: " + currentTotal

        if (ManagerHelper.companyInfo.shouldShowYTD) {
            message += "\r\nYTD Total: " + runningTotal
        }

        val alert = AlertDialog.Builder(this)

        alert.setMessage(message)

        // The only button simply closes the dialog; no total is changed.
        alert.setPositiveButton("OK") { dialog, _ ->
            dialog.cancel()
        }

        alert.setTitle(title)
        val dialog: AlertDialog = alert.create()
        dialog.show()

        val companyColor = ManagerHelper.companyInfo.companyColor
        // getButton returns the button only after show(), which is why the colour is applied at
        // this point. The same length check as in onCreate skips colouring when there is no
        // company colour.
        if (companyColor.length > 1) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(companyColor))
        }
    }

    //Show the Date Picker Dialog
    fun showDatePicker() {
        val manager = supportFragmentManager

        // The tag names this dialog in the fragment manager; the chosen date comes back through
        // onFinishDialog.
        DatePickerfragment().show(manager, "MainActivity.DateDialog")
    }

    //Method called when user has selected a date from the Date Picker Dialog
    override fun onFinishDialog(date: Date) {
        // findFragmentByTag can also return a fragment that was replaced and now sits on the back
        // stack. Each check therefore also needs isVisible, so that only the form now on screen
        // gets the date.
        val manager = supportFragmentManager
        // The nullable cast gives null when no fragment has that tag. A fragment of another type
        // under the same tag would throw ClassCastException.
        val registration_fragment = manager.findFragmentByTag("RegistrationFragment") as RegistrationFormFragment?
        val add_rewards_fragment = manager.findFragmentByTag("AddRewardsFragment") as AddRewardsFragment?
        val onhold_fragment = manager.findFragmentByTag("CreateOnHoldPointsFragment") as CreateOnHoldPointsFragment?

        if (registration_fragment != null && registration_fragment.isVisible) {
            registration_fragment.setDateButton(date)
        } else if (add_rewards_fragment != null && add_rewards_fragment.isVisible) {
            add_rewards_fragment.setDateButton(date)
        } else if (onhold_fragment != null &&  onhold_fragment.isVisible) {
            onhold_fragment.setDateButton(date)
        }
    }
}
