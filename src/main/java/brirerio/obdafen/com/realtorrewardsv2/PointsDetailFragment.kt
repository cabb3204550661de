/*
 * Shows one client points record taken from the hosting MainActivity and lets permitted users
 * approve, deny or delete it. onViewCreated copies the record and two visibility flags from the
 * activity, fills the labels and the list of point entries, then enables buttons by the role and
 * uid in ManagerHelper.endUser. Each action shows a progress dialog, sends the record's nodeName
 * through NetworkRequests, and in the callback either shows an error alert or updates the
 * activity's records and goes back one fragment.
 */
package brirerio.obdafen.com.realtorrewardsv2

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R

import kotlinx.android.synthetic.main.fragment_points_detail.*

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.Realtors.PointsRecyclerViewAdapter
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject

class PointsDetailFragment : Fragment() {

    /**
     * Set once in onViewCreated from the hosting activity and used by every action callback to
     * hand results back.
     */
    private var mainActivity: MainActivity? = null
    /**
     * Replaced in onViewCreated by the activity's client; approve and deny change this object
     * before passing it to replaceClientRecordInArray.
     */
    private var points : ClientObject = ClientObject()
    private val networkManager: NetworkRequests = NetworkRequests()
    /**
     * Both flags come from MainActivity and only decide whether the action layouts are shown;
     * whether a shown button can be pressed is decided by role checks.
     */
    private var shouldShowApproveAndDeny: Boolean = false
    private var shouldShowDelete: Boolean = false
    /**
     * Reassigned by each action and dismissed first thing in its network callback.
     */
    private var HUD : MaterialDialog? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_points_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // The cast throws if the fragment is hosted by any other activity.
        mainActivity = activity as MainActivity
        mainActivity?.changeTitle("Points Detail")
        // An empty ClientObject stands in when the activity has no client, so the labels below
        // still get set.
        points = mainActivity?.client ?: ClientObject()
        shouldShowApproveAndDeny = mainActivity?.shouldShowApproveAndDeny ?: false
        shouldShowDelete = mainActivity?.shouldShowDelete ?: false
        points_detail_date_label.setText(points.date)
        points_detail_sales_label.setText(points.salesRep)
        points_detail_realtor_name_label.setText(points.realtorName)
        points_detail_client_name_label.setText(points.clientName)
        points_detail_community_visited_label.setText(points.communityVisited)
        // hasBeenChecked wins over approved: unchecked gives "Waiting on Approval" whatever
        // approved holds; checked with approved true gives "Approved", false gives "Denied".
        var status : String = if (points.hasBeenChecked) {
            if (points.approved) {
                "Approved"
            } else {
                "Denied"
            }
        } else {
            "Waiting on Approval"
        }
        points_detail_status_label.setText(status)
        points_detail_status_changed_by_label.setText(points.approvedBy)
        pointsDetailRecyclerView.layoutManager = LinearLayoutManager(context)
        // Each entry of points.points becomes one row of the list.
        pointsDetailRecyclerView.adapter = PointsRecyclerViewAdapter(points.points)

        if (!shouldShowApproveAndDeny) {
            points_detail_approve_layout.visibility = View.GONE
            points_detail_deny_layout.visibility = View.GONE
        }
        if (!shouldShowDelete) {
            points_detail_delete_layout.visibility = View.GONE
        }
        // All three buttons start disabled at half opacity, so a button can be visible yet
        // unusable until a check below turns it on.
        points_detail_approvebtn.isEnabled = false
        points_detail_approvebtn.alpha = 0.5f
        // parseColor throws IllegalArgumentException if companyColor is not a colour string it
        // accepts.
        points_detail_approvebtn.setBackgroundColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
        points_detail_denybtn.isEnabled = false
        points_detail_denybtn.alpha = 0.5f
        points_detail_denybtn.setBackgroundColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
        points_detail_deletebtn.isEnabled = false
        points_detail_deletebtn.alpha = 0.5f
        points_detail_deletebtn.setBackgroundColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
        // && binds tighter than ||, so role 1 may act on any record while role 2 may act only when
        // managerUID equals its uid; role 2 with another manager's record keeps both buttons
        // dimmed.
        if (ManagerHelper.endUser.role == 1 || ManagerHelper.endUser.role == 2 && points.managerUID == ManagerHelper.endUser.uid) {
            points_detail_approvebtn.isEnabled = true
            points_detail_approvebtn.alpha = 1.0f
            points_detail_denybtn.isEnabled = true
            points_detail_denybtn.alpha = 1.0f
        }
        // Delete adds role 3 when salesRepUID matches, and every case also needs approved false,
        // so a denied or waiting record can be deleted but an approved one cannot.
        if ((ManagerHelper.endUser.role == 1 || ManagerHelper.endUser.role == 2 && points.managerUID == ManagerHelper.endUser.uid || ManagerHelper.endUser.role == 3 && points.salesRepUID == ManagerHelper.endUser.uid) && !points.approved) {
            points_detail_deletebtn.isEnabled = true
            points_detail_deletebtn.alpha = 1.0f
        }
        points_detail_deletebtn.setOnClickListener { deleteButtonPressed() }
        points_detail_approvebtn.setOnClickListener { approveButtonPressed() }
        points_detail_denybtn.setOnClickListener { disapproveButtonPressed() }
    }
    /**
     * Called from the approve button; success marks the record approved by the current user and
     * returns to the previous screen.
     */
    fun approveButtonPressed() {
        HUD = MaterialDialog.Builder(context!!)
                .title("Approving Points")
                .content("Please Wait")
                .progress(true, 0)
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .build()
        HUD?.show()
        // A null errorMessage means success; any text is shown in an error dialog and the record
        // is left unchanged.
        networkManager.approvePoints(points.nodeName, context!!) {errorMessage ->
            HUD?.dismiss()
            if (errorMessage != null) {
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(errorMessage)
                builder.setTitle("Error")
                builder.setPositiveButton("OK") { dialog, _ ->
                    dialog.cancel()
                }
                val alertDialog = builder.create()
                alertDialog.show()
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            } else {
                // Updating the local copy means the activity gets the new status, approver and
                // checked flag without fetching the record again.
                points.approved = true
                points.approvedBy = ManagerHelper.endUser.fullName
                points.hasBeenChecked = true
                mainActivity?.replaceClientRecordInArray(points)
                // Runs after the record is replaced, so the previous screen sees the updated
                // entry.
                mainActivity?.goBackOneFragment()
            }
        }
    }
    /**
     * Same flow as approve, but sends a deny request.
     */
    fun disapproveButtonPressed() {
        HUD = MaterialDialog.Builder(context!!)
                .title("Denying Points")
                .content("Please Wait")
                .progress(true, 0)
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .build()
        HUD?.show()
        networkManager.denyPoints(points.nodeName, context!!) {errorMessage ->
            HUD?.dismiss()
            if (errorMessage != null) {
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(errorMessage)
                builder.setTitle("Error")
                builder.setPositiveButton("OK") { dialog, _ ->
                    dialog.cancel()
                }
                val alertDialog = builder.create()
                alertDialog.show()
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            } else {
                // approved false with hasBeenChecked true is what the status logic reads as
                // "Denied".
                points.approved = false
                points.approvedBy = ManagerHelper.endUser.fullName
                points.hasBeenChecked = true
                mainActivity?.replaceClientRecordInArray(points)
                mainActivity?.goBackOneFragment()
            }
        }
    }
    /**
     * Same flow as approve, but on success the record is removed instead of changed.
     */
    fun deleteButtonPressed() {
        HUD = MaterialDialog.Builder(context!!)
                .title("Deleting Points")
                .content("Please Wait")
                .progress(true, 0)
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .build()
        HUD?.show()
        networkManager.deletePoints(points.nodeName, context!!) {errorMessage ->
            HUD?.dismiss()
            if (errorMessage != null) {
                // context!! here runs when the request answers; it throws if the fragment has been
                // detached by then.
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(errorMessage)
                builder.setTitle("Error")
                builder.setPositiveButton("OK") { dialog, _ ->
                    dialog.cancel()
                }
                val alertDialog = builder.create()
                alertDialog.show()
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            } else {
                // No record is passed, so which entry is removed is decided by MainActivity.
                mainActivity?.deleteClientRecordInArray()
                mainActivity?.goBackOneFragment()
            }
        }
    }
    /**
     * Hides menu items that other screens use, so this screen shows none of them; findItem must
     * find each id or the call on its result throws.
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
        // The when has no branches, so every item goes straight to the superclass handling.
        when (item?.itemId) {
        }
        return super.onOptionsItemSelected(item)
    }
}
