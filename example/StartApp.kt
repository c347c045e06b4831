/*
 * Boots the app under Robolectric the way a launcher would and records where it lands. The
 * manifest's launcher intent is built into an activity and set up. That activity starts another
 * one, which Robolectric only records, so the test takes the recorded intent and builds that
 * screen itself. The reached screen's window is then drawn into a bitmap and saved as a PNG, and
 * the backend URL and both screen names are printed.
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import support.TestBackend
import java.io.File

/**
 * Starts the app as its host does: the launcher activity of the manifest, under Robolectric, against
 * the backend stand-in (stubs/backend, started by support.TestBackend, which sets "lilyclub.server"
 * before the app is created). Prints the screen reached and writes a picture of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start and resume and makes the activity visible, so the launcher's
        // routing in initData has already fired when this returns.
        Robolectric.buildActivity(activityClass(launch.component!!.className), launch).setup()
        val next = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(activityClass(next.component!!.className), next).setup().get()

        val root = screen.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("backend: ${TestBackend.backend.baseUrl}")
        println("launcher ${launch.component!!.shortClassName} reached ${screen.javaClass.simpleName}; picture: $file")
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(name: String) = Class.forName(name) as Class<out Activity>
}
