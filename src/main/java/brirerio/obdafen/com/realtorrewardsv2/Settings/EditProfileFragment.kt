/*
 * Lets the signed-in user edit their profile, starting from the shared ManagerHelper.endUser
 * record. When the view is created, the fields are filled from that record, and extra sections are
 * shown by role: region and office fields for role 4, a manager choice for role 3. Regions and
 * managers load in the background into lists that the two pickers later read, so a picker opened
 * before its load finishes has no entries. Saving compares each field with the stored record. Only
 * when something differs, or a password was typed, it sends an edited copy through
 * NetworkRequests.updateUser and makes that copy the shared record once the update succeeds.
 */
package brirerio.obdafen.com.realtorrewardsv2.Settings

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
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseException
import com.obdafen.brirerio.R

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.FirebaseManager
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.requireView
import brirerio.obdafen.com.realtorrewardsv2.objects.ManagerObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RegionObject

/**
 * Reads ManagerHelper.endUser and ManagerHelper.companyInfo as shared state. It writes endUser
 * back only after a successful save.
 */
class EditProfileFragment : Fragment() {
    private var mainActivity: MainActivity? = null
    private lateinit var auth: FirebaseAuth
    private val firebaseManager = FirebaseManager()
    private val networkManager = NetworkRequests()
    /**
     * The blocking progress dialog for a save. It is built fresh on each save and dismissed in the
     * update callback whether or not an error came back.
     */
    private var HUD: MaterialDialog? = null
    /**
     * This list and arrayOfManagersName are filled together in the same loop, so the name at index
     * i belongs to the manager at index i. showManagerPicker depends on that alignment.
     */
    var arrayOfManagers = arrayListOf<ManagerObject>()
    var arrayOfManagersName = arrayListOf<String>()
    /**
     * The manager that will be saved for role 3. saveUserInfo treats an empty uid here as no
     * choice and keeps the stored managerUID.
     */
    var selectedManager = ManagerObject()
    /**
     * Region names shown by the region picker. The list stays empty until getRegions calls back
     * without an error.
     */
    private var arrayOfRegions = arrayListOf<String>()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    /**
     * Runs once the layout exists, so every requireView() lookup below finds the inflated fields.
     * The role checks decide which optional sections become visible.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call the fragment gets no onPrepareOptionsMenu callback, and the toolbar
        // items would not be hidden.
        setHasOptionsMenu(true)
        auth = FirebaseAuth.getInstance()

        // The hosting activity must be a MainActivity, or this cast throws.
        mainActivity = activity as MainActivity
        mainActivity?.changeTitle("Edit Profile")
        // The email, name and phone fields are prefilled for every role. saveUserInfo reads them
        // back for every role.
        requireView().findViewById<EditText>(R.id.edit_profile_emaillbl).setText(ManagerHelper.endUser.email)
        requireView().findViewById<EditText>(R.id.edit_profile_first_namelbl).setText(ManagerHelper.endUser.firstName)
        requireView().findViewById<EditText>(R.id.edit_profile_last_namelbl).setText(ManagerHelper.endUser.lastName)
        requireView().findViewById<EditText>(R.id.edit_profile_phone_numberlbl).setText(ManagerHelper.endUser.phoneNumber)

        requireView().findViewById<Button>(R.id.edit_profile_savebtn).setOnClickListener {
            saveUserInfo()
        }

        // Role 4 gets the region and office sections, and role 3 gets the manager section. Any
        // other role sees only the common fields.
        if (ManagerHelper.endUser.role == 4) {
            // The regions load in the background while the rest of this branch runs. A failed or
            // null result leaves arrayOfRegions as it was.
            firebaseManager.getRegions(ManagerHelper.companyInfo.companyID) { regionsArray: ArrayList<RegionObject>?, e: DatabaseException? ->
                if (e == null && regionsArray != null) {
                    arrayOfRegions.clear()
                    for (region in regionsArray) {
                        arrayOfRegions.add(region.name)
                    }
                }
            }

            // The button shows the stored region. Because saveUserInfo reads the region from this
            // button's text, leaving it untouched saves the same region.
            requireView().findViewById<Button>(R.id.edit_profile_regionbtn).setText(ManagerHelper.endUser.region)
            requireView().findViewById<LinearLayout>(R.id.edit_profile_region_layout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.edit_profile_region_view).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.edit_profile_regionbtn).setOnClickListener {
                showRegionPicker()
            }
            requireView().findViewById<EditText>(R.id.edit_profile_office_namelbl).setText(ManagerHelper.endUser.officeName)
            requireView().findViewById<LinearLayout>(R.id.edit_profile_office_name_layout).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.edit_profile_office_numberlbl).setText(ManagerHelper.endUser.officeNumber)
            requireView().findViewById<LinearLayout>(R.id.edit_profile_office_number_layout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.edit_profile_office_number_view).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.edit_profile_office_addresslbl).setText(ManagerHelper.endUser.officeAddress)
            requireView().findViewById<LinearLayout>(R.id.edit_profile_office_address_layout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.edit_profile_office_address_view).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.edit_profile_office_citylbl).setText(ManagerHelper.endUser.officeCity)
            requireView().findViewById<LinearLayout>(R.id.edit_profile_office_city_layout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.edit_profile_office_city_view).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.edit_profile_office_statelbl).setText(ManagerHelper.endUser.officeState)
            requireView().findViewById<LinearLayout>(R.id.edit_profile_office_state_layout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.edit_profile_office_state_view).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.edit_profile_office_ziplbl).setText(ManagerHelper.endUser.officeZip)
            requireView().findViewById<LinearLayout>(R.id.edit_profile_office_zip_layout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.edit_profile_office_zip_view).visibility = View.VISIBLE
        } else if (ManagerHelper.endUser.role == 3) {
            requireView().findViewById<View>(R.id.edit_profile_manager_view).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.edit_profile_manager_layout).visibility = View.VISIBLE

            // The call is async. The callback uses this.view? instead of requireView(), so a
            // result that arrives after the view is gone touches no widget.
            networkManager.getManagers(requireContext()) { managers, error ->
                if (error == null) {
                    if (managers != null) {
                        // The fetched list replaces the old one. Names are rebuilt from scratch so
                        // the two lists stay index-aligned.
                        arrayOfManagers = managers
                        arrayOfManagersName.clear()
                        for (manager in managers) {
                            arrayOfManagersName.add(manager.name)
                            // When the stored managerUID matches, that manager is preselected and
                            // shown on the button. If nothing matches, selectedManager stays empty
                            // and the save keeps the stored UID.
                            if (manager.uid == ManagerHelper.endUser.managerUID) {
                                selectedManager = manager
                                this.view?.findViewById<Button>(R.id.edit_profile_managerbtn)?.setText(manager.name)
                            }
                        }

                        // The picker is wired only after managers load without error. Until then,
                        // tapping the manager button does nothing. A screen left by then has no button.
                        this.view?.findViewById<Button>(R.id.edit_profile_managerbtn)?.setOnClickListener {
                            showManagerPicker()
                        }
                    }
                }
            }
        }

        // companyColor must be a string that Color.parseColor accepts, such as #RRGGBB, or this
        // line and every themed dialog below throw.
        requireView().findViewById<Button>(R.id.edit_profile_savebtn).setBackgroundColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
    }

    /**
     * Opens a single-choice list of manager names with the first entry preselected. Returning true
     * from the callback lets the dialog close on Select.
     */
    fun showManagerPicker() {
        // The bounds check guards against an index from the name list that has no manager at that
        // position. In that case the selection is ignored.
        MaterialDialog.Builder(requireContext()).title("Select A New Manager")
                .items(arrayOfManagersName)
                .itemsCallbackSingleChoice(0) { dialog, itemView, which, text ->
                    if (which >= 0 && which < arrayOfManagers.size) {
                        selectedManager = arrayOfManagers[which]
                        requireView().findViewById<Button>(R.id.edit_profile_managerbtn).setText(selectedManager.name)
                    }
                    true
                }
                .positiveText("Select")
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .show()
    }

    fun showRegionPicker() {
        // Selecting a region only changes the button text. The text is read back as the region
        // when the user saves.
        MaterialDialog.Builder(requireContext()).title("Select A Region")
                .items(arrayOfRegions)
                .itemsCallbackSingleChoice(0) { dialog, itemView, which, text ->
                    requireView().findViewById<Button>(R.id.edit_profile_regionbtn).setText(text)
                    true
                }
                .positiveText("Select")
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .show()
    }

    /**
     * Collects the form values and writes nothing unless at least one differs from endUser or a
     * password was entered. If nothing changed, the method returns without any dialog.
     */
    fun saveUserInfo() {
        val email = requireView().findViewById<EditText>(R.id.edit_profile_emaillbl).text.toString()
        val password = requireView().findViewById<EditText>(R.id.edit_profile_passwordlbl).text.toString()
        val firstName = requireView().findViewById<EditText>(R.id.edit_profile_first_namelbl).text.toString()
        val lastName = requireView().findViewById<EditText>(R.id.edit_profile_last_namelbl).text.toString()
        // The office fields and the region are prefilled and shown only for role 4, so other roles
        // keep their stored values.
        val isRealtor = ManagerHelper.endUser.role == 4
        // Each office value and the region follow the same pattern. For example, a role 3 user
        // saves officeCity exactly as endUser already has it, whatever the hidden field contains.
        val officeName = if (isRealtor) requireView().findViewById<EditText>(R.id.edit_profile_office_namelbl).text.toString() else ManagerHelper.endUser.officeName
        val region = if (isRealtor) requireView().findViewById<Button>(R.id.edit_profile_regionbtn).text.toString() else ManagerHelper.endUser.region
        val phoneNumber = requireView().findViewById<EditText>(R.id.edit_profile_phone_numberlbl).text.toString()
        val officeNumber = if (isRealtor) requireView().findViewById<EditText>(R.id.edit_profile_office_numberlbl).text.toString() else ManagerHelper.endUser.officeNumber
        val officeAddress = if (isRealtor) requireView().findViewById<EditText>(R.id.edit_profile_office_addresslbl).text.toString() else ManagerHelper.endUser.officeAddress
        val officeCity = if (isRealtor) requireView().findViewById<EditText>(R.id.edit_profile_office_citylbl).text.toString() else ManagerHelper.endUser.officeCity
        val officeState = if (isRealtor) requireView().findViewById<EditText>(R.id.edit_profile_office_statelbl).text.toString() else ManagerHelper.endUser.officeState
        val officeZip = if (isRealtor) requireView().findViewById<EditText>(R.id.edit_profile_office_ziplbl).text.toString() else ManagerHelper.endUser.officeZip
        // This is var only so that roles 1 and 2 can override it. With no manager picked or
        // matched (roles 4, or 3 before the managers load), the stored one stays.
        var managerUID = if (selectedManager.uid.isEmpty()) ManagerHelper.endUser.managerUID else selectedManager.uid

        // Roles 1 and 2 always save their own uid as managerUID. For example, a role 2 user whose
        // stored managerUID is another uid gets their own uid, which counts as a change and
        // triggers an update.
        if (ManagerHelper.endUser.role == 1 || ManagerHelper.endUser.role == 2)
            managerUID = ManagerHelper.endUser.uid

        // Any single difference is enough. For example, an unchanged form with a non-empty
        // password still runs the update, while an unchanged form with an empty password sends
        // nothing.
        if (ManagerHelper.endUser.email != email
                || ManagerHelper.endUser.firstName != firstName
                || ManagerHelper.endUser.lastName != lastName
                || ManagerHelper.endUser.officeName != officeName
                || ManagerHelper.endUser.managerUID != managerUID
                || ManagerHelper.endUser.region != region
                || ManagerHelper.endUser.phoneNumber != phoneNumber
                || ManagerHelper.endUser.officeNumber != officeNumber
                || ManagerHelper.endUser.officeAddress != officeAddress
                || ManagerHelper.endUser.officeCity != officeCity
                || ManagerHelper.endUser.officeState != officeState
                || ManagerHelper.endUser.officeZip != officeZip
                || password.length > 0) {
            //changes were made, so save them

            HUD = MaterialDialog.Builder(requireContext())
                    .title("Changing Info")
                    .content("Please Wait")
                    .progress(true, 0)
                    .cancelable(false)
                    .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                    .build()
            // The dialog is not cancelable, so the form stays blocked until updateUser calls back.
            HUD?.show()

            // The edits go into the result of copy(). ManagerHelper.endUser is reassigned to this
            // object only in the success branch.
            val newUser = ManagerHelper.endUser.copy()
            newUser.officeName = officeName
            newUser.firstName = firstName
            newUser.lastName = lastName
            // fullName is rebuilt from the two name fields with one space between them, so "Ann"
            // and "Lee" give "Ann Lee".
            newUser.fullName = "$firstName $lastName"
            newUser.region = region
            newUser.managerUID = managerUID
            newUser.phoneNumber = phoneNumber
            newUser.officeNumber = officeNumber
            newUser.officeAddress = officeAddress
            newUser.officeCity = officeCity
            newUser.officeState = officeState
            newUser.officeZip = officeZip
            newUser.email = email

            // The password travels separately from the user object. A non-null error string in the
            // callback means failure.
            networkManager.updateUser(newUser, password, requireContext()) { error ->
                HUD?.dismiss()

                // On failure the error text is shown as is, and the shared record keeps its old
                // values. The user can edit and save again.
                if (error != null) {
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setMessage(error)
                    builder.setTitle("Error")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.cancel()
                    }
                    val alertDialog = builder.create()
                    alertDialog.show()
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                } else {
                    // After this assignment, later saves compare against the new values. An
                    // immediate second save with the same form and an empty password therefore
                    // does nothing.
                    ManagerHelper.endUser = newUser

                    val builder = AlertDialog.Builder(requireContext())
                    builder.setMessage("Your information has been successfully changed.")
                    builder.setTitle("Information Changed")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.cancel()
                    }
                    val alertDialog = builder.create()
                    alertDialog.show()
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                }
            }
        }
    }

    /**
     * Hides nine menu items from the shared activity menu while this screen is showing. findItem
     * must find each id, since its result is used directly.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        if (menu != null) {
            menu.findItem(R.id.action_registration_clear).isVisible = false
            menu.findItem(R.id.action_info_homepage).isVisible = false
            menu.findItem(R.id.action_info_share).isVisible = false
            menu.findItem(R.id.action_registration_submit).isVisible = false
            menu.findItem(R.id.action_realtor_add_rewards).isVisible = false
            menu.findItem(R.id.action_points_filter).isVisible = false
            menu.findItem(R.id.action_notification_clear).isVisible = false
            menu.findItem(R.id.action_my_points).isVisible = false
            menu.findItem(R.id.action_create_on_hold_points).isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
        }
        return super.onOptionsItemSelected(item)
    }
}
