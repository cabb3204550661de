/*
 * Shows a realtor's point records in a searchable list and caches the list and two totals on
 * MainActivity, so a rebuilt view can restore them without a new fetch. onViewCreated reads that
 * cache. When the cache is empty it fetches through NetworkRequests; otherwise it shows the cached
 * list, first appending any record added elsewhere. onDestroyView writes the state back. Both
 * getData and pull-to-refresh finish in populateTableView, which binds a new
 * RealtorsPointsRowAdapter and connects the search box to that adapter's filter. Tapping a row
 * passes the client to MainActivity.loadPointsDetail, and two menu actions open add-rewards or a
 * summary built from the held totals.
 */
package brirerio.obdafen.com.realtorrewardsv2.Realtors

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.SearchView

import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_realtors_points.*

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject

class RealtorsPointsFragment: Fragment() {
    private var mainActivity: MainActivity? = null
    private var networkManager: NetworkRequests = NetworkRequests()
    /**
     * Blocking progress dialog for a fetch; getData builds a new one on every call, and only the
     * fetch callback dismisses it.
     */
    private var HUD: MaterialDialog? = null

    /**
     * Working copy of the cached list; onViewCreated replaces it with MainActivity's list object,
     * so in-place changes also show up in the cache.
     */
    private var arrayOfClients: ArrayList<ClientObject> = arrayListOf()
    private var currentTotal: Int = 0
    private var runningTotal: Int = 0

    /**
     * Saves the list and totals to MainActivity so the next onViewCreated can restore them instead
     * of fetching again.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        mainActivity?.realtorPointsArray = arrayOfClients
        mainActivity?.realtorPointsCurrentTotal = currentTotal
        mainActivity?.realtorPointsRunningTotal = runningTotal
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_realtors_points,container,false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // The host must be a MainActivity, or this cast throws.
        mainActivity = activity as MainActivity
        mainActivity?.changeTitle("${mainActivity?.realtor!!.name}'s Points")

        setupSearchView()

        // These !! reads require MainActivity to hold a non-null list and totals before the screen
        // opens; the title line above also requires a realtor.
        arrayOfClients = mainActivity?.realtorPointsArray!!
        currentTotal = mainActivity?.realtorPointsCurrentTotal!!
        runningTotal = mainActivity?.realtorPointsRunningTotal!!

        // An empty list means nothing is cached yet, so fetch; the fetched list already holds a
        // record just added. Otherwise reuse the cached list.
        if(arrayOfClients.size == 0) {
            mainActivity?.addedClientRecord = null
            getData()
        } else {
            mainActivity?.let {
                if(it.addedClientRecord != null) {
                    arrayOfClients.add(it.addedClientRecord!!)
                    it.realtorPointsArray = arrayOfClients
                    // Clearing the pending record stops it from being appended again the next time
                    // the view is built from this same cached list.
                    it.addedClientRecord = null
                    populateTableView()
                } else {
                    populateTableView()
                }
            }
        }

        listView.isTextFilterEnabled = true
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                mainActivity?.let {
                    // The item comes from the adapter's filtered list, so while a search is active
                    // its position there differs from its index in arrayOfClients, which is what
                    // pageIndex 1 needs.
                    val clientObject: ClientObject = parent.getItemAtPosition(position) as ClientObject

                    // The third argument is false only when the end user's role is 3; indexOf
                    // returns the first equal entry, or -1 if none matches.
                    it.loadPointsDetail(clientObject,
                            true,
                            ManagerHelper.endUser.role != 3,
                            arrayOfClients.indexOf(clientObject),
                            1)
                }
            }
        }

        // A pull-to-refresh reruns the full fetch, including the blocking dialog; the spinner is
        // stopped on error or in populateTableView.
        swipeRefreshLayout.setOnRefreshListener { getData() }
    }

    fun setupSearchView() {
        searchView.setIconifiedByDefault(false)
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = "Search Here"
    }

    fun getData() {
        // The dialog is not cancelable and its progress bar is indeterminate, so the screen stays
        // blocked until the callback dismisses it; companyColor must be a colour string that
        // parseColor accepts.
        HUD = MaterialDialog.Builder(context!!)
                .title("Fetching Data")
                .content("Please Wait")
                .progress(true, 0)
                .cancelable(false)
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .build()
        HUD?.show()

        // Requires a realtor with a non-null uid and an attached context; the callback receives
        // either an error message or the clients and both totals.
        networkManager.getPointsForRealtor(mainActivity?.realtor?.uid!!,
                context!!,
                { clients, currentTotal, runningTotal, errorMessage ->
                    HUD?.dismiss()
                    // A screen left before the reply has no view to show it on.
                    if (view == null) return@getPointsForRealtor

                    // On error the existing list and totals are left untouched, and a
                    // pull-to-refresh spinner stops.
                    errorMessage?.let {
                        swipeRefreshLayout.isRefreshing = false
                        val alertDialog = AlertDialog.Builder(context!!)
                        alertDialog.setMessage(it)
                        alertDialog.setTitle("Error")
                        alertDialog.setPositiveButton("OK") { dialog, _ -> dialog.cancel() }
                        val dialog = alertDialog.create()
                        dialog.show()
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                    } ?: run {
                        // The "this." prefix separates the fields from the callback parameters
                        // with the same names.
                        this.currentTotal = currentTotal
                        this.runningTotal = runningTotal
                        // A null client list keeps the previous list, but the totals are still
                        // replaced.
                        clients?.let { this.arrayOfClients = it }
                        populateTableView()
                    }
                })
    }

    fun populateTableView() {
        // The adapter wraps arrayOfClients directly, so each call rebinds the list view and starts
        // it unfiltered.
        val adapter = RealtorsPointsRowAdapter(context!!, R.layout.realtor_points_row_adapter, arrayOfClients)
        listView.adapter = adapter
        // The query listener is re-registered so typing filters the adapter just created rather
        // than an earlier one.
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Filtering runs asynchronously; the list updates when the adapter publishes its
                // results.
                adapter.filter.filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        if(swipeRefreshLayout.isRefreshing)
            swipeRefreshLayout.isRefreshing = false
    }


    /**
     * Hides these seven items from the activity's menu on this screen; any other item keeps its
     * current visibility.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)

        menu?.apply {
            this.findItem(R.id.action_registration_clear).isVisible = false
            this.findItem(R.id.action_info_homepage).isVisible = false
            this.findItem(R.id.action_info_share).isVisible = false
            this.findItem(R.id.action_registration_submit).isVisible = false
            this.findItem(R.id.action_points_filter).isVisible = false
            this.findItem(R.id.action_notification_clear).isVisible = false
            this.findItem(R.id.action_create_on_hold_points).isVisible = false
        }
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            R.id.action_realtor_add_rewards -> {
                mainActivity?.loadAddRewards()
                return true
            }
            R.id.action_my_points -> {
                mainActivity?.let {
                    // The summary uses the totals from the last successful fetch or from the
                    // cache, not freshly fetched values.
                    it.showMyPoints("${it.realtor.name}'s Points", currentTotal, runningTotal)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
