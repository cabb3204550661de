/*
 * Shows the user's notifications in a searchable, pull-to-refresh list. The list is kept on
 * MainActivity between visits: onViewCreated takes it from the activity and fetches over the
 * network only when it is empty, and onDestroyView writes the current list back. getData shows a
 * blocking progress dialog and calls NetworkRequests.getNotifications. On success it replaces the
 * list and hands it to populateTableView, which builds a NotificationsRowAdapter and wires the
 * search box to that adapter's filter. A tapped row opens the detail screen through MainActivity.
 */
package brirerio.obdafen.com.realtorrewardsv2.Settings

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R
import com.onesignal.OneSignal

import kotlinx.android.synthetic.main.fragment_notifications.*

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.objects.NotificationObject

class NotificationsFragment : Fragment() {

    private var mainActivity: MainActivity? = null
    /**
     * The full, unfiltered list, and the one whose indexes are passed to the detail screen.
     */
    private var arrayOfNotifications: ArrayList<NotificationObject> = ArrayList()
    private var networkManager = NetworkRequests()
    private var HUD: MaterialDialog? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // Hands the current list, including a refreshed one, back to the activity so the next
        // visit can show it without a request.
        mainActivity?.notificationsArray = arrayOfNotifications
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        mainActivity = activity as MainActivity
        mainActivity?.changeTitle("Notifications")

        setupSearchView()

        // Expects MainActivity to hold a non-null list. An empty list, including a fetch that
        // returned no items, causes a new request each time the view is created.
        arrayOfNotifications = mainActivity?.notificationsArray!!
        if (arrayOfNotifications.size == 0) {
            getData()
        } else {
            populateTableView()
        }

        listView.isTextFilterEnabled = true
        listView.setOnItemClickListener { parent, _, position, _ ->
            // The row's position is in the filtered list; deleteNotification needs its index in the full one.
            mainActivity?.loadNotificationDetail(parent.getItemAtPosition(position) as NotificationObject, arrayOfNotifications.indexOf(parent.getItemAtPosition(position)))
        }

        // Pull-to-refresh refetches even when a cached list exists. The spinner is stopped either
        // in populateTableView or in the error branch.
        swipeRefreshLayout.setOnRefreshListener {
            getData()
        }

        // Opening this screen clears the notifications that OneSignal has posted to the system
        // tray.
        OneSignal.clearOneSignalNotifications()
    }

    fun setupSearchView() {
        searchView.isIconifiedByDefault = false
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = "Search Here"
    }

    fun getData() {
        // Non-cancelable, so the user can't act on the old list while the request runs. It is
        // dismissed first thing in the callback.
        HUD = MaterialDialog.Builder(context!!)
            .title("Fetching Data")
            .content("Please Wait")
            .progress(true, 0)
            .cancelable(false)
            .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            .build()
        HUD?.show()

        networkManager.getNotifications(context!!, { arrayOfNotifications, errorMessage ->
            HUD?.dismiss()
            // A screen left before the reply has no view to show it on.
            if (view == null) return@getNotifications

            if (errorMessage != null) {
                // The error path never reaches populateTableView, so a pull-to-refresh spinner stops here.
                swipeRefreshLayout.isRefreshing = false
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(errorMessage)
                builder.setTitle("Error")
                builder.setPositiveButton("OK") { dialog, _ -> dialog.cancel()}

                val dialog = builder.create()
                dialog.show()

                // AlertDialog only creates its buttons when shown, so the tint has to come after
                // show().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            } else {
                // The lambda's arrayOfNotifications parameter shadows the field. A null list with
                // no error message keeps the previous list.
                this.arrayOfNotifications = arrayOfNotifications ?: this.arrayOfNotifications
                populateTableView()
            }
        })
    }

    fun populateTableView() {
        // A new adapter is built on each call, and the search listener below is rebound so it
        // filters this adapter rather than one holding an older list.
        val adapter = NotificationsRowAdapter(context!!, R.layout.notifications_row_adapter, arrayOfNotifications)
        listView.adapter = adapter

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                adapter.filter.filter(newText)
                // Returning false leaves the SearchView's default handling in place.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)

        if (menu != null) {
            // Hides the activity's menu actions that belong to other screens. Each id must exist
            // in the menu, because findItem's result is used without a null check.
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
