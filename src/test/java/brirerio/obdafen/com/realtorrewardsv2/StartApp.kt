/*
 * Loads the seed tree, builds and shows LogInActivity, lets queued main-looper work run, then
 * walks the visible view tree with printTexts and draws the decor view into a bitmap.
 */
package brirerio.obdafen.com.realtorrewardsv2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import brirerio.obdafen.com.realtorrewardsv2.Activities.LogInActivity
import localserver.LocalServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (not part of the test run): `mvn -B test -Dtest=StartApp` launches LogInActivity
 * on the seed data in stubs/data, prints the texts of the screen it shows and saves it as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        LocalServer.loadFile("stubs/data/seed.json")
        val activity = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        // Stub tasks and database reads deliver their results by posting to the main looper, so
        // idling runs any callbacks still queued before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}: ${activity.title}")
        printTexts(root)

        // The bitmap is sized from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved target/start.png")
    }

    private fun printTexts(view: View) {
        // A hidden or gone view is skipped along with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
            // An empty field shows its hint in brackets, e.g. a hint of Email prints as [Email].
            println("${view.javaClass.simpleName}: ${view.text.ifEmpty { "[${view.hint}]" }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
