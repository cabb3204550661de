// Stands in for the synthetic view accessors that the kotlin-android-extensions plugin
// generated for res/layout/fragment_realtors_points.xml, on the Fragment whose view it is:
// one extension property for each id the importing code uses, typed as the layout declares it.
package kotlinx.android.synthetic.main.fragment_realtors_points

import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.ListView
import android.widget.SearchView
import com.obdafen.brirerio.R

val Fragment.searchView: SearchView
    get() = view!!.findViewById<SearchView>(R.id.searchView)

val Fragment.swipeRefreshLayout: SwipeRefreshLayout
    get() = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)

val Fragment.listView: ListView
    get() = view!!.findViewById<ListView>(R.id.listView)
