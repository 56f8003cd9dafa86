package com.elnonor.applock

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric the way the launcher does: sends MAIN/LAUNCHER for this
 * package, follows each activity that is started, prints its class and saves a PNG of the screen
 * (target/start-N.png). Run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val resolved = app.packageManager.queryIntentActivities(launch, 0).firstOrNull()
        if (resolved == null) {
            println("no launcher entry resolves")
            return
        }
        println("launcher entry: ${resolved.activityInfo.name} -> ${resolved.activityInfo.targetActivity}")
        var intent: Intent? = launch.setClassName(app, resolved.activityInfo.targetActivity ?: resolved.activityInfo.name)
        var step = 0
        while (intent != null && step < 6) {
            val name = intent.component?.className ?: break
            val cls = try {
                Class.forName(name).asSubclass(android.app.Activity::class.java)
            } catch (e: ClassNotFoundException) {
                println("$name is not in the build yet")
                break
            }
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            println("activity ${++step}: ${activity.javaClass.name}")
            val decor = activity.window.decorView
            if (decor.width > 0 && decor.height > 0) {
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                val out = File("target/start-$step.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen saved: ${out.path}")
            }
            intent = shadowOf(activity).nextStartedActivity
        }
    }
}
