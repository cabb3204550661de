package brirerio.obdafen.com.realtorrewardsv2

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.DatePicker

import com.obdafen.brirerio.R

import java.util.Date
import java.util.GregorianCalendar

//calendar date picker that reports the chosen date to the hosting activity
class DatePickerfragment : DialogFragment() {

    private var datePicker: DatePicker? = null

    interface DateDialogListener {
        fun onFinishDialog(date: Date)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = LayoutInflater.from(activity).inflate(R.layout.dialog_date, null)
        datePicker = layout.findViewById(R.id.dialog_date_date_picker) as DatePicker

        // Throws if the fragment is no longer attached to an activity. The activity, not the
        // application context, carries the AppCompat theme the support AlertDialog needs.
        val context = activity!!
        val dateDialog = AlertDialog.Builder(context)
                .setView(layout)
                .setTitle("Select Move-In Date")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val year = datePicker!!.year
                    // DatePicker months are zero-based, as GregorianCalendar expects, so no
                    // adjustment is needed: March is 2.
                    val month = datePicker!!.month
                    val day = datePicker!!.dayOfMonth
                    // The time of day is left at midnight in the default time zone.
                    val date = GregorianCalendar(year, month, day)
                    // The hosting activity must implement DateDialogListener, or this cast throws
                    // ClassCastException.
                    val listener = activity as DateDialogListener
                    listener.onFinishDialog(date.time)
                    dismiss()
                }
                .create()
        return dateDialog
    }
}
