/*
 * Backs the notifications list with two lists: values, the full set the adapter was built with,
 * and filterValues, the rows currently shown. The count, the items and the row views all read
 * filterValues. The filter rebuilds filterValues from values by matching titles, then asks the
 * list to redraw.
 */
package brirerio.obdafen.com.realtorrewardsv2.Settings

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.obdafen.brirerio.R

import brirerio.obdafen.com.realtorrewardsv2.objects.NotificationObject

class NotificationsRowAdapter(context: Context, resource: Int, private var values: ArrayList<NotificationObject>)
    : ArrayAdapter<NotificationObject>(context, resource, values), Filterable {

    private var filterValues = values
    private var resource: Int = 0

    init {
        this.resource = resource
    }

    override fun getCount(): Int {
        return filterValues.count()
    }

    /**
     * Positions are in the filtered list, so a caller that needs the full-list index must look the
     * item up, as the fragment does with indexOf.
     */
    override fun getItem(position: Int): NotificationObject {
        return filterValues[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        val view = LayoutInflater.from(context)
            .inflate(resource, parent, false)

        val notification = filterValues[position]

        val titleLabel = view.findViewById<View>(R.id.titleLabel) as TextView
        titleLabel.text = notification.title

        val bodyLabel = view.findViewById<View>(R.id.bodyLabel) as TextView
        bodyLabel.text = notification.body

        // Stripes follow the filtered position: rows 1, 3 and 5 are grey and rows 0, 2 and 4 are
        // white, so they still alternate after a search.
        if((position % 2) == 1)
        {
            view.setBackgroundColor(Color.parseColor("#f7f7f7"))
        }
        else
        {
            view.setBackgroundColor(Color.WHITE)
        }

        return view
    }

    override fun getFilter(): Filter {
        // A new Filter is made on every call. Android runs performFiltering off the main thread
        // and publishResults on it.
        return object : Filter(){
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // Null or empty text restores the full list itself, not a copy.
                if (TextUtils.isEmpty(constraint)) {
                    results.count = values.count()
                    results.values = values
                } else {
                    // Matches the title only, anywhere in it and ignoring case: "pay" becomes
                    // "PAY" and matches a title "Payment due". The body is not searched.
                    val constraintUpper = constraint.toString().toUpperCase()
                    val filterResults = ArrayList<NotificationObject>()

                    for (value in values) {
                        if (value.title.toUpperCase().contains(constraintUpper)) {
                            filterResults.add(value)
                        }
                    }

                    results.count = filterResults.count()
                    results.values = filterResults
                }

                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Swapping filterValues before notifyDataSetChanged makes getCount, getItem and
                // getView switch to the new rows together.
                filterValues = results?.values as ArrayList<NotificationObject>
                notifyDataSetChanged();
            }

        }
    }
}
