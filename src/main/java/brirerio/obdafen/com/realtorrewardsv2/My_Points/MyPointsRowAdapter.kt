/*
 * Supplies the point rows for the list view and filters them by client name. The full list is kept
 * in values and the currently shown subset in filterValues. Count, item lookup and row building
 * all read filterValues, so the view shows only what the last filter published. At construction
 * both fields refer to the list passed in.
 */
package brirerio.obdafen.com.realtorrewardsv2.My_Points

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

class MyPointsRowAdapter(context: Context, resource: Int, list: ArrayList<ClientObject>) : ArrayAdapter<ClientObject>(context, resource, list),Filterable {
    /**
     * values is not replaced after init. filterValues is swapped by publishResults on each filter
     * pass.
     */
    private var values: ArrayList<ClientObject> = arrayListOf()
    private var filterValues: ArrayList<ClientObject> = arrayListOf()

    private var resource: Int = 0

    init {
        this.resource = resource
        // These are the caller's list object itself, not copies.
        this.values = list
        this.filterValues = list
    }

    override fun getCount(): Int {
        return filterValues.size
    }

    override fun getItem(position: Int): ClientObject {
        return filterValues[position]
    }

    /**
     * The id is simply the position within the filtered list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Inflates a fresh row on every call instead of reusing convertView, and fills it from
     * filterValues.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val inflater = LayoutInflater.from(context)
        val rowView = inflater.inflate(this.resource, parent, false)
        val clientObj = filterValues[position]

        val pointsDateLabel = rowView.findViewById<TextView>(R.id.pointDateLabel)
        pointsDateLabel.text = clientObj.date

        val pointCommunityLabel = rowView.findViewById<TextView>(R.id.pointCommunityLabel)
        pointCommunityLabel.text = clientObj.communityVisited

        val pointsTotalLabel = rowView.findViewById<TextView>(R.id.pointTotalLabel)
        pointsTotalLabel.text = "Total: " + clientObj.totalPoints



        val pointStatusLabel = rowView.findViewById<TextView>(R.id.pointStatusLabel)

        // The status comes from two flags. An unchecked entry reads "Waiting for approval"
        // whatever approved holds. A checked entry reads "Approved" or "Denied" according to
        // approved.
        if(clientObj.hasBeenChecked) {
            if(clientObj.approved) {
                pointStatusLabel.text = "Approved"
            } else {
                pointStatusLabel.text = "Denied"
            }
        } else {
            pointStatusLabel.text = "Waiting for approval"
        }

        // Shading uses the position within the filtered list. Rows 1, 3, 5 are light grey and the
        // rest white, so the stripes restart after each filter.
        if (position % 2 == 1) {
            rowView.setBackgroundColor(Color.parseColor("#f7f7f7"))

        } else {
            rowView.setBackgroundColor(Color.WHITE)
        }

        return rowView
    }

    override fun getFilter():Filter {
        return object: Filter() {
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val result = Filter.FilterResults()

                // TextUtils.isEmpty is true for both null and "". Clearing the search therefore
                // publishes the full values list itself.
                if (TextUtils.isEmpty(constraint)) {
                    result.count = this@MyPointsRowAdapter.values.size
                    result.values = this@MyPointsRowAdapter.values
                } else {
                    val filterItems = ArrayList<ClientObject>()
                    // Both sides are uppercased, so "smi" matches "Smith". Only clientName is
                    // searched, not the date or community.
                    val validFilterItem = constraint.toString().toUpperCase()
                    for (item in values) {
                        if (item.clientName.toUpperCase().contains(validFilterItem)) {
                            filterItems.add(item)
                        }
                    }
                    result.count = filterItems.size
                    result.values = filterItems
                }
                return result
            }

            override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
                // The cast relies on the result holding an ArrayList, which both branches of
                // performFiltering supply.
                this@MyPointsRowAdapter.filterValues = results?.values as ArrayList<ClientObject>
                this@MyPointsRowAdapter.notifyDataSetChanged()
            }

        }
    }
}
