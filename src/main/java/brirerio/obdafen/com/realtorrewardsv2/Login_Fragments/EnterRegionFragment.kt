/*
 * Lets the user choose a region during login, saves it to the current user, then opens the main
 * app. On view creation a non-cancelable progress dialog stays up while FirebaseManager loads the
 * regions into two lists, one of region objects and one of their names. The select button opens a
 * single-choice list built from the names, and a choice stores the matching RegionObject. The
 * continue button writes that region's name onto ManagerHelper.endUser, sends it through
 * NetworkRequests.updateUser and, on success, calls loadMainApp.
 */
package brirerio.obdafen.com.realtorrewardsv2.Login_Fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R

import brirerio.obdafen.com.realtorrewardsv2.Activities.LogInActivity
import brirerio.obdafen.com.realtorrewardsv2.FirebaseManager
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.objects.RegionObject

class EnterRegionFragment : Fragment() {
    private var HUD : MaterialDialog? = null
    private var loginActivity: LogInActivity? = null
    /**
     * Region objects and their names are filled in the same order; the picker shows only the names
     * and maps a choice back to an object by comparing names.
     */
    private var arrayOfRegions = ArrayList<RegionObject>()
    private var arrayOfRegionNames = ArrayList<String>()
    /**
     * saveRegion treats this placeholder as no selection only while its name is empty.
     */
    private var selectedRegion : RegionObject = RegionObject()
    private val networkManager = NetworkRequests()
    private val firebaseManager = FirebaseManager()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_enter_region, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if this fragment is hosted by any activity other than LogInActivity.
        loginActivity = activity as LogInActivity
        HUD = MaterialDialog.Builder(context!!)
                .title("Retrieving Regions")
                .content("Please Wait")
                .progress(true, 0)
                .cancelable(false)
                .build()
        HUD?.show()
        // The progress dialog is dismissed before either branch runs. An error takes precedence
        // over any data. If both values are null, nothing is filled and the picker opens with no
        // items.
        firebaseManager.getRegions(null) { arrayRegions, error ->
            HUD?.dismiss()
            when {
                error != null -> {
                    val builder = AlertDialog.Builder(context!!)
                    builder.setMessage(error.localizedMessage)
                    builder.setTitle("Error")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.cancel()
                    }
                    builder.create().show()
                }
                arrayRegions != null -> {
                    arrayOfRegions = arrayRegions
                    // Names are appended rather than assigned, in the same order as arrayRegions.
                    for (i in arrayRegions){
                        arrayOfRegionNames.add(i.name)
                    }
                }
            }
        }

        view.findViewById<Button>(R.id.select_region_btn).setOnClickListener {
            showPicker()
        }
        view.findViewById<Button>(R.id.select_region_continuebtn).setOnClickListener {
            saveRegion()
        }
    }
    fun showPicker() {
        // The list opens with index 0 preselected, so pressing Select without tapping an item
        // still picks the first region.
        MaterialDialog.Builder(context!!)
                .title("Select A Region")
                .items(arrayOfRegionNames)
                .itemsCallbackSingleChoice(0, object : MaterialDialog.ListCallbackSingleChoice {
                    // Matching is by display text. If two regions share a name, the later one in
                    // the list is kept. If the list is empty, nothing is selected.
                    override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence): Boolean {
                        for(i in arrayOfRegions){
                            if(i.name == text){
                                selectedRegion = i
                                view!!.findViewById<Button>(R.id.select_region_btn).text = text
                            }
                        }
                        return true
                    }
                })
                .positiveText("Select")
                .show()
    }
    fun saveRegion(){
        // Without this guard, an empty region name would be sent to the server.
        if(selectedRegion.name.isEmpty()) {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage("Please select a region to continue.")
            builder.setTitle("No Region Selected")
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.cancel()
            }
            builder.create().show()
            return
        }
        HUD = MaterialDialog.Builder(context!!)
                .title("Saving Region")
                .content("Please Wait")
                .progress(true, 0)
                .build()
        HUD?.show()
        // The shared user object is changed before the request, so the new region stays in memory
        // even if the update fails.
        val user = ManagerHelper.endUser
        user.region = selectedRegion.name
        networkManager.updateUser(user, null, context!!) { error ->
            HUD?.dismiss()
            // A null error means success. Only then does control pass to the activity.
            if(error != null) {
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(error)
                builder.setTitle("Error")
                builder.setPositiveButton("OK") { dialog, _ ->
                    dialog.cancel()
                }
                builder.create().show()
            } else {
                loginActivity?.loadMainApp()
            }
        }
    }
}
