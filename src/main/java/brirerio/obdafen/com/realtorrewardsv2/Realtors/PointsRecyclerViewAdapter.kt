/*
 * Shows reward options as rows with a title and a checkbox, and records the checked state on each
 * RewardsObject so a recycled row can't carry another item's tick. onCreateViewHolder inflates a
 * row and onBindViewHolder fills it from the item at that position.
 */
package brirerio.obdafen.com.realtorrewardsv2.Realtors

import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.ViewGroup
import com.obdafen.brirerio.R
import kotlinx.android.synthetic.main.layout_point_item.view.*
import brirerio.obdafen.com.realtorrewardsv2.objects.RewardsObject

class PointsRecyclerViewAdapter(val points: ArrayList<RewardsObject>) : RecyclerView.Adapter<PointViewHolder>() {
    private val itemStateArray = SparseBooleanArray()

    override fun getItemCount(): Int {
        return points.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_point_item, parent, false)
        return PointViewHolder(view)
    }

    override fun onBindViewHolder(holder: PointViewHolder, position: Int) {
        val item = points[position]
        // The title joins the name and points; an item named Gift Card with 50 points reads "Gift
        // Card - 50 Pts".
        val title = item.name + " - " + item.points.toString() + " Pts"

        holder.itemView.textView.text = title

        // The listener of the item this row showed before goes first, or this state would be written to it.
        holder.itemView.checkBox.setOnCheckedChangeListener(null)
        holder.itemView.checkBox.isChecked = item.isChecked

        // Each toggle is written back to this item, so the list keeps the selection when rows
        // scroll off and are rebound.
        holder.itemView.checkBox.setOnCheckedChangeListener { compoundButton, b ->
            item.isChecked = b
            holder.itemView.checkBox.isChecked = item.isChecked
        }
    }
}
