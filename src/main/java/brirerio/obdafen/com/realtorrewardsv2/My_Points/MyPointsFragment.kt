/*
 * Shows the user's point entries in a list with a search box that filters them by client name.
 * When the view is created it restores the list and both totals cached on MainActivity, and it
 * fetches from the network only when that cached list is empty. Swipe-to-refresh fetches again.
 * Each result is handed to a new MyPointsRowAdapter, and the search listener is rebound to that
 * adapter. onDestroyView writes the list and totals back to the activity, so a recreated view
 * reuses them instead of loading again.
 */
package brirerio.obdafen.com.realtorrewardsv2.My_Points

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

import kotlinx.android.synthetic.main.fragment_my_points.*

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject

class MyPointsFragment : Fragment(){


    private val networkManager = NetworkRequests()
    private var mainActivity: MainActivity? = null
    private var HUD : MaterialDialog? = null
    private var arrayOfMyPoints = arrayListOf<ClientObject>()
    /**
     * Both totals are overwritten from the activity in onViewCreated and by each successful fetch.
     * They are read only by the options menu handler and onDestroyView, and stay 0 until one of
     * those sources sets them.
     */
    private var currentTotal = 0
    private var runningTotal = 0


    override fun onDestroyView() {
        super.onDestroyView()
        // Keep the loaded points on the activity so they survive the view being recreated
        mainActivity?.myPointsArray =  arrayOfMyPoints
        mainActivity?.myPointCurrentTotal =  currentTotal
        mainActivity?.myPointRunningTotal =  runningTotal

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_points, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // The cast throws if the host is not a MainActivity. The `!!` reads below also throw if
        // the activity has left those fields null.
        this.mainActivity = activity as MainActivity
        mainActivity?.changeTitle("My Points")
        setupSearchView()

        // The cache is restored before the size check. An empty cached list, from a first visit or
        // a fetch that returned no entries, therefore always triggers a network load.
        arrayOfMyPoints = mainActivity?.myPointsArray!!
        currentTotal = mainActivity?.myPointCurrentTotal!!
        runningTotal = mainActivity?.myPointRunningTotal!!

        if (arrayOfMyPoints.size == 0) {
            getData()
        } else {
            populateTableView()
        }

        listView.setTextFilterEnabled(true)
        // getItemAtPosition is answered from the adapter's filtered list, so the item and position
        // passed on refer to what is currently shown.
        listView.setOnItemClickListener { parent, view, position, id ->
            mainActivity?.loadPointsDetail(parent.getItemAtPosition(position) as ClientObject,false,false,position,4)
        }

        // A refresh runs getData, which also shows the blocking progress dialog. The swipe spinner
        // is cleared on both the error and the success path.
        swipeRefreshLayout.setOnRefreshListener { getData() }

    }

    fun setupSearchView() {

        searchView.setIconifiedByDefault(false)
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = "Search Here"

    }


    fun getData() {

        // The dialog cannot be cancelled, so the screen stays blocked until the callback dismisses
        // it. Color.parseColor throws if companyColor is not a colour string it accepts.
        HUD = MaterialDialog.Builder(context!!)
                .title("Fetching Data")
                .content("Please Wait")
                .progress(true, 0)
                .cancelable(false)
                .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                .build()

        HUD?.show()
        networkManager.getUserPoints(context!!) {
            points, current, running, error ->

            HUD?.dismiss()
            // A screen left before the reply has no view to show it on.
            if (view == null) return@getUserPoints

            // On error, the list and totals keep their previous values and only an alert is shown.
            if(error != null) {

                val builder = AlertDialog.Builder(this.context!!)

                builder.setMessage(error)
                builder.setTitle("Error")
                builder.setPositiveButton("OK") { dialog, _ ->
                    dialog.cancel()
                }

                val alert = builder.create()
                alert.show()

                val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                button.setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))

                if(swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }


            } else {

                // On success both totals are always replaced. A null list keeps the previous
                // array, and the table is rebuilt either way.
                currentTotal = current
                runningTotal = running

                if (points != null) {
                    arrayOfMyPoints = points
                }
                populateTableView()

            }
        }

    }


    /**
     * A new adapter is built over the full arrayOfMyPoints each time. Text already typed in the
     * search view is not reapplied to it until the query changes.
     */
    fun populateTableView() {

        val adapter = MyPointsRowAdapter(context!!, R.layout.my_points_row_adapter, arrayOfMyPoints)
        listView.adapter = adapter

        // The listener captures this particular adapter, so it must be rebound after every rebuild
        // for search to act on the list being shown. Returning false from both callbacks leaves
        // the SearchView's default handling in place.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapter.filter.filter(newText)
                return false
            }
        })
        if(swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }

    }

    /**
     * Hides eight items of the activity's shared menu on this screen. All other items keep the
     * visibility the menu gives them.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)

        if(menu != null) {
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
     * action_my_points passes the totals from the last restore or successful fetch to the
     * activity. Any other item falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if (item.itemId == R.id.action_my_points) {
                mainActivity?.showMyPoints("My Points", currentTotal, runningTotal)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
