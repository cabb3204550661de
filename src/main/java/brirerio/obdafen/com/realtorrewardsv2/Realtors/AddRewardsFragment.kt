/*
 * Lets a realtor record a customer visit with the rewards it earned, then sends that visit to the
 * server as a new client record. On view creation the fragment reuses the community and reward
 * lists held by MainActivity, and fetches them through FirebaseManager (communities first, then
 * rewards) only when either list is empty. populateView then fills the form and builds the region
 * and community choices, and the region picker narrows the community choices to the picked region.
 * savePoints checks the form, gathers the ticked rewards and posts them through NetworkRequests.
 * When the view is destroyed the lists go back to MainActivity with every tick cleared.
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
import java.util.LinkedHashSet

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.AlertHelper
import brirerio.obdafen.com.realtorrewardsv2.FirebaseManager
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject
import brirerio.obdafen.com.realtorrewardsv2.objects.CommunityObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RewardsObject

class AddRewardsFragment : Fragment() {
    /**
     * Set in onViewCreated. Most methods dereference its realtor with !!, so they may only run
     * after the view exists.
     */
    var mainActivity: MainActivity?=null
    /**
     * One progress dialog reference shared by getData and savePoints; each call builds a new
     * dialog and overwrites this field.
     */
    var HUD : MaterialDialog?=null
    /**
     * The full community list, assigned wholesale from MainActivity or from the fetch result; both
     * name lists are derived from it.
     */
    var arrayOfCommunities = ArrayList<CommunityObject>()
    /**
     * Names of the communities in the currently chosen region; populateView and the region picker
     * rebuild it, and the community picker shows it.
     */
    private var arrayOfCommunitiesName = ArrayList<String>()
    /**
     * Never cleared; populateView appends every community's region and then removes repeats, so
     * regions [A, B, A] become [A, B] and repeated calls do not grow it.
     */
    private var arrayOfRegionName = ArrayList<String>()
    /**
     * The same objects back the list adapter and MainActivity's cache, so their isChecked flags
     * are shared state.
     */
    var arrayOfRewards = ArrayList<RewardsObject>()
    private val networkManager = NetworkRequests()
    var firebaseManager = FirebaseManager()
    private val alertHelper = AlertHelper()
    private val communityString ="Select Community"
    /**
     * The reward objects stay cached in MainActivity, so without clearing isChecked here the old
     * ticks would reappear on the next visit.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        for (reward in this.arrayOfRewards){
            reward.isChecked = false
        }
        mainActivity?.communitiesArray = this.arrayOfCommunities
        mainActivity?.rewardsArray = this.arrayOfRewards
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_rewards, container, false)
    }
    /**
     * The host must be a MainActivity (the cast throws otherwise) and its two lists must be
     * non-null because of the !! below.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        mainActivity= getActivity() as MainActivity
        mainActivity?.changeTitle("Add Points")
        // These are references to the activity's own lists, so changes made here show up in the
        // activity's copy too.
        arrayOfCommunities = mainActivity?.communitiesArray!!
        arrayOfRewards = mainActivity?.rewardsArray!!
        // If either list is empty, both are fetched again; for example, cached communities with no
        // rewards still trigger the full two-step fetch.
        if (arrayOfCommunities.size==0 || this.arrayOfRewards.size ==0)
            getData()
        else
            populateView()
        view.findViewById<Button>(R.id.rewards_date_of_servicebtn).setOnClickListener { mainActivity?.showDatePicker() }
        view.findViewById<Button>(R.id.rewards_region_visitedbtn).setOnClickListener { showRegionPicker() }
        view.findViewById<Button>(R.id.rewards_community_visitedbtn).setOnClickListener { showCommunityPicker() }
        view.findViewById<Button>(R.id.rewards_savebtn).setOnClickListener { savePoints() }
        view.findViewById<Button>(R.id.rewards_savebtn).setBackgroundColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
    }

    /**
     * The rewards request starts only inside the communities callback, so populateView runs only
     * after both succeed. An error from either request dismisses the progress dialog and shows an
     * alert, and the form stays unfilled.
     */
    fun getData() {
        HUD =
                MaterialDialog.Builder(context!!)
                        .title("Fetching Data")
                        .content("Please Wait")
                        .progress(true, 0)
                        .cancelable(false)
                        .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                        .build()

        HUD?.show()
        this.firebaseManager.getAllCommunity { communities, error ->
            when {
                error !=null ->{
                    HUD?.dismiss()
                    val builder = AlertDialog.Builder(context!!)
                    builder.setMessage(error.localizedMessage)
                    builder.setTitle("Error")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.cancel()
                    }
                    val dialog : AlertDialog = builder.create()
                    dialog.show()
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                            Color.parseColor(ManagerHelper.companyInfo.companyColor
                            ))
                }
                communities !=null ->{
                    // Stored before the rewards request, so the communities are kept even if that
                    // request fails.
                    this.arrayOfCommunities = communities
                    this.firebaseManager.getRewards { rewards, error ->
                        when {
                            error !=null ->{
                                HUD?.dismiss()
                                val builder = AlertDialog.Builder(context!!)
                                builder.setMessage(error.localizedMessage)
                                builder.setTitle("Error")
                                builder.setPositiveButton("OK") { dialog, _ ->
                                    dialog.cancel()
                                }
                                val dialog : AlertDialog = builder.create()
                                dialog.show()
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                        Color.parseColor(ManagerHelper.companyInfo.companyColor
                                        ))
                            }
                            rewards != null ->{
                                this.arrayOfRewards = rewards
                                HUD?.dismiss()
                                populateView()

                            }

                        }
                    }
                }
            }
        }



    }


    /**
     * Community names are limited to the realtor's own region, and the region button starts on
     * that region, so both choices agree when the form first appears. The date starts as today.
     */
    fun populateView() {

        this.arrayOfCommunitiesName.clear()
        // For an empty list the range 0..-1 is empty and the loop body never runs.
        for (i in 0..arrayOfCommunities.size-1){
            arrayOfRegionName.add(arrayOfCommunities[i].region)
            if (arrayOfCommunities[i].region==mainActivity?.realtor!!.region)
            arrayOfCommunitiesName.add(arrayOfCommunities[i].community)
        }
        // Drop duplicate regions while keeping their order
        arrayOfRegionName = ArrayList(LinkedHashSet<String>(arrayOfRegionName))
        (view!!.findViewById<EditText>(R.id.rewards_realtor_name_label)).setText(mainActivity?.realtor!!.name)
        (view!!.findViewById<EditText>(R.id.rewards_realtor_office_label)).setText(mainActivity?.realtor!!.officeName)
        (view!!.findViewById<EditText>(R.id.rewards_customer_name_label)).hint ="Enter Customer Name"
        (view!!.findViewById<Button>(R.id.rewards_region_visitedbtn)).text =mainActivity?.realtor!!.region
        (view!!.findViewById<Button>(R.id.rewards_community_visitedbtn)).setHint(communityString)
        (view!!.findViewById<Button>(R.id.rewards_date_of_servicebtn)).text = formatDate(Date())
        // The adapter shares arrayOfRewards, so ticks made in the list land on the objects that
        // savePoints reads.
        view!!.findViewById<RecyclerView>(R.id.pointsRecyclerView).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.pointsRecyclerView).adapter = PointsRecyclerViewAdapter(this.arrayOfRewards)
    }

    /**
     * The choices depend on the last region set by populateView or showRegionPicker; index 0 is
     * preselected.
     */
    fun showCommunityPicker() {
        MaterialDialog.Builder(context!!)
                .title("Select a Community Visited")
                .items(arrayOfCommunitiesName)
                .itemsCallbackSingleChoice(0, object : MaterialDialog.ListCallbackSingleChoice {
                    // Returning true accepts the choice and puts the picked name on the button,
                    // which savePoints later reads.
                    override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence?): Boolean {
                        (view!!.findViewById<Button>(R.id.rewards_community_visitedbtn)).text =text
                        return true
                    }
                })
                .positiveText("Select")
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .show()
    }


    /**
     * Rebuilds the community names from the full list for the picked region. For example, picking
     * region B from communities (A, c1), (B, c2), (B, c3) leaves the choices [c2, c3].
     */
    fun showRegionPicker() {
        MaterialDialog.Builder(context!!)
                .title("Select a Region Visited")
                .items(arrayOfRegionName)
                .itemsCallbackSingleChoice(0, object : MaterialDialog.ListCallbackSingleChoice {
                    override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence?): Boolean {
                        arrayOfCommunitiesName.clear()
                        for (i in 0..arrayOfCommunities.size-1){
                            if (arrayOfCommunities[i].region==text)
                                arrayOfCommunitiesName.add(arrayOfCommunities[i].community)
                        }
                        (view!!.findViewById<Button>(R.id.rewards_region_visitedbtn)).text =text
                        // A community picked for another region is dropped, so it has to be picked again.
                        if (!arrayOfCommunitiesName.contains((view!!.findViewById<Button>(R.id.rewards_community_visitedbtn)).text.toString()))
                            (view!!.findViewById<Button>(R.id.rewards_community_visitedbtn)).text = ""
                        // Returning true lets the dialog accept the picked region.
                        return true
                    }
                })
                .positiveText("Select")
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .show()
    }


    /**
     * Formats as two-digit month, two-digit day and four-digit year, using a new SimpleDateFormat
     * with the default locale and time zone on each call.
     */
    fun formatDate(date: Date): String {
        val sdf = SimpleDateFormat("MM/dd/yyyy")
        return sdf.format(date)
    }

    /**
     * Uses the same format as the default date, so savePoints stores one date format either way.
     */
    fun setDateButton(date: Date) {
        (view!!.findViewById<Button>(R.id.rewards_date_of_servicebtn)).text =formatDate(date)
    }

    /**
     * Builds the record from the button and field texts, so it saves exactly what the form shows.
     * The community is required. Each ticked reward that needs a client requires a customer name,
     * and the check stops at the first such reward. Unticked rewards are skipped, and a record
     * with no ticked rewards is still sent.
     */
    fun savePoints(){
        val clientRecord = ClientObject()
        clientRecord.realtorUID = mainActivity?.realtor!!.uid
        clientRecord.clientName = (view!!.findViewById<EditText>(R.id.rewards_customer_name_label)).text.toString()
        clientRecord.date=(view!!.findViewById<Button>(R.id.rewards_date_of_servicebtn)).text.toString()
        clientRecord.region =(view!!.findViewById<Button>(R.id.rewards_region_visitedbtn)).text.toString()
        // The text is empty here when the region picker cleared a community that does not belong
        // to the new region.
        if ((view!!.findViewById<Button>(R.id.rewards_community_visitedbtn)).text.isEmpty()){
            alertHelper.showMissingRegionCommunity(context!!)
            return
        }
        else
            clientRecord.communityVisited =(view!!.findViewById<Button>(R.id.rewards_community_visitedbtn)).text.toString()
        // Example: X is ticked and needs a client, Y is ticked, and the name is empty. The alert
        // names X and the method returns before the progress dialog opens, so nothing is sent.
        for (i in 0..arrayOfRewards.size-1){
            if (arrayOfRewards[i].isChecked){
                if (arrayOfRewards[i].mustHaveClient){
                    if((view!!.findViewById<EditText>(R.id.rewards_customer_name_label)).text.isEmpty()){
                        alertHelper.showMissingCustomerName(context!!,arrayOfRewards[i].name)
                        return
                    }

                }

                clientRecord.points.add(arrayOfRewards[i])

            }
        }
        HUD =
                MaterialDialog.Builder(context!!)
                        .title("Saving Points")
                        .content("Please Wait")
                        .progress(true, 0)
                        .cancelable(false)
                        .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                        .build()

        HUD?.show()
        // The progress dialog is dismissed first on both outcomes. On failure the form stays as it
        // is, so the user can retry.
        this.networkManager.createClient(clientRecord,context!!) { response, errorMessage ->
            HUD?.dismiss()
            // A non-null errorMessage means the save failed; null means the client was created.
            if (errorMessage != null) {
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(errorMessage)
                builder.setTitle("Error")
                builder.setPositiveButton("OK") { dialog, _ ->
                    dialog.cancel()
                }
                val dialog : AlertDialog = builder.create()
                dialog.show()
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        Color.parseColor(ManagerHelper.companyInfo.companyColor
                        ))
            }
            else {
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage("Points successfully saved.")
                builder.setTitle("Points Saved")
                builder.setPositiveButton("OK") { dialog, _ ->
                    mainActivity?.addedClientRecord = response
                    mainActivity?.goBackOneFragment()
                    dialog.cancel()
                }
                val dialog : AlertDialog = builder.create()
                dialog.show()
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        Color.parseColor(ManagerHelper.companyInfo.companyColor
                        ))
            }
        }

    }


    /**
     * Hides these activity menu items while this fragment is shown. It only takes part because
     * onViewCreated calls setHasOptionsMenu(true).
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

    /**
     * No item is handled here, so every selection falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
        }
        return super.onOptionsItemSelected(item)
    }
}
