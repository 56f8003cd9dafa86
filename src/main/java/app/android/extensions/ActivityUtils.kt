/*
 * Adjusts an activity's window for full-screen layout (drawing under the status and navigation
 * bars and coloring them), and adds fade transitions, a portrait lock, short toasts and dimension
 * lookups. Each window helper returns early on API levels that lack the attribute it touches, so
 * callers can invoke it on any device. immersiveStatusBar and translucentStatusBar both lay
 * content out behind a transparent status bar, but the latter also keeps the light status bar flag
 * on M and above. The ActivityUtils object and the alias functions only forward to these
 * extensions, so behavior changes belong in the extension bodies.
 */
package app.android.extensions

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.annotation.StringRes

import com.elnonor.applock.R

/**
 * FLAG_LAYOUT_NO_LIMITS lets the window extend past screen decorations such as the navigation bar.
 * enable=false clears the flag again, so the two calls undo each other. Before Lollipop nothing
 * happens.
 */
fun Activity.changeInNavigationBar(enable: Boolean = true) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        return
    if (enable) {
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }
}

/**
 * color is a packed ARGB int, not a resource id. navigationBarColor exists only from Lollipop on,
 * so earlier levels skip the call silently.
 */
fun Activity.setNavBarColor(@ColorInt color: Int) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        return
    window.navigationBarColor = color
}

/**
 * KitKat (19) offers only the translucent status flag. Lollipop and above instead get a
 * transparent status bar color plus layout flags that place content beneath it.
 */
fun Activity.immersiveStatusBar() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.statusBarColor = Color.TRANSPARENT
        // Assigning systemUiVisibility replaces any flags set earlier, such as a light status bar
        // flag.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    } else {
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
}

/**
 * Order matters: the later systemUiVisibility assignment replaces the earlier value except for
 * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR set on M and above, which it keeps.
 */
fun Activity.translucentStatusBar() {
    //android 6.0设置字体颜色
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val decor: View = window.decorView
        // Asks for dark status bar icons on a light background. Only M (23) and above support this
        // flag.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        window.setWindowFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        val decor = window.decorView
        // The mask keeps only the LIGHT_STATUS_BAR bit from the current value and drops every
        // other flag, then ORs in the two layout flags. For example, 0x2000 plus unrelated flags
        // becomes 0x2000 | LAYOUT_FULLSCREEN | LAYOUT_STABLE.
        decor.systemUiVisibility = (decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // statusBarColor takes effect only while FLAG_TRANSLUCENT_STATUS is clear, so the flag is
        // turned off here before the color is made fully transparent.
        window.setWindowFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
        window.statusBarColor = 0x0
    }
}

/**
 * Call right after startActivity so that the fade applies to that transition.
 */
fun Activity.enterAlpha() {
    overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out)
}

/**
 * Call right after finish. It uses the same fade-in/fade-out pair as the enter transition.
 */
fun Activity.exitAlpha() {
    overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out)
}

fun Activity.setPortrait() {
    // The comparison skips the assignment when the activity is already portrait. Any Throwable
    // raised while setting the orientation is printed and swallowed, and the current orientation
    // is left as it is.
    try {
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}

fun Activity.showToast(text: String, duration: Int = android.widget.Toast.LENGTH_SHORT) {
    android.widget.Toast.makeText(this, text, duration).show()
}

fun Activity.showToast(@StringRes id: Int, duration: Int = android.widget.Toast.LENGTH_SHORT) {
    android.widget.Toast.makeText(this, id, duration).show()
}

/**
 * Converts the dimension to whole pixels as getDimensionPixelSize does, so a non-zero size is
 * never rounded down to 0.
 */
fun Activity.getPixelSize(@DimenRes id: Int): Int {
    return resources.getDimensionPixelSize(id)
}

fun Activity.setImmersiveStatusBar() = immersiveStatusBar()

fun Activity.setTranslucentNavigation(enable: Boolean = true) = changeInNavigationBar(enable)

fun Activity.applyEnterFade() = enterAlpha()

fun Activity.applyExitFade() = exitAlpha()

/** The same helpers for callers that spell them ActivityUtils.x(activity, ...). */
object ActivityUtils {
    fun setImmersiveStatusBar(act: Activity) = act.immersiveStatusBar()
    fun setTranslucentStatusBar(act: Activity) = act.translucentStatusBar()
    // Unlike the other members, this one has its own body. It sets the status bar color from
    // Lollipop on and does nothing on earlier levels.
    fun setStatusBarColor(act: Activity, @ColorInt color: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return
        act.window.statusBarColor = color
    }
    // Full-screen screens lay out under the status bar when created and again on resume
    fun setupWindow(act: Activity) = act.immersiveStatusBar()
    // Same effect as setupWindow. Both lead to immersiveStatusBar.
    fun refreshWindow(act: Activity) = act.immersiveStatusBar()
    fun resumeWindow(act: Activity) = act.immersiveStatusBar()
    fun setTranslucentNavigation(act: Activity, enable: Boolean = true) = act.changeInNavigationBar(enable)
    fun applyEnterFade(act: Activity) = act.enterAlpha()
    fun applyExitFade(act: Activity) = act.exitAlpha()
    fun applyExitTransition(act: Activity) = act.exitAlpha()
    fun setPortrait(act: Activity) = act.setPortrait()
    fun showToast(act: Activity, text: String) = act.showToast(text)
    fun showToast(act: Activity, @StringRes id: Int) = act.showToast(id)
    fun getPixelSize(act: Activity, @DimenRes id: Int) = act.getPixelSize(id)
}
