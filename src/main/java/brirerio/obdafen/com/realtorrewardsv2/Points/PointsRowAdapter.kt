/*
 * Adapter for point rows: each row shows a date, a realtor name, a total and a status text, and
 * the list can be filtered by client name. The list that was passed in is kept as the source,
 * while a second reference holds the rows currently shown. getCount, getItem and getView read that
 * second reference, and the filter points it either back at the source or at a new list of
 * matches. Both references start on the same list object.
 */
package brirerio.obdafen.com.realtorrewardsv2.Points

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

class PointsRowAdapter(c: Context, r: Int, list: ArrayList<ClientObject>) : ArrayAdapter<ClientObject>(c, r, list),
        Filterable {

    /**
     * Source for every filter pass; the filter reads it but never changes it.
     */
    private var values: ArrayList<ClientObject>
    /**
     * Rows currently shown; after a search it is a separate list of matches.
     */
    private var filterValues: ArrayList<ClientObject>
    private var resource: Int

    init {
        values = list
        resource = r
        filterValues = list
    }

    /**
     * Positions index the shown rows, so a click on a filtered list returns the record that was
     * actually clicked.
     */
    override fun getItem(position: Int): ClientObject {
        return filterValues[position]
    }

    /**
     * The id is just the position in the shown rows, so it is not stable across filtering.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return filterValues.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call, and convertView is not reused.
        val rowView = LayoutInflater.from(context).inflate(resource, parent, false)
        val clientObject = filterValues[position]
        //bind data
        val date = rowView.findViewById<View>(R.id.pointDateLabel) as TextView
        date.setText(clientObject.date)
        val realtor = rowView.findViewById<View>(R.id.pointRealtorLabel) as TextView
        realtor.setText(clientObject.realtorName)
        val total = rowView.findViewById<View>(R.id.pointTotalLabel) as TextView
        total.setText("Total: " + clientObject.totalPoints.toString())
        val status = rowView.findViewById<View>(R.id.pointStatusLabel) as TextView
        // Checked and approved gives Approved, checked and not approved gives Denied, and
        // unchecked gives Waiting for approval.
        if (clientObject.hasBeenChecked) {
            if (clientObject.approved) {
                status.text = "Approved"
            } else {
                status.text = "Denied"
            }
        } else {
            status.text = "Waiting for approval"
        }

        //alternating colors of light grey and white
        if (position % 2 == 1) {
            // Odd positions get light grey. Since positions refer to the shown rows, the stripes
            // stay alternating after filtering.
            rowView.setBackgroundColor(Color.parseColor("#f7f7f7"))

        } else {
            rowView.setBackgroundColor(Color.parseColor("#ffffff"))
        }
        return rowView
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            /**
             * Filter runs this on a worker thread and publishResults on the UI thread, which is
             * why the swap happens there.
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val results = FilterResults()
                // isEmpty is true for both null and "", so clearing the query restores the whole
                // source list.
                if (TextUtils.isEmpty(charSequence)) {
                    results.count = values.size
                    results.values = values
                } else {
                    // The match is a case-insensitive substring test on clientName: the query
                    // "ann" becomes "ANN" and matches "Joanne", which becomes "JOANNE".
                    val query = charSequence.toString().toUpperCase()
                    val queryItems =  ArrayList<ClientObject>()
                    for (item:ClientObject in values) {
                        if (item.clientName.toUpperCase().contains(query)) {
                            queryItems.add(item)
                        }
                    }
                    results.count = queryItems.size
                    results.values = queryItems
                }
                return results
            }

            override fun publishResults(charSequence: CharSequence?, results: FilterResults?) {
                // Swaps in the published list and redraws; getCount and getView read it from then
                // on.
                filterValues = results?.values as ArrayList<ClientObject>
                notifyDataSetChanged()
            }
        }
    }
}
