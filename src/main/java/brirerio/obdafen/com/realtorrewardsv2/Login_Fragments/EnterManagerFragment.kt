/*
 * Lets a signed-in user pick their manager from a list fetched from the server, then saves that
 * choice on the user before entering the main app. onViewCreated starts the fetch behind a
 * non-cancelable progress dialog and fills arrayOfManagers and a parallel name list. The picker
 * maps a chosen name back to its ManagerObject. saveManager writes that object's uid to
 * ManagerHelper.endUser and calls updateUser. Only an update that returns no error hands control
 * to LogInActivity.loadMainApp.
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
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.objects.ManagerObject

class EnterManagerFragment : Fragment() {

    //vars
    private var loginActivity : LogInActivity? = null
    private var HUD: MaterialDialog? = null
    private var arrayOfManagers: java.util.ArrayList<ManagerObject> = arrayListOf()
    /**
     * Names in the same order as arrayOfManagers; the picker shows these and matches the chosen
     * text back by name.
     */
    private var arrayOfManagersNames: java.util.ArrayList<String> = arrayListOf()
    /**
     * Starts as a default ManagerObject; saveManager treats an empty name as nothing chosen.
     */
    private var selectedManager: ManagerObject = ManagerObject()

    private val networkManager = NetworkRequests()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_enter_manager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //get activity
        loginActivity = activity as LogInActivity

        //Load managers
        HUD = MaterialDialog.Builder(context!!)
                .title("Retrieving Managers")
                .content("Please Wait")
                .progress(true, 0)
                .cancelable(false)
                .build()
        // The dialog cannot be cancelled, so the user waits until getManagers calls back.
        HUD?.show()
        networkManager.getManagers(context!!){ managers, error ->

            HUD?.dismiss()

            // The callback is expected to carry either an error message or a list; if both are
            // null, nothing is stored and the picker stays empty.
            if ( error != null) {
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(error)
                builder.setTitle("Error")
                builder.setPositiveButton("OK"){dialog, which ->
                    dialog.cancel()
                }
                builder.create().show()
            } else if (managers != null){
                arrayOfManagers = managers
                for (manager in managers) {
                    arrayOfManagersNames.add(manager.name)
                }
            }

        }

        view.findViewById<Button>(R.id.select_manager_btn).setOnClickListener({
            // If the button is tapped before the fetch returns, the picker opens with no items.
            showPicker()
        })

        view.findViewById<Button>(R.id.select_manager_continuebtn).setOnClickListener({
            saveManager()
        })
    }

    fun showPicker(){
        MaterialDialog.Builder(context!!)
                .title("Select A Manager")
                .items(arrayOfManagersNames)
                .itemsCallbackSingleChoice(0, { _, _, _, sequence ->
                    for (manager in arrayOfManagers) {
                        // Matches on display name, not uid; the loop has no break, so with two
                        // managers of the same name the last one wins.
                        if (manager.name == sequence) {
                            selectedManager = manager
                            view!!.findViewById<Button>(R.id.select_manager_btn).text = sequence
                        }
                    }
                    // Returning true lets the tapped choice be accepted.
                    true
                })
                .positiveText("Select")
                .show()
    }

    fun saveManager() {
        // Stops the save before any manager is picked, because the uid sent would otherwise come
        // from the default object.
        if (selectedManager.name.length == 0){
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage("Please select a manager to continue.")
            builder.setTitle("No Manager Selected")
            builder.setPositiveButton("OK"){dialog, which ->
                dialog.cancel()
            }
            builder.create().show()
            return
        }

        HUD = MaterialDialog.Builder(context!!)
                .title("Saving Managers")
                .content("Please Wait")
                .progress(true, 0)
                .build()
        HUD?.show()
        val user = ManagerHelper.endUser
        user.managerUID = selectedManager.uid
        // The second argument is passed as null; the callback receives an error message, or null
        // on success.
        networkManager.updateUser(user, null, context!!) {
            HUD?.dismiss()
            if (it != null) {
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(it)
                builder.setTitle("Error")
                builder.setPositiveButton("OK"){dialog, which ->
                    dialog.cancel()
                }
                builder.create().show()
            } else{
                // Reached only when updateUser reports no error.
                loginActivity?.loadMainApp()
            }
        }
    }
}
