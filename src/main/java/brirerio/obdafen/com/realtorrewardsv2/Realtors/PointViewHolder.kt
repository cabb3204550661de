package brirerio.obdafen.com.realtorrewardsv2.Realtors

import android.support.v7.widget.RecyclerView
import android.view.View
import kotlinx.android.synthetic.main.layout_point_item.view.*

class PointViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    // Runs once per inflated row; the same holder is then rebound to many positions.
    init {
        // Placeholder listener; the adapter replaces it when binding
        itemView.checkBox.setOnCheckedChangeListener { compoundButton, b ->

        }
    }
}
