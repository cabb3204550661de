/*
 * Array adapter that draws one row per ClientObject and filters rows by client name. The values
 * field keeps the full list and filterValues holds what the list shows; both start as the same
 * list. Count, item and row lookups all read filterValues, so every position refers to the current
 * filtered view. The filter builds a new list of matches off the UI thread, and publishResults
 * swaps that list in and redraws.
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

import java.util.ArrayList

import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject

class RealtorsPointsRowAdapter(context: Context, resource:Int, list: ArrayList<ClientObject>): ArrayAdapter<ClientObject>(context, resource, list), Filterable {
    private var values: ArrayList<ClientObject> = arrayListOf()
    private var filterValues: ArrayList<ClientObject> = arrayListOf()
    private var resource: Int = 0

    init {
        this.resource = resource
        values = list
        filterValues = list
    }
    override fun getCount(): Int {
        return filterValues.size
    }

    override fun getItem(position: Int): ClientObject {
        return filterValues[position]
    }
    /**
     * Ids are positions within the filtered list, so an item's id changes whenever the filter
     * changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each call inflates a new row from the stored layout and fills four labels from the client at
     * this filtered position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(getContext())
        val rowView = inflater.inflate(resource, parent, false)
        val clientObject: ClientObject = filterValues[position]

        //Date
        val dateLabel: TextView = rowView.findViewById(R.id.pointDateLabel)
        dateLabel.text = clientObject.date

        //Community
        val communityLabel: TextView = rowView.findViewById(R.id.pointCommunityLabel)
        communityLabel.text = clientObject.communityVisited

        //Total
        val totalLabel: TextView = rowView.findViewById(R.id.pointTotalLabel)
        totalLabel.text = "Total: ${clientObject.totalPoints}"

        //Status
        val statusLabel: TextView = rowView.findViewById(R.id.pointStatusLabel)
        // hasBeenChecked separates reviewed records from pending ones; only a reviewed record uses
        // approved to choose between Approved and Denied.
        if (clientObject.hasBeenChecked) {
            if (clientObject.approved) {
                statusLabel.text = "Approved"
            } else {
                statusLabel.text = "Denied"
            }
        } else {
            statusLabel.text = "Waiting for approval"
        }

        //Alternating backgrounds
        if(position%2 == 1 )
            rowView.setBackgroundColor(Color.parseColor("#f7f7f7"))
        else
            rowView.setBackgroundColor(Color.WHITE)

        return rowView
    }

    override fun getFilter(): Filter {
        return object: Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                // An empty or null query publishes the full list object itself, which brings back
                // every row.
                if (TextUtils.isEmpty(constraint)) {
                    filterResults.count = values.size
                    filterResults.values = values
                } else {
                    // Both the query and each name are upper-cased before a substring check, so
                    // "ann" matches "Joanne".
                    val valueString = constraint.toString().toUpperCase()

                    val clientsArray = arrayListOf<ClientObject>()
                    for(client in values) {
                        if(client.clientName.toUpperCase().contains(valueString)) {
                            clientsArray.add(client)
                        }
                    }
                    filterResults.count = clientsArray.size
                    filterResults.values = clientsArray
                }

                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Requires results that carry an ArrayList, which performFiltering always
                // supplies.
                filterValues = results?.values as ArrayList<ClientObject>
                notifyDataSetChanged()
            }

        }
    }
}
