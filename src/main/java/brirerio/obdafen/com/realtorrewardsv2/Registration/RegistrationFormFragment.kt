/*
 * Shows a client registration form whose sections are hidden or required by per-company rules,
 * fills its pick lists from FirebaseManager and NetworkRequests, and hands the filled form to
 * MainActivity for submission. onViewCreated loads or reuses the rules, operating states and
 * acting capacities kept in ManagerHelper, starts a fresh sales people fetch, resets every field,
 * and wires each picker button to a single-choice MaterialDialog that writes the chosen value into
 * that button's text. Those button texts, the EditTexts and selectedConsultant are the only record
 * of the user's input. reviewFields reads them back, stops at the first required one left empty,
 * and otherwise copies them into an HTMLObject. Every helper reaches the layout through view!!, so
 * none may run before onViewCreated or after the view is destroyed.
 */
package brirerio.obdafen.com.realtorrewardsv2.Registration

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.obdafen.brirerio.R

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.AlertHelper
import brirerio.obdafen.com.realtorrewardsv2.FirebaseManager
import brirerio.obdafen.com.realtorrewardsv2.ManagerHelper
import brirerio.obdafen.com.realtorrewardsv2.NetworkRequests
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientRegistrationRulesObject
import brirerio.obdafen.com.realtorrewardsv2.objects.HTMLObject
import brirerio.obdafen.com.realtorrewardsv2.objects.SalesObject

/**
 * Must be hosted by MainActivity: onViewCreated casts activity to it with a plain cast, which
 * throws ClassCastException under any other activity.
 */
class RegistrationFormFragment : Fragment() {

    /**
     * Set in onViewCreated and used only through safe calls, so title changes, the date picker and
     * submission silently do nothing while it is null.
     */
    private var mainActivity: MainActivity? = null
    private var datePicker: DatePicker? = null

    /**
     * Starts as a default object and is replaced by the fetched or cached rules. Each rule is a
     * map read by the keys "display" and "requirement". A missing key or a value that is not a
     * Boolean counts as false, so {"display": "true"} hides a section just as {"display": false}
     * does.
     */
    private var rules : ClientRegistrationRulesObject = ClientRegistrationRulesObject()
    private var HUD: MaterialDialog ?= null

    /**
     * Replaced wholesale by each successful getSalesPeople result; its order defines the indices
     * that the consultant picker maps back to a SalesObject.
     */
    private var arrayOfSales : ArrayList<SalesObject> = ArrayList()
    private var arrayOfSalesNames : ArrayList<String> = ArrayList()
    /**
     * Filled from ManagerHelper.actingAs or from the getActingAs callback. The acting capacity
     * picker reads it when the button is tapped, so a tap before the fetch returns shows an empty
     * list.
     */
    private var arrayOfActingCapacitys : ArrayList<String> = ArrayList()

    /**
     * Holds the consultant picked in the dialog; a fresh SalesObject() stands for no choice. It
     * travels alongside the consultant button text: both are set together in
     * showNewHomeConsultantPicker and reset together in clearAllFields.
     */
    private var selectedConsultant : SalesObject = SalesObject()

    /**
     * Each fragment instance makes its own request helpers; the results that outlive the fragment
     * are kept in ManagerHelper, not here.
     */
    private var networkManager = NetworkRequests()
    private var firebaseManager = FirebaseManager()

    private var alertHelper = AlertHelper()

    /**
     * These serve both as dialog titles and as button hints. Because clearAllFields sets them as
     * hints while the button text stays empty, an untouched picker button reads as "" and
     * reviewFields treats it as missing.
     */
    private val priceRangeString : String = "Select a Range"
    private val clientBedroomString : String = "Select # of Bedrooms"
    private val clientBathroomString : String = "Select # of Bathrooms"
    private val licensedStateString : String = "Select a State"
    private val actingCapacityString : String = "Select Acting Capacity"
    private val companyConsultantString : String = "Select Consultant"

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_registration_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Without this the fragment never receives onPrepareOptionsMenu or onOptionsItemSelected,
        // so neither the hidden menu items nor the clear action would take effect.
        this.setHasOptionsMenu(true)

        // The cast happens before any fetch starts, so mainActivity is already set when the
        // callbacks and button listeners below run.
        mainActivity = activity as MainActivity
        mainActivity?.changeTitle("Registration")

        // The rules are fetched once per sign-in and kept in ManagerHelper for later visits. When
        // they have to be fetched, sections are hidden only once the callback arrives. Until then,
        // reviewFields checks against the default ClientRegistrationRulesObject.
        if (ManagerHelper.clientRegistrationRules == null)
        {
            firebaseManager.getClientRegistrationRules { rulesObject, e ->

                if (e != null)
                {
                    // This runs inside an asynchronous callback. A fragment that has left its
                    // screen by then shows nothing.
                    AlertDialog.Builder(context ?: return@getClientRegistrationRules).apply {
                        setMessage(e.localizedMessage)
                        setTitle("Error")
                        setPositiveButton("OK", RegistrationFormCancelListener)
                        }.create().apply {
                            show()
                            // getButton is called only after show(), because the dialog's buttons
                            // exist once it is shown. Color.parseColor throws
                            // IllegalArgumentException if companyColor is not a colour string it
                            // accepts, such as # followed by hex digits.
                            this.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                        }
                }
                else
                {
                    // A null result with no error is cached as null, so the null check above stays
                    // true and the next visit fetches again.
                    ManagerHelper.clientRegistrationRules = rulesObject
                    // A company without rules keeps the default object, which displays no section.
                    rules = rulesObject ?: rules

                    // If the user left before the callback ran there is no view, and
                    // setupAccordingToRules would throw on view!!. The rules are already cached,
                    // so the next onViewCreated finds them in ManagerHelper and applies them at
                    // once.
                    if (this.view != null) setupAccordingToRules()
                }
            }
        }
        else
        {
            // The null check above makes this cast succeed. Cached rules are applied immediately
            // because no callback has to be awaited.
            rules = ManagerHelper.clientRegistrationRules as ClientRegistrationRulesObject
            setupAccordingToRules()
        }

        // Emptiness, not null, marks a missing cache, so a server that returns an empty list is
        // asked again on every visit. No local copy is kept: showLicensedStatePicker reads
        // ManagerHelper.operateInState directly when tapped.
        if (ManagerHelper.operateInState.isEmpty())
        {
            firebaseManager.getOperatingStates { returnedData, e ->

                if (e != null)
                {
                    AlertDialog.Builder(context ?: return@getOperatingStates).apply {
                        setMessage(e.localizedMessage)
                        setTitle("Error")
                        setPositiveButton("OK", RegistrationFormCancelListener)
                    }.create().apply{
                        show()
                        this.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
                    }
                }
                else
                {
                    // Stored only in the shared cache, which is where the licensed state picker
                    // looks.
                    ManagerHelper.operateInState = returnedData
                }
            }
        }


        // Same caching as the operating states, except that the result is also copied into
        // arrayOfActingCapacitys, the list the picker actually reads.
        if (ManagerHelper.actingAs.isEmpty())
        {
            firebaseManager.getActingAs { returnedData, e ->

                if (e != null)
                {
                    AlertDialog.Builder(context ?: return@getActingAs).apply {
                        setMessage(e.localizedMessage)
                        setTitle("Error")
                        setPositiveButton("OK", RegistrationFormCancelListener)
                    }.create().apply{
                        show()
                        this.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))}
                }
                else
                {
                    ManagerHelper.actingAs = returnedData
                    // Assigned inside the callback, so the picker sees the list only once this
                    // fetch has finished.
                    arrayOfActingCapacitys = returnedData

                }
            }
        }
        else
        {
            arrayOfActingCapacitys = ManagerHelper.actingAs
        }


        // The sales people are fetched on every view creation with no cache. context!! is taken
        // now, while the fragment is attached; the callback reads context again and returns early
        // if it has since become null.
        networkManager.getSalesPeople(context!!, { data, error ->

            if (error != null)
            {
                // Here the error value is shown as given, unlike the Firebase callbacks above,
                // which show e.localizedMessage.
                AlertDialog.Builder(context ?: return@getSalesPeople).apply {
                    setMessage(error)
                    setTitle("Error")
                    setPositiveButton("OK", RegistrationFormCancelListener)
                }.create().apply{
                    show()
                    this.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))}
            }
            else
            {

                // A call that yields neither an error nor data leaves the earlier sales lists
                // untouched.
                data?.let {
                    arrayOfSales = data

                    // Names are appended in the same order as arrayOfSales, so the index the
                    // consultant picker returns for a name maps straight back to its SalesObject.
                    // The view is made again when the user comes back from the submit screen, so
                    // the names of the earlier fetch are dropped first.
                    arrayOfSalesNames.clear()
                    for (salesPerson in arrayOfSales)
                    {
                        val saleName = salesPerson.name

                        arrayOfSalesNames.add(saleName)
                    }

                }
            }
        })


        // Needs only the view, not the fetches started above, so it runs without waiting for them.
        // It also sets the move-in date to today and prefills the broker and realtor fields for
        // role 4 users.
        clearAllFields()

        // Each picker button opens a dialog that writes its result back into that same button, so
        // the button text is the field's value.
        view.findViewById<Button>(R.id.client_price_rangeBtn).setOnClickListener {
            showPriceRangePicker()
        }

        // setDateButton is the public way to write a chosen date into this button; the fragment
        // keeps no date state beyond the button text.
        view.findViewById<Button>(R.id.client_movein_dateBtn).setOnClickListener {

            mainActivity?.showDatePicker()

        }

        view.findViewById<Button>(R.id.client_bedroomsBtn).setOnClickListener {
            showBedroomPicker()
        }

        view.findViewById<Button>(R.id.client_bathroomsBtn).setOnClickListener {
            showBathroomPicker()
        }

        view.findViewById<Button>(R.id.licensed_stateBtn).setOnClickListener {
            showLicensedStatePicker()
        }

        view.findViewById<Button>(R.id.acting_in_capacityBtn).setOnClickListener {
            showActingCapacityPicker()
        }

        view.findViewById<Button>(R.id.company_consultantBtn).setOnClickListener {
            showNewHomeConsultantPicker()
        }

        // Validation and submission both happen in reviewFields; this click sends nothing by
        // itself.
        view.findViewById<Button>(R.id.review_button).setOnClickListener {
            reviewFields()
        }

        view.findViewById<TextView>(R.id.static_company_consultant_title).text = "${ManagerHelper.companyInfo.name} Information"

        // Same parseColor requirement on companyColor as the error dialogs above.
        view.findViewById<Button>(R.id.review_button).setBackgroundColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
    }

    // Hides every section whose rule is not explicitly set to be displayed
    fun setupAccordingToRules()
    {
        // Example: clientHeader = {"display": true} keeps the header. An empty map returns null,
        // as? Boolean gives null, ?: false turns it into false, and the header is hidden.
        if (!(rules.clientHeader["display"] as? Boolean ?: false)) view!!.findViewById<LinearLayout>(R.id.layout_client_header).visibility = View.GONE
        if (!(rules.clientName["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_name).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_name).visibility = View.GONE
        }
        if (!(rules.clientEmail["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_email).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_email).visibility = View.GONE
        }
        if (!(rules.clientPhoneNumber["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_number).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_number).visibility = View.GONE
        }
        if (!(rules.clientAddress["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_address).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_address).visibility = View.GONE
        }
        if (!(rules.clientCity["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_city).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_city).visibility = View.GONE
        }
        if (!(rules.clientState["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_state).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_state).visibility = View.GONE
        }
        if (!(rules.clientZip["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_zip).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_zip).visibility = View.GONE
        }
        if (!(rules.clientPriceRange["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_price_range).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_price_range).visibility = View.GONE
        }
        if (!(rules.clientMoveInDate["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_move_date).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_move_date).visibility = View.GONE
        }
        if (!(rules.clientBedrooms["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_bedrooms).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_bedrooms).visibility = View.GONE
        }
        if (!(rules.clientBathrooms["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_bathrooms).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_bathrooms).visibility = View.GONE
        }
        if (!(rules.clientSquareFeet["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_square_feet).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_client_square_feet).visibility = View.GONE
        }
        if (!(rules.clientMonthlyPayment["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_client_monthly_payment).visibility = View.GONE
        }
        // The broker and realtor headers follow their own rule, independent of whether any row
        // under them is displayed.
        if (!(rules.brokerHeader["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_broker_header).visibility = View.GONE
        }
        if (!(rules.brokerName["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_broker_name).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_broker_name).visibility = View.GONE
        }
        if (!(rules.brokerPhoneNumber["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_broker_number).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_broker_number).visibility = View.GONE

        }
        if (!(rules.brokerAddress["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_broker_address).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_broker_address).visibility = View.GONE

        }
        if (!(rules.brokerCity["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_broker_city).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_broker_city).visibility = View.GONE
        }
        if (!(rules.brokerState["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_broker_state).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_broker_state).visibility = View.GONE
        }
        if (!(rules.brokerZip["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_broker_zip).visibility = View.GONE
        }
        if (!(rules.realtorHeader["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_realtor_header).visibility = View.GONE
        }
        if (!(rules.realtorName["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_realtor_name).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_realtor_name).visibility = View.GONE

        }
        if (!(rules.realtorEmail["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_realtor_email).visibility = View.GONE
            view!!.findViewById<View>(R.id.layout_view_realtor_email).visibility = View.GONE
        }
        if (!(rules.realtorPhoneNumber["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_view_realtor_number).visibility = View.GONE
        }
        // These three sections each hide a header and a row, both LinearLayouts.
        if (!(rules.operateInState["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_operate_state_header).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.layout_operate_state).visibility = View.GONE
        }
        if (!(rules.actingInCapacityOf["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_acting_as_header).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.layout_acting_as).visibility = View.GONE
        }
        if (!(rules.companyConstultant["display"] as? Boolean ?: false))
        {
            view!!.findViewById<LinearLayout>(R.id.layout_company_consultant_header).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.layout_company_consultant).visibility = View.GONE
        }
    }

    /**
     * Offers ManagerHelper.monthlyPayments with the first item preselected, so pressing Select
     * without tapping a row writes that first item. The callback puts the chosen text on the
     * button, where reviewFields and the HTMLObject later read it.
     */
    fun showPriceRangePicker()
    {
        MaterialDialog.Builder(context!!)
            .title(priceRangeString)
            .items(ManagerHelper.monthlyPayments)
            .itemsCallbackSingleChoice(0, { _, _, _, text ->
                view!!.findViewById<Button>(R.id.client_price_rangeBtn).text = text
                // Returning true lets the dialog accept the selection.
                true
            })
            .positiveText("Select")
            .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            .show()

    }

    /**
     * Public entry for writing a chosen date into the move-in button. It uses the same formatDate
     * as the default set in clearAllFields, so a picked date looks like the default: the fifth day
     * of the third month shows as 03/05 followed by the four-digit year.
     */
    fun setDateButton(date: Date)
    {
        view!!.findViewById<Button>(R.id.client_movein_dateBtn).text = formatDate(date)
    }

    /**
     * Same pattern as the price range picker, with ManagerHelper.bedRooms as the list and its
     * first entry preselected.
     */
    fun showBedroomPicker()
    {
        MaterialDialog.Builder(context!!)
            .title(clientBedroomString)
            .items(ManagerHelper.bedRooms)
            .itemsCallbackSingleChoice(0, { _, _, _, text ->
                view!!.findViewById<Button>(R.id.client_bedroomsBtn).text = text
                true
            })
            .positiveText("Select")
            .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            .show()

    }

    /**
     * Same pattern with ManagerHelper.bathrooms.
     */
    fun showBathroomPicker()
    {
        MaterialDialog.Builder(context!!)
            .title(clientBathroomString)
            .items(ManagerHelper.bathrooms)
            .itemsCallbackSingleChoice(0, { _, _, _, text ->
                view!!.findViewById<Button>(R.id.client_bathroomsBtn).text = text
                true
            })
            .positiveText("Select")
            .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            .show()

    }

    /**
     * Reads ManagerHelper.operateInState at tap time, so it lists nothing until the states fetch
     * in onViewCreated has stored a result.
     */
    fun showLicensedStatePicker()
    {
        MaterialDialog.Builder(context!!)
            .title(licensedStateString)
            .items(ManagerHelper.operateInState)
            .itemsCallbackSingleChoice(0, { _, _, _, text ->
                view!!.findViewById<Button>(R.id.licensed_stateBtn).text = text
                true
            })
            .positiveText("Select")
            .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            .show()

    }

    /**
     * Lists arrayOfActingCapacitys, which is empty until the cache or the getActingAs callback has
     * filled it.
     */
    fun showActingCapacityPicker()
    {
        MaterialDialog.Builder(context!!)
            .title(actingCapacityString)
            .items(arrayOfActingCapacitys)
            .itemsCallbackSingleChoice(0, { _, _, _, text ->
                view!!.findViewById<Button>(R.id.acting_in_capacityBtn).text = text
                true
            })
            .positiveText("Select")
            .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            .show()

    }

    /**
     * Preselects -1 so no consultant is chosen up front. The dialog shows arrayOfSalesNames while
     * the returned index is applied to arrayOfSales. The two line up because the names were built
     * from arrayOfSales in the same order.
     */
    fun showNewHomeConsultantPicker()
    {
        MaterialDialog.Builder(context!!)
            .title("Select A New Home Consultant")
            .items(arrayOfSalesNames)
            .itemsCallbackSingleChoice(-1, { _, _, which, _ ->

                if (which >= 0 && which < arrayOfSales.size)
                {
                    val consultant = arrayOfSales[which]

                    selectedConsultant = consultant

                    // The button shows the name, but submission sends selectedConsultant.uid.
                    view!!.findViewById<Button>(R.id.company_consultantBtn).text = selectedConsultant.name
                }
                true
            }).positiveText("Select")
            .widgetColor(Color.parseColor(ManagerHelper.companyInfo.companyColor))
            .show()

    }

    /**
     * A new SimpleDateFormat is made on each call, using the device's default locale and time
     * zone. The pattern gives a zero-padded two-digit month and day and a four-digit year.
     */
    fun formatDate(date: Date): String
    {
        val dateString = SimpleDateFormat("MM/dd/yyyy").format(date)

        return dateString
    }

    /**
     * Resets the form to its starting state: EditTexts to empty, picker buttons to empty text with
     * their hint, the move-in date to today, and selectedConsultant to a new SalesObject(). Called
     * from onViewCreated and from the clear menu action. Fields are blanked first and prefilled
     * afterwards, so nothing typed earlier survives even where a profile value is missing.
     */
    private fun clearAllFields()
    {
        view!!.findViewById<EditText>(R.id.client_nameTxt).setText("")
        view!!.findViewById<EditText>(R.id.client_emailTxt).setText("")
        view!!.findViewById<EditText>(R.id.client_PhoneNumberTxt).setText("")
        view!!.findViewById<EditText>(R.id.client_addressTxt).setText("")
        view!!.findViewById<EditText>(R.id.client_cityTxt).setText("")
        view!!.findViewById<EditText>(R.id.client_stateTxt).setText("")
        view!!.findViewById<EditText>(R.id.client_zipTxt).setText("")
        view!!.findViewById<Button>(R.id.client_price_rangeBtn).text =  ""
        view!!.findViewById<Button>(R.id.client_price_rangeBtn).hint = priceRangeString


        // The move-in date is reset to today rather than cleared, so it is never empty, and
        // reviewFields has no check for it.
        view!!.findViewById<Button>(R.id.client_movein_dateBtn).text = formatDate(Date())
        view!!.findViewById<Button>(R.id.client_bedroomsBtn).text =  ""
        view!!.findViewById<Button>(R.id.client_bedroomsBtn).hint = clientBedroomString


        view!!.findViewById<Button>(R.id.client_bathroomsBtn).text =  ""
        view!!.findViewById<Button>(R.id.client_bathroomsBtn).hint =  clientBathroomString
        view!!.findViewById<EditText>(R.id.client_square_feetTxt).setText("")
        view!!.findViewById<EditText>(R.id.client_QMPTxt).setText("")
        view!!.findViewById<EditText>(R.id.broker_nameTxt).setText("")
        view!!.findViewById<EditText>(R.id.broker_PhoneNumberTxt).setText("")
        view!!.findViewById<EditText>(R.id.broker_addressTxt).setText("")
        view!!.findViewById<EditText>(R.id.broker_cityTxt).setText("")
        view!!.findViewById<EditText>(R.id.broker_stateTxt).setText("")
        view!!.findViewById<EditText>(R.id.broker_zipTxt).setText("")

        // Realtors (role 4) get their own office details pre-filled
        if (ManagerHelper.endUser.role == 4)
        {
            // Each office value is copied only when it is non-empty; with officeName = "" the
            // broker name stays blank from the reset above.
            if (ManagerHelper.endUser.officeName.length > 0)
            {
                view!!.findViewById<EditText>(R.id.broker_nameTxt).setText(ManagerHelper.endUser.officeName)

            }
            if (ManagerHelper.endUser.officeNumber.length > 0)
            {
                view!!.findViewById<EditText>(R.id.broker_PhoneNumberTxt).setText(ManagerHelper.endUser.officeNumber)
            }
            if (ManagerHelper.endUser.officeAddress.length > 0)
            {
                view!!.findViewById<EditText>(R.id.broker_addressTxt).setText(ManagerHelper.endUser.officeAddress)
            }
            if (ManagerHelper.endUser.officeCity.length > 0)
            {
                view!!.findViewById<EditText>(R.id.broker_cityTxt).setText(ManagerHelper.endUser.officeCity)
            }
            if (ManagerHelper.endUser.officeState.length > 0)
            {
                view!!.findViewById<EditText>(R.id.broker_stateTxt).setText(ManagerHelper.endUser.officeState)
            }
            if (ManagerHelper.endUser.officeZip.length > 0)
            {
                view!!.findViewById<EditText>(R.id.broker_zipTxt).setText(ManagerHelper.endUser.officeZip)
            }

        }

        view!!.findViewById<EditText>(R.id.realtor_nameTxt).setText("")
        view!!.findViewById<EditText>(R.id.realtor_emailTxt).setText("")
        view!!.findViewById<EditText>(R.id.realtor_phoneNumberTxt).setText("")

        // Unlike the office details, these three are copied without a length check, so an empty
        // profile value simply leaves the field empty.
        if (ManagerHelper.endUser.role == 4) {
            view!!.findViewById<EditText>(R.id.realtor_nameTxt).setText(ManagerHelper.endUser.fullName)
            view!!.findViewById<EditText>(R.id.realtor_emailTxt).setText(ManagerHelper.endUser.email)
            view!!.findViewById<EditText>(R.id.realtor_phoneNumberTxt).setText(ManagerHelper.endUser.phoneNumber)

        }

        view!!.findViewById<Button>(R.id.licensed_stateBtn).text =  ""
        view!!.findViewById<Button>(R.id.licensed_stateBtn).hint =  licensedStateString


        view!!.findViewById<Button>(R.id.acting_in_capacityBtn).text =  ""
        view!!.findViewById<Button>(R.id.acting_in_capacityBtn).hint = actingCapacityString

        view!!.findViewById<Button>(R.id.company_consultantBtn).text =  ""
        view!!.findViewById<Button>(R.id.company_consultantBtn).hint =  companyConsultantString
        // Kept in step with the consultant button emptied just above, so a cleared form never
        // submits the uid of an earlier choice.
        selectedConsultant = SalesObject()
    }

    // Stops at the first required field left empty, otherwise hands the filled form on for submission
    fun reviewFields()
    {
        if (rules.clientName["requirement"] as? Boolean ?: false)
        {
            // Example: with requirement true and the name field empty, "" == "" holds, the alert
            // is shown and nothing is submitted. With requirement missing, the field is skipped
            // even when empty.
            if (view!!.findViewById<EditText>(R.id.client_nameTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client Name", "Please fill out the client's name field.")
                return
            }
        }
        if (rules.clientEmail["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.client_emailTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client Email", "Please fill out the client's email field.")
                return
            }
        }
        if (rules.clientPhoneNumber["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.client_PhoneNumberTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client Number", "Please fill out the client's phone number field.")
                return
            }
        }
        if (rules.clientAddress["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.client_addressTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client Address", "Please fill out the client's address field.")
                return
            }
        }
        if (rules.clientCity["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.client_cityTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client City", "Please fill out the client's city field.")
                return
            }
        }
        if (rules.clientState["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.client_stateTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client State", "Please fill out the client's state field.")
                return
            }
        }
        if (rules.clientZip["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.client_zipTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client Zip", "Please fill out the client's zip code field.")
                return
            }
        }
        if (rules.clientPriceRange["requirement"] as? Boolean ?: false)
        {
            // Picker fields are checked by their button text. The hint set in clearAllFields does
            // not count as text, so an untouched picker fails here.
            if (view!!.findViewById<Button>(R.id.client_price_rangeBtn).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client Price Range", "Please fill out the client's price range field.")
                return
            }
        }
        if (rules.clientBedrooms["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<Button>(R.id.client_bedroomsBtn).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client Bedrooms", "Please fill out the client's bedrooms field.")
                return
            }
        }
        if (rules.clientBathrooms["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<Button>(R.id.client_bathroomsBtn).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client Bathrooms", "Please fill out the client's bathrooms field.")
                return
            }
        }
        if (rules.clientSquareFeet["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.client_square_feetTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client Square Feet", "Please fill out the client's square feet field.")
                return
            }
        }
        if (rules.clientMonthlyPayment["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.client_QMPTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Client Qualified Pmt.", "Please fill out the client's qualified monthly payment field.")
                return
            }
        }
        // For role 4 users the broker and realtor fields were prefilled in clearAllFields, so they
        // pass unless the user emptied them or the profile value was empty.
        if (rules.brokerName["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.broker_nameTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Broker Name", "Please fill out the broker's name field.")
                return
            }
        }
        if (rules.brokerPhoneNumber["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.broker_PhoneNumberTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Broker Number", "Please fill out the broker's phone number field.")
                return
            }
        }
        if (rules.brokerAddress["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.broker_addressTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Broker Address", "Please fill out the broker's address field.")
                return
            }
        }
        if (rules.brokerCity["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.broker_cityTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Broker City", "Please fill out the broker's city field.")
                return
            }
        }
        if (rules.brokerState["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.broker_stateTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Broker State", "Please fill out the broker's state field.")
                return
            }
        }
        if (rules.brokerZip["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.broker_zipTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Broker Zip", "Please fill out the broker's zip field.")
                return
            }
        }
        if (rules.realtorName["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.realtor_nameTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Realtor Name", "Please fill out the realtor's name field.")
                return
            }
        }
        if (rules.realtorEmail["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.realtor_emailTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Realtor Email", "Please fill out the realtor's email field.")
                return
            }
        }
        if (rules.realtorPhoneNumber["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<EditText>(R.id.realtor_phoneNumberTxt).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Realtor Number", "Please fill out the realtor's phone number field.")
                return
            }
        }
        if (rules.operateInState["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<Button>(R.id.licensed_stateBtn).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Licensed State", "Please fill out the state that you are licensed to operate in field.")
                return
            }
        }
        if (rules.actingInCapacityOf["requirement"] as? Boolean ?: false)
        {
            if (view!!.findViewById<Button>(R.id.acting_in_capacityBtn).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Acting Capacity", "Please fill out the acting in the capacity of field.")
                return
            }
        }
        if (rules.companyConstultant["requirement"] as? Boolean ?: false)
        {
            // This check reads the button text, while the payload below uses selectedConsultant.
            // The picker and clearAllFields always set both together, which keeps the check and
            // the payload consistent.
            if (view!!.findViewById<Button>(R.id.company_consultantBtn).text.toString() == "")
            {
                alertHelper.showMissingFieldsAlert(context!!, "Missing Home Consultant", "Please fill out the new home consultant field.")
                return
            }
        }

        // Every field is copied whether or not its section is displayed or required, so a hidden
        // field sends whatever it holds, such as a prefilled broker name.
        var registrationObject = HTMLObject()
        registrationObject.customerName = view!!.findViewById<EditText>(R.id.client_nameTxt).text.toString()
        registrationObject.customerEmail = view!!.findViewById<EditText>(R.id.client_emailTxt).text.toString()
        registrationObject.customerPhone = view!!.findViewById<EditText>(R.id.client_PhoneNumberTxt).text.toString()
        registrationObject.customerAdress = view!!.findViewById<EditText>(R.id.client_addressTxt).text.toString()
        registrationObject.customerCity = view!!.findViewById<EditText>(R.id.client_cityTxt).text.toString()
        registrationObject.customerState = view!!.findViewById<EditText>(R.id.client_stateTxt).text.toString()
        registrationObject.customerZip = view!!.findViewById<EditText>(R.id.client_zipTxt).text.toString()
        registrationObject.customerPriceRange = view!!.findViewById<Button>(R.id.client_price_rangeBtn).text.toString()
        registrationObject.moveinDate = view!!.findViewById<Button>(R.id.client_movein_dateBtn).text.toString()
        registrationObject.customerBedrooms = view!!.findViewById<Button>(R.id.client_bedroomsBtn).text.toString()
        registrationObject.customerBaths = view!!.findViewById<Button>(R.id.client_bathroomsBtn).text.toString()
        registrationObject.customerSquareFeet = view!!.findViewById<EditText>(R.id.client_square_feetTxt).text.toString()
        registrationObject.qMonthlyPayment = view!!.findViewById<EditText>(R.id.client_QMPTxt).text.toString()
        registrationObject.realtorName = view!!.findViewById<EditText>(R.id.realtor_nameTxt).text.toString()
        registrationObject.realtorEmail = view!!.findViewById<EditText>(R.id.realtor_emailTxt).text.toString()
        registrationObject.realtorPhoneNumber = view!!.findViewById<EditText>(R.id.realtor_phoneNumberTxt).text.toString()
        registrationObject.brokerName = view!!.findViewById<EditText>(R.id.broker_nameTxt).text.toString()
        registrationObject.brokerPhoneNumber = view!!.findViewById<EditText>(R.id.broker_PhoneNumberTxt).text.toString()
        registrationObject.brokerAddress = view!!.findViewById<EditText>(R.id.broker_addressTxt).text.toString()
        registrationObject.brokerCity = view!!.findViewById<EditText>(R.id.broker_cityTxt).text.toString()
        registrationObject.brokerState = view!!.findViewById<EditText>(R.id.broker_stateTxt).text.toString()
        registrationObject.brokerZip = view!!.findViewById<EditText>(R.id.broker_zipTxt).text.toString()
        // The consultant is sent by uid from the stored SalesObject, not from the button text. If
        // nothing was chosen since the form opened or was cleared, this is the uid of the default
        // SalesObject().
        registrationObject.homeConsultantUID = selectedConsultant.uid
        // Acting capacity and operating state are sent as button text: the chosen list entry, or
        // "" when none was picked.
        registrationObject.actingAs = view!!.findViewById<Button>(R.id.acting_in_capacityBtn).text.toString()
        registrationObject.operateState = view!!.findViewById<Button>(R.id.licensed_stateBtn).text.toString()

        // The form is left as it is after hand-off; only the clear menu item or a new view
        // creation resets it.
        mainActivity?.loadRegistrationSubmit(registrationObject)
    }

    /**
     * The findItem results are used without a null check, so the menu the activity inflates must
     * contain all eight of these ids. The clear item is not touched here and stays as the
     * activity's menu sets it. The registration submit item is hidden, so on this screen
     * submission starts only from the review button.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)

        if (menu != null)
        {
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

    /**
     * Only the clear action is handled, and it is consumed by returning true. Every other item,
     * and a null item, is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (item != null) {

            when (item.itemId)
            {
                R.id.action_registration_clear -> {
                    clearAllFields()
                    return true
                }
            }

        }

        return super.onOptionsItemSelected(item)
    }
}
