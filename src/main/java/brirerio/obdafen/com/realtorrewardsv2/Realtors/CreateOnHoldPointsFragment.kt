/*
 * Fragment form that records on-hold points. It collects a realtor email, a customer name, a
 * region, a community, a service date and a set of checked rewards, and sends them as one
 * ClientObject through NetworkRequests. When the view is created it reuses the community and
 * reward lists held on MainActivity. If either list is empty, it loads communities and then
 * rewards from FirebaseManager, in that order, behind a progress dialog the user cannot cancel.
 * When the view is destroyed, it unchecks every reward and gives both lists back to MainActivity
 * for the next visit.
 */
package brirerio.obdafen.com.realtorrewardsv2.Realtors

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R

import java.text.SimpleDateFormat
import java.util.Date

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.AlertHelper
import brirerio.obdafen.com.realtorrewardsv2.FirebaseManager
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.requireView
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject
import brirerio.obdafen.com.realtorrewardsv2.objects.CommunityObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RewardsObject

class CreateOnHoldPointsFragment : Fragment() {
    private var mainActivity: MainActivity? = null
    /**
     * Progress dialog shared by loading and saving. getData and savePoints each build a new one
     * and overwrite this field before showing it.
     */
    var HUD: MaterialDialog? = null
    /**
     * Replaced either by MainActivity's list in onViewCreated or by the Firebase result in
     * getData.
     */
    var arrayOfCommunities = ArrayList<CommunityObject>()
    /**
     * Names offered by the community picker. populateView fills it with the realtor's own region.
     * Each region pick rebuilds it for the chosen region.
     */
    private var arrayOfCommunitiesName = ArrayList<String>()
    /**
     * Distinct region names, in the order they first appear among the communities.
     */
    private var arrayOfRegionName = ArrayList<String>()
    /**
     * savePoints reads each item's isChecked flag. The post-save reset and onDestroyView clear
     * that flag.
     */
    var arrayOfRewards = ArrayList<RewardsObject>()
    private val networkManager = NetworkRequests()
    var firebaseManager = FirebaseManager()
    private val alertHelper = AlertHelper()
    /**
     * Used only as hints on the picker buttons, so the buttons' text stays empty and savePoints
     * sees nothing selected.
     */
    private val communityString = "Select A Community"
    private val regionString = "Select A Region"

    /**
     * Unchecking here means a list reused by the next onViewCreated starts with nothing selected.
     * Handing both lists to MainActivity lets the next visit skip the Firebase fetch.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        for (rewardsObject in this.arrayOfRewards) {
            rewardsObject.isChecked = false
        }
        this.mainActivity?.communitiesArray = this.arrayOfCommunities
        this.mainActivity?.rewardsArray = this.arrayOfRewards
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_on_hold_points, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setHasOptionsMenu(true)
        // The as cast throws a ClassCastException unless the host activity is a MainActivity.
        this.mainActivity = this.activity as MainActivity
        this.mainActivity?.changeTitle("On Hold Points")
        // The !! operators require MainActivity to already hold non-null lists for communities and
        // rewards.
        this.arrayOfCommunities = this.mainActivity?.communitiesArray!!
        this.arrayOfRewards = this.mainActivity?.rewardsArray!!
        // Reuse the cached lists when available, otherwise load them from Firebase
        if (this.arrayOfCommunities.size != 0 && this.arrayOfRewards.size != 0) {
            this.populateView()
        } else {
            this.getData()
        }
        view.findViewById<Button>(R.id.rewards_date_of_servicebtn).setOnClickListener { this.mainActivity?.showDatePicker() }
        view.findViewById<Button>(R.id.rewards_region_visitedbtn).setOnClickListener { this.showRegionPicker() }
        view.findViewById<Button>(R.id.rewards_community_visitedbtn).setOnClickListener { this.showCommunityPicker() }
        view.findViewById<Button>(R.id.rewards_savebtn).setOnClickListener { this.savePoints() }
        // Color.parseColor throws IllegalArgumentException if companyColor is not a color string
        // it can parse. Every dialog tint in this fragment depends on the same value.
        view.findViewById<Button>(R.id.rewards_savebtn).setBackgroundColor(
                Color.parseColor(ManagerHelper.companyInfo.companyColor))
    }

    /**
     * The rewards request starts only after communities arrive without an error. Either error
     * dismisses the dialog and shows an alert, and populateView then never runs. If a callback
     * returns neither data nor an error, no branch runs and the progress dialog stays up.
     */
    fun getData() {
        // progress(true, 0) makes an indeterminate spinner. cancelable(false) keeps the user on it
        // until a callback dismisses it.
        this.HUD = MaterialDialog.Builder(requireContext()).title("Fetching Data").content("Please Wait").progress(true, 0).cancelable(false).widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor)).build()
        this.HUD?.show()
        this.firebaseManager.getAllCommunity { communities, error ->
            if (error != null) {
                this@CreateOnHoldPointsFragment.HUD?.dismiss()
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@CreateOnHoldPointsFragment.requireContext())
                builder.setMessage(error.localizedMessage)
                builder.setTitle("Error")
                builder.setPositiveButton("OK") { dialog, id -> dialog.cancel() }
                val alert: AlertDialog = builder.create()
                alert.show()
                // The positive button is tinted with the company color after show() creates it.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            } else if (communities != null) {
                // Communities are stored before rewards are requested, so a rewards failure keeps
                // the new communities but leaves the view unfilled.
                this@CreateOnHoldPointsFragment.arrayOfCommunities = communities
                this@CreateOnHoldPointsFragment.firebaseManager.getRewards { rewards, err ->
                    if (err != null) {
                        this@CreateOnHoldPointsFragment.HUD?.dismiss()
                        val builder: AlertDialog.Builder = AlertDialog.Builder(this@CreateOnHoldPointsFragment.requireContext())
                        builder.setMessage(err.localizedMessage)
                        builder.setTitle("Error")
                        builder.setPositiveButton("OK") { dialog, id -> dialog.cancel() }
                        val alert: AlertDialog = builder.create()
                        alert.show()
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                    } else if (rewards != null) {
                        this@CreateOnHoldPointsFragment.arrayOfRewards = rewards
                        this@CreateOnHoldPointsFragment.HUD?.dismiss()
                        this@CreateOnHoldPointsFragment.populateView()
                    }
                }
            }
        }
    }

    /**
     * Every community adds its region, but only communities in the realtor's region add their
     * names. Example: (A, North), (B, South), (C, North) with realtor region North give regions
     * [North, South, North], deduplicated to [North, South], and community names [A, C]. The
     * region list is not cleared, but the deduplication keeps repeated calls from growing it.
     */
    fun populateView() {
        this.arrayOfCommunitiesName.clear()
        for (community in this.arrayOfCommunities) {
            this.arrayOfRegionName.add(community.region)
            // The !! requires MainActivity's realtor to be set before this runs.
            if (community.region == this.mainActivity?.realtor!!.region) {
                this.arrayOfCommunitiesName.add(community.community)
            }
        }
        // Drop duplicate regions while keeping their order
        this.arrayOfRegionName = ArrayList(LinkedHashSet(this.arrayOfRegionName))
        requireView().findViewById<EditText>(R.id.rewards_realtor_email_label).hint = "Enter Realtor's Email"
        requireView().findViewById<EditText>(R.id.rewards_customer_name_label).hint = "Enter Customer Name"
        // Only the hint is set, not the text, so the button text stays empty until a pick is made.
        // savePoints treats empty text as nothing selected.
        requireView().findViewById<Button>(R.id.rewards_region_visitedbtn).hint = this.regionString
        requireView().findViewById<Button>(R.id.rewards_community_visitedbtn).hint = this.communityString
        // The service date defaults to today, formatted the same way as dates set through
        // setDateButton.
        requireView().findViewById<Button>(R.id.rewards_date_of_servicebtn).text = this.formatDate(Date())
        requireView().findViewById<RecyclerView>(R.id.onHoldPointsRecyclerView).layoutManager = LinearLayoutManager(this.context)
        // The adapter receives the same list object that savePoints later scans for checked
        // rewards.
        requireView().findViewById<RecyclerView>(R.id.onHoldPointsRecyclerView).adapter = PointsRecyclerViewAdapter(this.arrayOfRewards)
    }

    /**
     * Index 0 is preselected. Each selection writes the chosen name onto the community button, and
     * returning true accepts the choice.
     */
    fun showCommunityPicker() {
        MaterialDialog.Builder(requireContext()).title("Select a Community Visited").items(this.arrayOfCommunitiesName).itemsCallbackSingleChoice(0, MaterialDialog.ListCallbackSingleChoice { dialog, view, which, text ->
            requireView().findViewById<Button>(R.id.rewards_community_visitedbtn).text = text
            true
        }).positiveText("Select").widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor)).show()
    }

    fun showRegionPicker() {
        // Choosing a region rebuilds the community names from that region alone. Example: with the
        // communities above, choosing South leaves [B]. If the community button showed A, it is
        // then cleared.
        MaterialDialog.Builder(requireContext()).title("Select a Region Visited").items(this.arrayOfRegionName).itemsCallbackSingleChoice(0, MaterialDialog.ListCallbackSingleChoice { dialog, view, which, text ->
            this.arrayOfCommunitiesName.clear()
            for (community in this.arrayOfCommunities) {
                if (community.region == text) {
                    this.arrayOfCommunitiesName.add(community.community)
                }
            }
            requireView().findViewById<Button>(R.id.rewards_region_visitedbtn).text = text
            // A community picked for another region is dropped, so it has to be picked again.
            if (!this.arrayOfCommunitiesName.contains(requireView().findViewById<Button>(R.id.rewards_community_visitedbtn).text.toString())) {
                requireView().findViewById<Button>(R.id.rewards_community_visitedbtn).text = ""
            }
            true
        }).positiveText("Select").widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor)).show()
    }

    /**
     * Produces a two-digit month, a two-digit day and a four-digit year, separated by slashes, in
     * the default locale and time zone.
     */
    fun formatDate(date: Date): String {
        val dateFormat = SimpleDateFormat("MM/dd/yyyy")
        return dateFormat.format(date)
    }

    fun setDateButton(date: Date) {
        requireView().findViewById<Button>(R.id.rewards_date_of_servicebtn).text = this.formatDate(date)
    }

    /**
     * The checks run in this order: realtor email, region, community, then the customer name for
     * each checked reward that needs it. The first failure shows an alert and returns before
     * anything is sent. Saving with no rewards checked is allowed and sends an empty points list.
     */
    fun savePoints() {
        val client = ClientObject()
        client.clientName = requireView().findViewById<EditText>(R.id.rewards_customer_name_label).text.toString()
        client.date = requireView().findViewById<Button>(R.id.rewards_date_of_servicebtn).text.toString()
        // The length checks do not trim, so text made only of spaces passes.
        if (requireView().findViewById<EditText>(R.id.rewards_realtor_email_label).text.length == 0) {
            this.alertHelper.showMissingRealtorEmail(this.requireContext())
            return
        }
        client.realtorEmail = requireView().findViewById<EditText>(R.id.rewards_realtor_email_label).text.toString()
        if (requireView().findViewById<Button>(R.id.rewards_region_visitedbtn).text.length == 0) {
            this.alertHelper.showMissingRegionCommunity(this.requireContext())
            return
        }
        client.region = requireView().findViewById<Button>(R.id.rewards_region_visitedbtn).text.toString()
        if (requireView().findViewById<Button>(R.id.rewards_community_visitedbtn).text.length == 0) {
            this.alertHelper.showMissingRegionCommunity(this.requireContext())
            return
        }
        client.communityVisited = requireView().findViewById<Button>(R.id.rewards_community_visitedbtn).text.toString()
        for (rewardObj in this.arrayOfRewards) {
            if (rewardObj.isChecked) {
                val isClientMissing: Boolean
                if (rewardObj.mustHaveClient) {
                    // The customer name is required only by rewards whose mustHaveClient is true.
                    // One such checked reward with an empty name stops the whole save.
                    isClientMissing = requireView().findViewById<EditText>(R.id.rewards_customer_name_label).text.toString().length == 0
                } else {
                    isClientMissing = false
                }
                if (isClientMissing) {
                    this.alertHelper.showMissingCustomerName(this.requireContext(), rewardObj.name)
                    return
                }
                // Checked rewards are added in list order. Unchecked ones are skipped.
                client.points.add(rewardObj)
            }
        }
        this.HUD = MaterialDialog.Builder(requireContext()).title("Saving Points").content("Please Wait").progress(true, 0).cancelable(false).widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor)).build()
        this.HUD?.show()
        // In this callback the error is text, not an exception, and it is shown as the alert
        // message as-is.
        this.networkManager.createOnHoldPoints(client, this.requireContext()) { error ->
            this@CreateOnHoldPointsFragment.HUD?.dismiss()
            if (error != null) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@CreateOnHoldPointsFragment.requireContext())
                builder.setMessage(error)
                builder.setTitle("Error")
                builder.setPositiveButton("OK") { dialog, id -> dialog.cancel() }
                val alert: AlertDialog = builder.create()
                alert.show()
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                return@createOnHoldPoints
            }
            val builder: AlertDialog.Builder = AlertDialog.Builder(this@CreateOnHoldPointsFragment.requireContext())
            builder.setMessage("Points successfully saved.")
            builder.setTitle("Points Saved")
            // The form is reset only when OK is pressed. Dismissing the dialog any other way
            // leaves the entered values in place.
            builder.setPositiveButton("OK") { dialog, id ->
                // Reset the form after a successful save
                this@CreateOnHoldPointsFragment.requireView().findViewById<EditText>(R.id.rewards_realtor_email_label).setText("")
                this@CreateOnHoldPointsFragment.requireView().findViewById<EditText>(R.id.rewards_customer_name_label).setText("")
                this@CreateOnHoldPointsFragment.requireView().findViewById<Button>(R.id.rewards_region_visitedbtn).text = ""
                this@CreateOnHoldPointsFragment.requireView().findViewById<Button>(R.id.rewards_community_visitedbtn).text = ""
                // The date goes back to today rather than to empty, matching the default set by
                // populateView.
                this@CreateOnHoldPointsFragment.requireView().findViewById<Button>(R.id.rewards_date_of_servicebtn).text = this@CreateOnHoldPointsFragment.formatDate(Date())
                for (rewardsObject in this@CreateOnHoldPointsFragment.arrayOfRewards) {
                    rewardsObject.isChecked = false
                }
                // Redraws the list so the cleared checks show. The !! relies on populateView
                // having set an adapter.
                this@CreateOnHoldPointsFragment.requireView().findViewById<RecyclerView>(R.id.onHoldPointsRecyclerView).adapter!!.notifyDataSetChanged()
                dialog.cancel()
            }
            val alert: AlertDialog = builder.create()
            alert.show()
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
        }
    }

    /**
     * Hides these action items while this fragment is shown. findItem is used without a null
     * check, so each of these ids has to exist in the menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        if (menu != null) {
            menu.findItem(R.id.action_registration_clear).setVisible(false)
            menu.findItem(R.id.action_info_homepage).setVisible(false)
            menu.findItem(R.id.action_info_share).setVisible(false)
            menu.findItem(R.id.action_registration_submit).setVisible(false)
            menu.findItem(R.id.action_realtor_add_rewards).setVisible(false)
            menu.findItem(R.id.action_points_filter).setVisible(false)
            menu.findItem(R.id.action_notification_clear).setVisible(false)
            menu.findItem(R.id.action_my_points).setVisible(false)
            menu.findItem(R.id.action_create_on_hold_points).setVisible(false)
        }
    }

    /**
     * Delegates to the superclass. This fragment handles no items itself.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return super.onOptionsItemSelected(item)
    }
}
