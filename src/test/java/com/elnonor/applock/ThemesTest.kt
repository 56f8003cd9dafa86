package com.elnonor.applock

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnonor.applock.activity.TdActivity
import com.elnonor.applock.activity.TkActivity
import com.elnonor.applock.activity.TlActivity
import com.elnonor.applock.activity.TtActivity
import com.elnonor.applock.activity.TyActivity
import com.elnonor.applock.kernel.animation.LockScreenView
import com.elnonor.applock.kernel.lock.BBButton
import com.elnonor.applock.kernel.lock.LockViewFactory
import com.elnonor.applock.kernel.lock.NumpadLockView
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.ThemeHelper
import com.elnonor.applock.ydin.skin.SkinItem
import com.elnonor.applock.ydin.skin.SkinListAdapter
import com.elnonor.applock.ydin.skin.SkinListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Idles the main looper until the background theme reload has had its chance. */
    private fun settle() {
        repeat(20) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun openPager(): TtActivity {
        val tt = Robolectric.buildActivity(TtActivity::class.java, Intent(app, TtActivity::class.java)).setup().visible().get()
        settle()
        return tt
    }

    private fun listOf(tt: TtActivity): SkinListAdapter {
        val fragment = tt.supportFragmentManager.fragments.filterIsInstance<SkinListFragment>().single()
        return fragment.requireView().findViewById<RecyclerView>(ViewIds.rvThemeList).adapter as SkinListAdapter
    }

    private fun buttons(root: View): List<BBButton> =
        if (root is BBButton) kotlin.collections.listOf(root)
        else if (root is ViewGroup) (0 until root.childCount).flatMap { buttons(root.getChildAt(it)) }
        else emptyList()

    private fun type(root: View, digits: String) {
        val keys = buttons(root)
        digits.forEach { d -> keys.first { it.number == if (d == '<') 11 else d - '0' }.performClick() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun pagerListsTheShippedStoreThemesAndItsMenuOpensTheLocalOnesWithTheDefault() {
        val tt = openPager()
        assertEquals(kotlin.collections.listOf("Night Wall", "Ocean Keypad"), listOf(tt).data.map { it.name })

        shadowOf(tt).clickMenuItem(R.id.action_download)
        val local = shadowOf(tt).nextStartedActivity
        assertEquals(TdActivity::class.java.name, local.component?.className)
        val td = Robolectric.buildActivity(TdActivity::class.java, local).setup().get()
        val names = (td.findViewById<RecyclerView>(ViewIds.rvThemeList).adapter as SkinListAdapter).data.map { it.name }
        assertEquals(kotlin.collections.listOf("Default"), names)
    }

    @Test
    fun applyingAWallThemeInPreviewStoresItAndTheLockUsesItsVariant() {
        val tt = openPager()
        val adapter = listOf(tt)
        val fragment = tt.supportFragmentManager.fragments.filterIsInstance<SkinListFragment>().single()
        fragment.onItemClick(adapter.data.indexOfFirst { it.packageName == "com.elnonor.wall.night" })
        val preview = shadowOf(tt).nextStartedActivityForResult
        assertEquals(TyActivity::class.java.name, preview.intent.component?.className)

        val ty = Robolectric.buildActivity(TyActivity::class.java, preview.intent).setup().get()
        ty.findViewById<View>(R.id.tvApply).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(ty).resultCode)
        assertEquals("com.elnonor.wall.night", ThemeHelper.getActiveThemeOrEmpty(app))
        assertTrue(LockViewFactory.createLockView(app) is LockScreenView)
        LockPrefs.setNumberPassword(app, "2580")
        assertTrue(LockViewFactory.createLockView(app) is NumpadLockView)

        shadowOf(tt).receiveResult(preview.intent, Activity.RESULT_OK, null)
        settle()
        assertEquals("com.elnonor.wall.night", adapter.selectedPkg)

        // The downloaded list marks the wall theme in use, and Default can be chosen again.
        val again = openPager()
        shadowOf(again).clickMenuItem(R.id.action_download)
        val td = Robolectric.buildActivity(TdActivity::class.java, shadowOf(again).nextStartedActivity).setup().get()
        val local = td.findViewById<RecyclerView>(ViewIds.rvThemeList).adapter as SkinListAdapter
        assertEquals(kotlin.collections.listOf("Default", "Night Wall"), local.data.map { it.name })
        assertEquals("com.elnonor.wall.night", local.selectedPkg)
        td.onThemeClicked(0)
        assertEquals(TyActivity::class.java.name, shadowOf(td).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun leavingASkinPreviewWithoutApplyingKeepsTheActiveThemesBackgrounds() {
        ThemeHelper.saveNowThemeJson(app, "day.jpg|night.jpg")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TyActivity.startFromActivity(host, 1, ThemeHelper.loadSkins(app).first { it.name == "Ocean Keypad" }, false)
        val preview = Robolectric.buildActivity(TyActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup()
        preview.get().onBackPressed()
        preview.pause().stop().destroy()
        assertEquals("day.jpg|night.jpg", ThemeHelper.getNowThemeJson(app))
    }

    @Test
    fun unlockCheckRefusesAWrongCodeAndPassesTheRightOne() {
        LockPrefs.setNumberPassword(app, "2580")
        val tk = Robolectric.buildActivity(TkActivity::class.java, Intent(app, TkActivity::class.java).putExtra("EXTRA_PKG_NAME", "")).setup().get()
        type(tk.window.decorView, "1111")
        assertFalse(tk.isFinishing)
        type(tk.window.decorView, "<<<<2580")
        assertEquals(Activity.RESULT_OK, shadowOf(tk).resultCode)
        assertTrue(tk.isFinishing)
    }

    @Test
    fun eachKeyOfTheUnlockPadDrawsItsOwnDigitOrWord() {
        LockPrefs.setNumberPassword(app, "2580")
        val tk = Robolectric.buildActivity(TkActivity::class.java, Intent(app, TkActivity::class.java).putExtra("EXTRA_PKG_NAME", "")).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val faces = buttons(tk.window.decorView).map { key ->
            val bitmap = Bitmap.createBitmap(key.width, key.height, Bitmap.Config.ARGB_8888).also { key.draw(Canvas(it)) }
            IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.toList()
        }
        assertEquals(12, faces.toSet().size)
    }

    @Test
    fun wallpaperScreenListsTheWallThemesAndATapOpensThePreview() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TlActivity.launch(host, ThemeHelper.loadSkins(app), false)
        val tl = Robolectric.buildActivity(TlActivity::class.java, shadowOf(host).nextStartedActivity).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = tl.findViewById<RecyclerView>(R.id.rvThemeList)
        assertEquals(kotlin.collections.listOf("Night Wall"), (list.adapter as SkinListAdapter).data.map { it.name })

        // BRVAH's own click handler needs recyclerview 1.2 (getBindingAdapterPosition); the pom has 1.1.0.
        val adapter = list.adapter as SkinListAdapter
        adapter.getOnItemClickListener()!!.onItemClick(adapter, list.findViewHolderForAdapterPosition(0)!!.itemView, 0)
        assertEquals(TyActivity::class.java.name, shadowOf(tl).nextStartedActivityForResult.intent.component?.className)
    }
}
