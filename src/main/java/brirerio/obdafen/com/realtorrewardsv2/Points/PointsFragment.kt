/*
 * Shows the signed-in user's point records in a list, with a search box and a Yes/No filter that
 * limits the list to records not yet checked. The full list, the unchecked subset and the filter
 * choice are read from MainActivity in onViewCreated and written back in onDestroyView, so a
 * recreated view can skip the network. When either saved list is empty, getData fetches the
 * records, rebuilds the unchecked subset and passes the chosen list to populateTableView. That
 * method installs a new PointsRowAdapter and rebinds the search box to it, so it needs the view to
 * exist.
 */
package brirerio.obdafen.com.realtorrewardsv2.Points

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
import android.widget.SearchView

import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R
import com.onesignal.OneSignal
import kotlinx.android.synthetic.main.fragment_points.*

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject

class PointsFragment : Fragment() {

    private var mainActivity: MainActivity? = null
    /**
     * Progress dialog shown while getData waits for the reply; it is dismissed first thing in the
     * callback.
     */
    private var HUD: MaterialDialog? = null
    private var arrayOfPoints = ArrayList<ClientObject>()
    /**
     * Holds only the records whose hasBeenChecked is false; getData refills it in place.
     */
    private var filteredArrayOfPoints = ArrayList<ClientObject>()
    /**
     * When true, the unchecked subset is shown rather than every record; the Filter dialog sets
     * it, and it is saved to MainActivity.
     */
    private var shoulduseFilteredArray = true
    private var networkManager = NetworkRequests()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_points, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // The host must be MainActivity, or this cast throws.
        mainActivity = this.activity as MainActivity
        mainActivity?.changeTitle("Points")
        setupSearchView()
        // Each of these three MainActivity fields must be non-null, or `!!` throws.
        arrayOfPoints = mainActivity?.pointsArray!!
        filteredArrayOfPoints = mainActivity?.filteredPointsArray!!
        shoulduseFilteredArray = mainActivity?.useFilteredArray!!
        // Either empty list forces a fetch. If every record is already checked, say 5 of 5, the
        // subset has size 0, so each new view fetches again.
        if (filteredArrayOfPoints.size == 0 || arrayOfPoints.size == 0) {
            getData()
        } else {
            if (shoulduseFilteredArray) {
                populateTableView(filteredArrayOfPoints)
            } else {
                populateTableView(arrayOfPoints)
            }
        }
        listView.isTextFilterEnabled = true
        // The item comes from the adapter, so with the filter or a search active `pos` is its
        // position in the rows shown; its index in arrayOfPoints is what pageIndex 2 needs. The
        // third argument is false only for role 3.
        listView.setOnItemClickListener { parent, view2, pos, l ->
            mainActivity?.loadPointsDetail(
                    parent.getItemAtPosition(pos) as ClientObject,
                    true,
                    ManagerHelper.endUser.role != 3,
                    arrayOfPoints.indexOf(parent.getItemAtPosition(pos)),
                    2
            )
        }
        swipeRefreshLayout.setOnRefreshListener {
            getData()
        }
        // Opening the screen also clears the app's OneSignal notifications.
        OneSignal.clearOneSignalNotifications()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Saved so that the next onViewCreated can show these lists without fetching.
        mainActivity?.pointsArray = arrayOfPoints
        mainActivity?.filteredPointsArray = filteredArrayOfPoints
        mainActivity?.useFilteredArray = shoulduseFilteredArray
    }

    fun setupSearchView() {
        searchView.isIconifiedByDefault = false
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = "Search Here"
    }

    fun getData() {
        // Indeterminate and not cancelable, so the user waits for the reply. parseColor throws if
        // the company colour string cannot be parsed.
        HUD = MaterialDialog.Builder(context!!)
                .title("Fetching Data")
                .content("Please Wait")
                .progress(true, 0)
                .cancelable(false)
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .build()
        HUD?.show()
        // The reply comes back in this callback, and the fragment may no longer be attached by
        // then; the view check below covers that case.
        networkManager.getPointsForUser(context!!) {pointsArray, err ->
            HUD?.dismiss()
            // A screen left before the reply has no view to show it on.
            if (view == null) return@getPointsForUser
            // On error both lists keep their previous contents, and a pull-to-refresh spinner stops.
            if (err != null) {
                swipeRefreshLayout.isRefreshing = false
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(err)
                builder.setTitle("Error")
                builder.setPositiveButton("OK", DialogInterface.OnClickListener { di, i ->
                    di.cancel()
                })
                val alert = builder.create()
                alert.show()
                // The button is fetched after show(), because the dialog's buttons exist only once
                // it is shown.
                val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                button.setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            } else if (pointsArray != null){
                // The reply list replaces arrayOfPoints, and the subset is refilled from it. For
                // example, three records with hasBeenChecked false, true, false leave the first
                // and third in filteredArrayOfPoints.
                arrayOfPoints = pointsArray
                filteredArrayOfPoints.clear()
                for (c in arrayOfPoints) {
                    if (!c.hasBeenChecked) {
                        filteredArrayOfPoints.add(c)
                    }
                }
                if (shoulduseFilteredArray) {
                    populateTableView(filteredArrayOfPoints)
                } else {
                    populateTableView(arrayOfPoints)
                }
            }
        }
    }

    /**
     * Each call builds a new adapter and points the search listener at it. Text already in the
     * search box is not reapplied, so all of clientArray shows until the query changes.
     */
    fun populateTableView(clientArray: ArrayList<ClientObject>) {
        val adapter = PointsRowAdapter(context!!, R.layout.points_row_adapter, clientArray)
        listView.setAdapter(adapter)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Filtering runs asynchronously; the adapter swaps its shown rows when the result
                // is published.
                adapter.filter.filter(newText)
                return false
            }
        })
        // Ends a pull-to-refresh spinner once the new rows are bound.
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Hides action items that belong to other screens. Every id must exist in the current menu, or
     * the isVisible call fails on null.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        if (menu != null) {
            menu.findItem(R.id.action_registration_clear).isVisible = false
            menu.findItem(R.id.action_info_homepage).isVisible = false
            menu.findItem(R.id.action_info_share).isVisible = false
            menu.findItem(R.id.action_registration_submit).isVisible = false
            menu.findItem(R.id.action_realtor_add_rewards).isVisible = false
            menu.findItem(R.id.action_notification_clear).isVisible = false
            menu.findItem(R.id.action_my_points).isVisible = false
            menu.findItem(R.id.action_create_on_hold_points).isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        when (id) {
            // Yes shows only unchecked records, and No shows all of them. Dismissing the dialog
            // any other way leaves the list and the flag unchanged.
            R.id.action_points_filter -> {
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage("Would you like to only show points that are waiting for review? ")
                builder.setTitle("Filter")
                builder.setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        populateTableView(filteredArrayOfPoints)
                        shoulduseFilteredArray = true
                        di.cancel()
                    }
                })
                builder.setNegativeButton("No", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        populateTableView(arrayOfPoints)
                        shoulduseFilteredArray = false
                        di.cancel()
                    }
                })
                val alert = builder.create()
                alert.show()
                val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                button.setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                // Returning true marks the item as handled.
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
