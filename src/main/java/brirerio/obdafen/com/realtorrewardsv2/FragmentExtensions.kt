package brirerio.obdafen.com.realtorrewardsv2

import android.support.v4.app.Fragment
import android.view.View

/**
 * Fragment.requireView() arrived after support-fragment 28.0.0: the fragment's view, or an
 * IllegalStateException when it has none yet.
 */
fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")
