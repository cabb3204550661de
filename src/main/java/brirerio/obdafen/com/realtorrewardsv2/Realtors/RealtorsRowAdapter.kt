/*
 * Shows realtors in rows with name, email and office, and narrows the list by a name search. The
 * full list is kept in values and the shown list in filterValues. getCount, getItem and getView
 * all read filterValues, so positions refer to the filtered rows. The Filter from getFilter builds
 * a subset from values, and publishResults swaps it into filterValues before asking the view to
 * redraw.
 */
package brirerio.obdafen.com.realtorrewardsv2.Realtors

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

import brirerio.obdafen.com.realtorrewardsv2.objects.RealtorObject

class RealtorsRowAdapter(context: Context, private var resource: Int, list: ArrayList<RealtorObject>) : ArrayAdapter<RealtorObject>(context, resource, list), Filterable {
    /**
     * Reads from the filtered list, so a position tapped in a narrowed list maps to the matching
     * realtor.
     */
    override fun getItem(position: Int): RealtorObject {
        return filterValues[position]
    }

    private var values: ArrayList<RealtorObject> = ArrayList()
    private var filterValues: ArrayList<RealtorObject> = ArrayList()

    /**
     * Both fields start as the same list object, so every row of list is shown until a filter
     * runs.
     */
    init {
        this.resource = resource
        values = list
        filterValues = list
    }

    override fun getCount(): Int {
        return filterValues.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val convertView = LayoutInflater.from(context).inflate(resource, parent, false)
        val item = filterValues[position]
        var tv = convertView.findViewById<View>(R.id.realtorNameLabel) as TextView
        tv.text = item.name
        tv = convertView.findViewById<View>(R.id.realtorEmailLabel) as TextView
        tv.text = item.email
        tv = convertView.findViewById<View>(R.id.realtorOfficeLabel) as TextView
        tv.text = item.officeName

        // Odd positions are light grey and even ones white, so rows 0 and 2 are white and 1 and 3
        // are grey; the stripe follows the filtered position, not the realtor.
        if (position % 2 == 1) {
            convertView.setBackgroundColor(Color.parseColor("#f7f7f7"))
        } else {
            convertView.setBackgroundColor(Color.WHITE)
        }
        return convertView
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()

                // A null or empty query restores the full list.
                if (TextUtils.isEmpty(constraint)) {
                    filterResults.count = values.size
                    filterResults.values = values
                } else {
                    var constraint = constraint
                    // Upper-casing both the query and the names makes the match case-insensitive:
                    // "smi" becomes "SMI" and matches "John Smith" as "JOHN SMITH".
                    constraint = constraint.toString().toUpperCase()
                    val filteredRealtors = ArrayList<RealtorObject>()
                    for (realtor in values) {
                        if (realtor.name.toUpperCase().contains(constraint)) {
                            filteredRealtors.add(realtor)
                        }
                    }

                    filterResults.count = filteredRealtors.size
                    filterResults.values = filteredRealtors
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                filterValues = filterResults?.values as ArrayList<RealtorObject>
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
