// Stands in for the synthetic view accessors that the kotlin-android-extensions plugin
// generated for res/layout/layout_point_item.xml, on a View inflated from it (a RecyclerView row):
// one extension property for each id the importing code uses, typed as the layout declares it.
package kotlinx.android.synthetic.main.layout_point_item.view

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.obdafen.brirerio.R

val View.checkBox: CheckBox
    get() = findViewById<CheckBox>(R.id.checkBox)

val View.textView: TextView
    get() = findViewById<TextView>(R.id.textView)
