/*
 * Shows the settings screen inside MainActivity: it labels the signed-in user, wires buttons that
 * hand navigation and sign-out to the host activity, stores a Touch ID toggle in shared
 * preferences, and tints controls with the company color from ManagerHelper. The company-code flow
 * opens an input dialog, shows a non-cancelable progress dialog held in HUD, calls
 * NetworkRequests, and then dismisses the progress dialog and shows an error or success alert,
 * depending on whether the callback receives a message. onPrepareOptionsMenu hides a fixed set of
 * action bar items while this screen is shown.
 */
package brirerio.obdafen.com.realtorrewardsv2.Settings

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests

class SettingsMainFragment : Fragment() {

    /**
     * One request helper per fragment instance, used only by the company-code submission.
     */
    private var networkManager = NetworkRequests()
    /**
     * Null until onViewCreated assigns it, so the safe calls below do nothing if a click could
     * arrive earlier.
     */
    private var mainActivity: MainActivity? = null
    /**
     * Progress dialog from the most recent company-code submission; each OK press replaces it, and
     * the network callback dismisses whichever one is current.
     */
    var HUD: MaterialDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        // A plain cast, so hosting this fragment in any activity other than MainActivity throws
        // ClassCastException here.
        mainActivity = activity as MainActivity

        mainActivity?.changeTitle("Settings")

        val signedinAs: TextView = view.findViewById(R.id.setting_signed_in_aslbl)
        signedinAs.text = "Signed in as: " + ManagerHelper.endUser.fullName

        val notificationButton: Button = view.findViewById(R.id.setting_notificationsbtn)
        notificationButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                mainActivity?.loadNotifications()
            }
        })

        val companycodeButton: Button = view.findViewById(R.id.setting_compnay_codebtn)
        companycodeButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                showCompanyCodesDialog()
            }
        })

        val editProfileButton: Button = view.findViewById(R.id.setting_edit_profilebtn)
        editProfileButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                mainActivity?.loadEditProfile()
            }
        })

        val disclaimerButton: Button = view.findViewById(R.id.setting_rules_disclaimerbtn)
        disclaimerButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                mainActivity?.loadLegalDisclaimer()
            }
        })

        val signoutButton: Button = view.findViewById(R.id.setting_sign_outbtn)
        signoutButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                mainActivity?.signout()
            }
        })

        // The Touch ID row and its companion view are made visible only on API 23 and up; below
        // that they keep the visibility set in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            val touchIDLayout: LinearLayout = view.findViewById(R.id.setting_touch_id_layout)
            touchIDLayout.visibility = View.VISIBLE
            view.findViewById<View>(R.id.setting_touch_id_view).visibility = View.VISIBLE
        }

        // context!! relies on the fragment being attached, which holds during onViewCreated.
        val sharedPreferences = context!!.getSharedPreferences("myPref",Context.MODE_PRIVATE)

        val switchTouchID: Switch = view.findViewById(R.id.setting_touch_idbtn)
        // The switch shows the stored "TouchID" value, which is off when the key has never been
        // written.
        switchTouchID.isChecked = sharedPreferences.getBoolean("TouchID",false)

        // The listener is attached after isChecked is set, so loading the saved state does not
        // trigger a write back.
        view.findViewById<Switch>(R.id.setting_touch_idbtn).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // apply() saves asynchronously, so each toggle is persisted without blocking the
                // click.
                sharedPreferences.edit().putBoolean("TouchID",isChecked).apply()
            }
        })

        val versionString: String = "Version 2.1.3 Build (22)"
        val versionlbl  : TextView = view.findViewById(R.id.setting_versionlbl)
        versionlbl.text = versionString

        val signout: Button = view.findViewById(R.id.setting_sign_outbtn)
        // Color.parseColor throws IllegalArgumentException if companyColor is not a valid color
        // string such as "#RRGGBB", which would crash the screen here and in every tint below.
        signout.setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))



        // The link tint is applied only on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            switchTouchID.setLinkTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
        }


    }

    /**
     * Builds an AlertDialog whose content is a single EditText; OK submits the typed code and
     * Cancel just closes the dialog.
     */
    fun showCompanyCodesDialog(){



        val editText = EditText(activity)
        editText.hint = "Enter Company Code"

        val alertDialog = AlertDialog.Builder(context!!)
        alertDialog.setMessage("Enter the company code from the inviting company.")
        alertDialog.setTitle("Company Code")
        alertDialog.setPositiveButton("OK",
                DialogInterface.OnClickListener { dialog, which ->
                    var enteredCompanyCode = editText.text.toString()
                    // An indeterminate, non-cancelable progress dialog, so the user cannot dismiss
                    // it until the network callback runs.
                    val alertDialogBuilder: MaterialDialog.Builder = MaterialDialog.Builder(context!!)
                            .title("Adding Compnay")
                            .content("Please Wait")
                            .progress(true,0)
                            .cancelable(false)
                            .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                    HUD = alertDialogBuilder.build()
                    HUD?.show()
                    // The callback receives a nullable message: non-null is treated as an error
                    // text to display, and null as success.
                    networkManager.addCompanyCodeToUser(enteredCompanyCode,context!!, {
                        // Both branches dismiss HUD first so the progress dialog never stays under
                        // the result alert.
                        if (it != null){
                            HUD?.dismiss()
                            val alertDialog = AlertDialog.Builder(context!!)
                            alertDialog.setMessage(it)
                            alertDialog.setTitle("Error")
                            alertDialog.setPositiveButton("OK",
                                    DialogInterface.OnClickListener { dialog, which ->
                                        dialog.cancel()
                                    })
                            val dialog = alertDialog.create()
                            dialog.show()
                            // getButton returns null until the dialog has been shown, so the tint
                            // must follow show().
                            val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            ok.setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                        } else {
                            HUD?.dismiss()
                            val alertDialog = AlertDialog.Builder(context!!)
                            alertDialog.setMessage("A new company has just been added to your account. You can now switch companies at the login screen.")
                            alertDialog.setTitle("Company Added")
                            alertDialog.setPositiveButton("OK",
                                    DialogInterface.OnClickListener { dialog, which ->
                                        dialog.cancel()
                                    })
                            val dialog = alertDialog.create()
                            dialog.show()
                            val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            ok.setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                        }
                    })
                })

        alertDialog.setNegativeButton("Cancel",
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.cancel()
                })
        // The EditText becomes the dialog body below the message; an empty entry is still sent as
        // an empty string.
        alertDialog.setView(editText)

        val dialog = alertDialog.create()
        dialog.show()
        // As with the result alerts, the buttons exist only after show(), so both are tinted
        // afterwards.
        val cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        cancel.setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        ok.setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))





    }

    /**
     * Every listed id must exist in the menu, because findItem returns null for an unknown id and
     * setting isVisible on that null would throw.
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
        // The when has no branches, so every selection falls through to the default handling.
        when(item?.itemId){

        }
        return super.onOptionsItemSelected(item)
    }


}
