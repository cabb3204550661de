// Stands in for the synthetic view accessors that the kotlin-android-extensions plugin
// generated for res/layout/activity_main.xml, on the Activity that set it as content view:
// one extension property for each id the importing code uses, typed as the layout declares it.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.BottomNavigationView
import com.obdafen.brirerio.R

val Activity.navigation: BottomNavigationView
    get() = findViewById<BottomNavigationView>(R.id.navigation)
