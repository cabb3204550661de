// Stands in for the synthetic view accessors that the kotlin-android-extensions plugin
// generated for res/layout/fragment_points_detail.xml, on the Fragment whose view it is:
// one extension property for each id the importing code uses, typed as the layout declares it.
package kotlinx.android.synthetic.main.fragment_points_detail

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.obdafen.brirerio.R

/**
 * Each of these properties looks up the view again on every read and holds no reference. A read is
 * only possible while the fragment has a view; before onCreateView or after onDestroyView, view!!
 * throws a NullPointerException.
 */
val Fragment.points_detail_date_label: TextView
    get() = view!!.findViewById<TextView>(R.id.points_detail_date_label)

val Fragment.points_detail_sales_label: TextView
    get() = view!!.findViewById<TextView>(R.id.points_detail_sales_label)

val Fragment.points_detail_realtor_name_label: TextView
    get() = view!!.findViewById<TextView>(R.id.points_detail_realtor_name_label)

val Fragment.points_detail_client_name_label: TextView
    get() = view!!.findViewById<TextView>(R.id.points_detail_client_name_label)

val Fragment.points_detail_community_visited_label: TextView
    get() = view!!.findViewById<TextView>(R.id.points_detail_community_visited_label)

val Fragment.points_detail_status_label: TextView
    get() = view!!.findViewById<TextView>(R.id.points_detail_status_label)

val Fragment.points_detail_status_changed_by_label: TextView
    get() = view!!.findViewById<TextView>(R.id.points_detail_status_changed_by_label)

/**
 * Each read walks the fragment's view tree from its root, so code that reads a property in a loop
 * repeats that search on every pass.
 */
val Fragment.pointsDetailRecyclerView: RecyclerView
    get() = view!!.findViewById<RecyclerView>(R.id.pointsDetailRecyclerView)

/**
 * The containers and the buttons below have their own ids, so a container and the button inside it
 * are looked up separately.
 */
val Fragment.points_detail_approve_layout: LinearLayout
    get() = view!!.findViewById<LinearLayout>(R.id.points_detail_approve_layout)

val Fragment.points_detail_deny_layout: LinearLayout
    get() = view!!.findViewById<LinearLayout>(R.id.points_detail_deny_layout)

val Fragment.points_detail_delete_layout: LinearLayout
    get() = view!!.findViewById<LinearLayout>(R.id.points_detail_delete_layout)

/**
 * The type is checked at the read, so a layout that declares another widget under this id fails
 * there with a ClassCastException.
 */
val Fragment.points_detail_approvebtn: Button
    get() = view!!.findViewById<Button>(R.id.points_detail_approvebtn)

val Fragment.points_detail_denybtn: Button
    get() = view!!.findViewById<Button>(R.id.points_detail_denybtn)

val Fragment.points_detail_deletebtn: Button
    get() = view!!.findViewById<Button>(R.id.points_detail_deletebtn)
