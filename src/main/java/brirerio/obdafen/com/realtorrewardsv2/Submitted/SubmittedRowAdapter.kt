/*
 * Renders ClientObject rows for a ListView and narrows them by client name through its own Filter.
 * The full list is kept in values and the shown subset in filterValues; getCount, getItem and
 * getView read only filterValues, and the filter swaps that field when it publishes and then
 * notifies the list. Both fields start as the same list passed in.
 */
package brirerio.obdafen.com.realtorrewardsv2.Submitted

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

import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject

class SubmittedRowAdapter(context: Context, private val resource: Int, list: ArrayList<ClientObject>) : ArrayAdapter<ClientObject>(context, resource, list), Filterable {

    /**
     * Each filter pass searches this full list, so filters never compound: typing "ab" after "a"
     * searches every entry again.
     */
    private var values: ArrayList<ClientObject> = list
    private var filterValues: ArrayList<ClientObject> = list


    override fun getCount(): Int {
        return filterValues.size
    }

    override fun getItem(position: Int): ClientObject {
        return filterValues[position]
    }

    /**
     * Ids are positions in the filtered list, so the same entry gets a different id when the
     * filter changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // convertView is not used; each call inflates a new row.
        val rowView = LayoutInflater.from(context).inflate(resource, parent, false)
        val clientObject = filterValues[position]

        rowView.findViewById<TextView>(R.id.pointDateLabel).text = clientObject.date
        rowView.findViewById<TextView>(R.id.pointRealtorLabel).text = clientObject.realtorName
        rowView.findViewById<TextView>(R.id.pointTotalLabel).text = "Total: " + clientObject.totalPoints.toString()

        val status = rowView.findViewById<TextView>(R.id.pointStatusLabel)
        // The status depends on two flags: unchecked shows "Waiting for approval" whatever
        // approved is; checked with approved shows "Approved", otherwise "Denied".
        if (clientObject.hasBeenChecked) {
            if (clientObject.approved) {
                status.text = "Approved"
            } else {
                status.text = "Denied"
            }
        } else {
            status.text = "Waiting for approval"
        }

        // Stripes follow the position in the filtered list, so a row's shade can change as the
        // query changes.
        if (position % 2 == 1) {
            rowView.setBackgroundColor(Color.parseColor("#f7f7f7"))
        } else {
            rowView.setBackgroundColor(Color.WHITE)
        }

        return rowView
    }

    override fun getFilter(): Filter {

        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // A null or empty query restores the full list, the same object as values.
                if (TextUtils.isEmpty(constraint)) {
                    results.count = values.size
                    results.values = values
                } else {
                    // Both sides are uppercased, so matching ignores case: "smi" matches "Smith".
                    // Only clientName is searched.
                    val filter = constraint.toString().toUpperCase()
                    val tempList = ArrayList<ClientObject>()
                    for (`object` in values) {
                        if (`object`.clientName.toUpperCase().contains(filter)) {
                            tempList.add(`object`)
                        }
                    }
                    results.count = tempList.size
                    results.values = tempList
                }
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // performFiltering always sets an ArrayList here; Filter runs it on a worker
                // thread and this method on the UI thread, so the swap happens where the ListView
                // reads.
                filterValues = results?.values as ArrayList<ClientObject>
                notifyDataSetChanged()
            }

        }
    }
}
