package com.velbetro.timemaster

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as Android's launcher does (the Application is created by Robolectric, then the
 * manifest's MAIN/LAUNCHER activity), lets time pass on each screen, follows every activity the app
 * starts and saves a picture of each screen reached under target/screens/. Run with
 * `mvn -B test -Dtest=AppLauncher`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val dir = File("target/screens").apply { mkdirs() }
        var step = 1
        // Stops when the app starts no further activity, or after five screens, so two activities
        // starting each other cannot loop forever.
        while (intent != null && step <= 5) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            // Half a second lets posted work settle before the picture is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            save(activity, File(dir, "$step-${cls.simpleName}.png"))
            // Two more seconds let delayed activity starts fire, so the check below can find them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            intent = shadowOf(app).nextStartedActivity
            step++
        }
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        // The picture has the decor view's laid-out size. At w360dp-h640dp-xhdpi that is about 720
        // by 1280 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.path}")
    }
}
