/*
 * Shows the user's submitted client entries in a searchable, pull-to-refresh list, and keeps that
 * list and two point totals across view recreation by copying them into the hosting MainActivity.
 * onViewCreated reads the cached values back; an empty list starts getData, which shows a blocking
 * progress dialog, calls getMySubmittedPoints, and on success stores the totals and list before
 * populateTableView builds the adapter and wires the search box to its filter. onDestroyView
 * writes the state back, so the next view starts from it instead of fetching again.
 */
package brirerio.obdafen.com.realtorrewardsv2.Submitted

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SearchView

import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.Points.PointsRowAdapter
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject

class SubmittedFragment : Fragment() {

    /**
     * Assigned in onViewCreated; until then it is null, so the safe calls in onDestroyView write
     * nothing.
     */
    private var mainActivity: MainActivity? = null
    /**
     * Replaced as a whole by each successful fetch, and handed to and taken from MainActivity's
     * submittedArray as the same list reference.
     */
    private var arrayOfSubmitted: ArrayList<ClientObject> = ArrayList()
    private var HUD: MaterialDialog? = null
    private var networkManager: NetworkRequests = NetworkRequests()
    /**
     * Both totals come from the last successful fetch or the MainActivity cache, and are passed on
     * by the My Points menu action.
     */
    private var currentTotal: Int = 0
    private var runningTotal: Int = 0

    override fun onDestroyView() {
        super.onDestroyView()

        // Runs on every view teardown, including when the user opens a detail screen, so coming
        // back redraws from this cache without a network call.
        mainActivity?.submittedArray = arrayOfSubmitted
        mainActivity?.submittedCurrentTotal = currentTotal
        mainActivity?.submittedRunningTotal = runningTotal

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_submitted, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.setHasOptionsMenu(true)

        // Throws ClassCastException if the fragment is hosted by any other activity.
        mainActivity = activity as MainActivity
        mainActivity?.changeTitle("Submitted")

        setupSearchView()

        // The !! calls throw if MainActivity holds null for any of these values.
        arrayOfSubmitted = mainActivity?.submittedArray!!
        currentTotal = mainActivity?.submittedCurrentTotal!!
        runningTotal = mainActivity?.submittedRunningTotal!!

        // For example, a first visit with an empty cache fetches, while a return with 5 cached
        // entries only rebuilds the adapter; a fetch that comes back empty means every new view
        // fetches again.
        if (arrayOfSubmitted.size == 0) {
            getData()
        } else {
            populateTableView()
        }

        this.view!!.findViewById<ListView>(R.id.listView).isTextFilterEnabled = true

        // The clicked object comes from the adapter, so with a search active position is its index
        // in the rows shown; its index in arrayOfSubmitted is what pageIndex 3 needs.
        this.view!!.findViewById<ListView>(R.id.listView).setOnItemClickListener { parent, _, position, _ ->
            mainActivity?.loadPointsDetail(parent.getItemAtPosition(position) as ClientObject, true, false, arrayOfSubmitted.indexOf(parent.getItemAtPosition(position)), 3)
        }

        // A refresh reruns the full getData path, progress dialog included; the spinner is stopped
        // in populateTableView or in the error branch.
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { getData() }
    }

    fun setupSearchView() {
        // The query listener is attached only in populateTableView, so text typed before the first
        // data arrives filters nothing.
        view!!.findViewById<SearchView>(R.id.searchView).isIconifiedByDefault = false
        view!!.findViewById<SearchView>(R.id.searchView).isSubmitButtonEnabled = true
        view!!.findViewById<SearchView>(R.id.searchView).queryHint = "Search Here"
    }

    fun getData() {
        // cancelable(false) keeps the dialog up until the callback dismisses it; parseColor throws
        // IllegalArgumentException if companyColor is not a valid color string.
        HUD = MaterialDialog.Builder(context!!)
                .title("Fetching Data")
                .content("Please Wait")
                .progress(true, 0)
                .cancelable(false)
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor)).build()
        HUD?.show()

        // The callback carries either an error message or the data; the dialog is dismissed first
        // on both paths.
        networkManager.getMySubmittedPoints(context!!) { array: ArrayList<ClientObject>?, current: Int, running: Int, error: String? ->
            HUD?.dismiss()
            // A screen left before the reply has no view to show it on.
            if (view == null) return@getMySubmittedPoints
            if (error != null) {
                // The error path never reaches populateTableView, so a pull-to-refresh spinner stops here.
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(error)
                builder.setTitle("Error")
                builder.setPositiveButton("OK") { dialog, _ ->
                    dialog.cancel()
                }

                val dialog = builder.create()
                dialog.show()
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            } else {
                // The totals are updated even when array is null, in which case the previous list
                // stays and the adapter is still rebuilt.
                currentTotal = current
                runningTotal = running
                if (array != null) {
                    arrayOfSubmitted = array
                }
                populateTableView()
            }
        }
    }

    fun populateTableView() {
        // A new adapter is made on each call, and the query listener below captures this instance,
        // so both are replaced together.
        val adapter = PointsRowAdapter(context!!, R.layout.submitted_row_adapter, arrayOfSubmitted)
        view!!.findViewById<ListView>(R.id.listView).adapter = adapter
        view!!.findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Filtering runs asynchronously and the list updates when results publish;
                // returning false leaves the SearchView's default handling in place.
                adapter.filter.filter(newText)
                return false
            }
        })

        if (view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

    /**
     * The options menu is shared by the activity, so items that belong to other screens are hidden
     * here each time it is prepared.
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
            menu.findItem(R.id.action_create_on_hold_points).isVisible = false
        }
    }

    /**
     * Only My Points is handled here, using the totals held at the moment of the tap; every other
     * item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            if (item.itemId == R.id.action_my_points) {
                mainActivity?.showMyPoints("My Points", currentTotal, runningTotal)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
