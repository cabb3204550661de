/*
 * Shows a searchable, pull-to-refresh list of realtors, keeping the loaded list on MainActivity
 * between visits. onViewCreated resets the activity's point totals, then shows the stored list or
 * fetches one when it is empty. getData shows a blocking progress dialog and calls
 * NetworkRequests. Its callback either shows an error dialog or calls populateTableView.
 * populateTableView builds a fresh adapter and wires the search box to that adapter's filter. A
 * tapped row and the on-hold menu action both hand control back to MainActivity.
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
import android.widget.SearchView
import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R
import kotlinx.android.synthetic.main.fragment_realtors.*
import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.objects.RealtorObject

class RealtorsFragment : Fragment() {

    private var HUD: MaterialDialog? = null
    private var mainActivity: MainActivity? = null
    private var arrayOfRealtors = ArrayList<RealtorObject>()
    private var networkManager : NetworkRequests = NetworkRequests()

    override fun onDestroyView() {
        super.onDestroyView()
        // Stores the list on the activity, so the next time this view is created it skips the
        // network fetch.
        mainActivity?.realtorsArray = arrayOfRealtors
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_realtors, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        mainActivity = (activity as MainActivity)
        mainActivity?.changeTitle("Realtors")

        setupSearchView()

        // Clears the point selection and both totals on the activity each time the realtor list is
        // shown.
        mainActivity?.realtorPointsArray = arrayListOf()
        mainActivity?.realtorPointsCurrentTotal = 0
        mainActivity?.realtorPointsRunningTotal = 0

        // The !! throws if the activity's list is null; the fragment relies on MainActivity always
        // holding a list.
        arrayOfRealtors = mainActivity?.realtorsArray!!

        // An empty stored list means nothing was loaded yet, so a server reply with no realtors is
        // fetched again on the next visit.
        if (arrayOfRealtors.size == 0) {
            getData()
        } else {
            populateTableView()
        }

        listView.isTextFilterEnabled = true
        // The item is looked up through the list rather than by indexing arrayOfRealtors, so it
        // comes from the adapter.
        listView.setOnItemClickListener { parent, view, position, id ->
            mainActivity?.loadRealtorPoints(parent.getItemAtPosition(position) as RealtorObject)
        }

        //swipe refresh
        swipeRefreshLayout.setOnRefreshListener {
            // Pull-to-refresh reuses the full fetch, so the progress dialog appears over the
            // spinner too.
            getData()
        }
    }

    fun setupSearchView() {
        searchView.isIconifiedByDefault = false
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = "Search Here"
    }

    fun getData() {
        // The dialog can't be cancelled, so the user waits until the network callback dismisses
        // it.
        HUD = MaterialDialog.Builder(context!!).title("Fetching Data").content("Please Wait")
                .progress(true, 0).cancelable(false).widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor)).build()
        HUD?.show()

        networkManager.getAllRealtors(context!!){result, errorMessage ->
            HUD?.dismiss()
            // A screen left before the reply has no view to show it on.
            if (view == null) return@getAllRealtors
            if (errorMessage != null) {
                // The error path never reaches populateTableView, so a pull-to-refresh spinner stops here.
                swipeRefreshLayout.isRefreshing = false
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(errorMessage)
                        .setTitle("Error")
                builder.setPositiveButton("OK") { dialog, id ->
                    dialog.cancel()
                }

                val dialog = builder.create()
                dialog.show()
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            } else {
                if (result != null){
                    // A reply with no error and no result keeps the previous list, which is still
                    // redrawn below.
                    arrayOfRealtors = result
                }
                populateTableView()
            }
        }
    }

    private fun populateTableView() {
        // A new adapter is built on every load, and the query listener is replaced so searches
        // filter this adapter and not a stale one.
        val profileAdapter = RealtorsRowAdapter(context!!, R.layout.realtors_row_adapter, arrayOfRealtors)
        listView.adapter = profileAdapter
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView itself.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                profileAdapter.filter.filter(newText)
                return false
            }
        })

        if (swipeRefreshLayout.isRefreshing)
            swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Hides the listed actions on this screen; other items, such as the on-hold action, keep their
     * visibility.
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
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the on-hold action is handled here; any other item goes to the default handling.
        when (item?.itemId) {
            R.id.action_create_on_hold_points -> {
                mainActivity?.loadOnHoldPoints()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
