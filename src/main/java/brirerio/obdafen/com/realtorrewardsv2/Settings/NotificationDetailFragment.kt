/*
 * Shows the notification currently held by MainActivity: its date becomes the screen title, and
 * its title and body fill two labels. The only handled menu action clears it in one step: it sends
 * a request through NetworkRequests, removes the notification from the activity and goes back one
 * screen.
 */
package brirerio.obdafen.com.realtorrewardsv2.Settings

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obdafen.brirerio.R

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests

/**
 * A simple [Fragment] subclass.
 */
class NotificationDetailFragment : Fragment() {

    private var mainActivity: MainActivity? = null
    private val networkManager = NetworkRequests()


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notification_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setHasOptionsMenu(true)

        this.mainActivity = activity as MainActivity
        // MainActivity.notification must be set before this fragment is shown; the !! throws
        // NullPointerException otherwise, here and in the two labels below.
        mainActivity?.changeTitle(this.mainActivity?.notification!!.date)

        this.view!!.findViewById<TextView>(R.id.notification_detail_titlelbl).text = this.mainActivity?.notification!!.title
        this.view!!.findViewById<TextView>(R.id.notification_detail_bodylbl).text = this.mainActivity?.notification!!.body

    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // Unlike the other action items, action_notification_clear is left visible, and it is the
        // one item handled in onOptionsItemSelected.
        if (menu != null) {
            // registration
            menu.findItem(R.id.action_registration_clear).isVisible = false

            // information
            menu.findItem(R.id.action_info_homepage).isVisible = false
            menu.findItem(R.id.action_info_share).isVisible = false

            // submit registration
            menu.findItem(R.id.action_registration_submit).isVisible = false

            // realtor add rewards
            menu.findItem(R.id.action_realtor_add_rewards).isVisible = false

            // points filter
            menu.findItem(R.id.action_points_filter).isVisible = false

            // points
            menu.findItem(R.id.action_my_points).isVisible = false

            // on hold points
            menu.findItem(R.id.action_create_on_hold_points).isVisible = false

        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            R.id.action_notification_clear -> {
                // The empty callback means nothing here reacts to the request's outcome; the local
                // deletion and navigation below run regardless of it.
                this.networkManager.clearNotification(this.mainActivity?.notification!!.uid, context!!, {})
                this.mainActivity?.deleteNotification()
                this.mainActivity?.goBackOneFragment()
                // Returning true marks the item as consumed, so the base class does not see it.
                return true
            }
        }

        // Any other item, and a null item, goes to the base class.
        return super.onOptionsItemSelected(item)
    }
}
