package com.elnonor.applock

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elnonor.applock.activity.CLActivity
import com.elnonor.applock.activity.MaActivity
import com.elnonor.applock.activity.TtActivity
import com.elnonor.applock.activity.UActivity
import com.elnonor.applock.activity.common.DActivity
import com.elnonor.applock.kernel.data.LockDB
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PatternStore
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.vekotin.SaView
import com.elnonor.applock.vekotin.dialog.AaDig
import com.elnonor.applock.vekotin.dialog.AcDialog
import com.elnonor.applock.ydin.koti.AvainFragment
import com.elnonor.applock.ydin.mode.ModeNewAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartChainTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val right = intArrayOf(0, 1, 2, 5)
    private val wrong = intArrayOf(0, 3, 6, 7)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    /** Sends the launcher intent and follows the started activities until one waits for the user. */
    private fun launch(): Activity {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val entry = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        var activity = start(launch.setClassName(app, entry.targetActivity))
        while (true) activity = start(shadowOf(activity).nextStartedActivity ?: return activity)
    }

    /** Draws the cells (0..8, row by row) on a pattern view with one touch gesture. */
    private fun draw(board: View, cells: IntArray) {
        val w = board.width / 3f
        val h = board.height / 3f
        val t = SystemClock.uptimeMillis()
        cells.forEachIndexed { i, c ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            board.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (c % 3) * w + w / 2, (c / 3) * h + h / 2, 0))
        }
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
    }

    private fun pairs(cells: IntArray) = cells.map { IntPair(it / 3, it % 3) }

    private fun laterStart(): Activity {
        PatternStore.save(app, pairs(right))
        FlagStore.setAgreeToUse(app, true)
        return launch()
    }

    private fun installApp(pkg: String, label: String) {
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun grantLockPermissions() {
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun appList(main: Activity) = main.findViewById<RecyclerView>(R.id.rvAppList)

    /** Waits for the background load of the app list, then returns the data index and laid-out row of [label]. */
    private fun row(main: Activity, label: String): Pair<Int, View> {
        val list = appList(main)
        val adapter = list.adapter as ModeNewAdapter
        val deadline = System.currentTimeMillis() + 10000
        var index = -1
        while (index < 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
            index = adapter.data.indexOfFirst { it.appInfo?.label == label }
        }
        list.scrollToPosition(index + adapter.headerLayoutCount)
        idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return index to list.findViewHolderForAdapterPosition(index + adapter.headerLayoutCount)!!.itemView
    }

    /** Taps the lock switch in the row of [label], as a finger would. */
    private fun tap(main: Activity, label: String) {
        val (_, view) = row(main, label)
        val switch = view.findViewById<View>(R.id.lockSwitch)
        val x = view.left + switch.left + switch.width / 2f
        val y = view.top + switch.top + switch.height / 2f
        val t = SystemClock.uptimeMillis()
        appList(main).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        appList(main).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    private fun shownLabels(main: Activity) =
        (appList(main).adapter as ModeNewAdapter).data.mapNotNull { it.appInfo?.label }

    @Test
    fun firstRunSavesTheTwiceDrawnPatternAndAgreeingOpensMainAndTheService() {
        val first = launch()
        assertTrue("first run stops at ${first.javaClass.name}", first is CLActivity)
        val board = first.findViewById<View>(ViewIds.patternView)
        draw(board, right)
        draw(board, right)
        assertTrue(PatternStore.matches(app, pairs(right)))
        assertEquals(View.VISIBLE, first.findViewById<View>(ViewIds.flPrivacy).visibility)

        while (shadowOf(app).nextStartedService != null) Unit
        first.findViewById<View>(ViewIds.tvAgree).performClick()
        assertTrue(FlagStore.isAgreeToUse(app) && FlagStore.isPrivacyAccepted(app))
        assertEquals(MaActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertEquals(LbService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(first.isFinishing)
    }

    @Test
    fun firstRunRefusesAShortPatternAndADifferentConfirmation() {
        val first = launch()
        val board = first.findViewById<View>(ViewIds.patternView)
        val hint = first.findViewById<TextView>(ViewIds.tvHint)
        draw(board, intArrayOf(0, 1, 2))
        assertEquals(first.getString(R.string.pattern_too_short, 4), hint.text.toString())
        draw(board, right)
        assertEquals(first.getString(R.string.draw_pattern_again), hint.text.toString())
        draw(board, wrong)
        assertEquals(first.getString(R.string.pattern_mismatch), hint.text.toString())
        assertEquals("", LockPrefs.getPatternPassword(app))
        assertEquals(View.GONE, first.findViewById<View>(ViewIds.flPrivacy).visibility)
    }

    @Test
    fun laterStartUnlocksWithTheRightPatternAndRefusesAWrongOne() {
        val lock = laterStart()
        assertTrue("a later start stops at ${lock.javaClass.name}", lock is UActivity)
        val board = lock.findViewById<View>(ViewIds.gestureView)
        draw(board, wrong)
        assertNull(shadowOf(lock).nextStartedActivity)
        assertFalse(lock.isFinishing)
        draw(board, right)
        assertEquals(MaActivity::class.java.name, shadowOf(lock).nextStartedActivity.component?.className)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun theFifthWrongPatternCountsAsLockoutAndWarns() {
        val lock = laterStart() as FragmentActivity
        val board = lock.findViewById<View>(ViewIds.gestureView)
        repeat(4) { draw(board, wrong) }
        assertFalse(lock.supportFragmentManager.fragments.any { it is AaDig })
        draw(board, wrong)
        assertTrue(lock.supportFragmentManager.fragments.any { it is AaDig })
        assertNull(shadowOf(lock).nextStartedActivity)
    }

    @Test
    fun aLockDatabaseThatCannotOpenStopsTheStartAtTheErrorPrompt() {
        // LockDB outlives each test: close it and put a directory where its file was, so it cannot reopen.
        val file = File(LockDB.get().openWritable()!!.apply { close() }.path)
        SQLiteDatabase.deleteDatabase(file)
        file.mkdir()
        try {
            val prompt = laterStart()
            assertTrue("the start stops at ${prompt.javaClass.name}", prompt is DActivity)
            assertEquals(1001, prompt.intent.getIntExtra("EXTRA_TYPE", 0))
            val dialog = (prompt as FragmentActivity).supportFragmentManager.fragments.single { it is AaDig }
            assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component?.className == LbService::class.java.name })
            // OK hands the app's own apk to the installer, through the file provider.
            dialog.requireView().findViewById<TextView>(ViewIds.tvConfirm).performClick()
            val install = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install?.type)
            assertEquals(File(app.applicationInfo.sourceDir).name, install?.data?.lastPathSegment)
        } finally {
            file.delete()
        }
    }

    @Test
    fun switchingAnAppsLockInTheMainListStoresItInLockDb() {
        installApp("com.example.chat", "Chat")
        grantLockPermissions()
        val main = start(Intent(app, MaActivity::class.java))
        tap(main, "Chat")
        assertTrue(LockDB.getInstance().listPackages().contains("com.example.chat"))
        assertTrue(LockManager.instance.isPkgLocked("com.example.chat"))
        assertTrue(row(main, "Chat").second.findViewById<SaView>(R.id.lockSwitch).isChecked)

        tap(main, "Chat")
        assertFalse(LockDB.getInstance().listPackages().contains("com.example.chat"))
        assertFalse(LockManager.instance.isPkgLocked("com.example.chat"))
    }

    @Test
    fun theBannerShowsItsPagesAndATapOpensTheThemes() {
        val main = start(Intent(app, MaActivity::class.java))
        val pager = main.findViewById<ViewGroup>(R.id.bannerView).getChildAt(0) as ViewPager2
        assertEquals(2, pager.adapter!!.itemCount)
        val page = ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView as ImageView)
        assertNotNull(page.drawable)
        page.performClick()
        assertEquals(TtActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun lockingWithoutUsageAccessAsksForItAndLocksOnReturn() {
        installApp("com.example.chat", "Chat")
        val controller = Robolectric.buildActivity(MaActivity::class.java).setup()
        val main = controller.get()
        tap(main, "Chat")
        val page = main.supportFragmentManager.fragments.filterIsInstance<AvainFragment>().single()
        assertTrue(page.childFragmentManager.fragments.isNotEmpty())
        assertFalse(LockDB.getInstance().listPackages().contains("com.example.chat"))

        grantLockPermissions()
        Thread.sleep(600)
        controller.pause().resume()
        idle()
        assertTrue(LockDB.getInstance().listPackages().contains("com.example.chat"))
    }

    @Test
    fun searchInTheToolbarFiltersTheAppList() {
        installApp("com.example.chat", "Chat")
        installApp("com.example.maps", "Maps")
        val main = start(Intent(app, MaActivity::class.java))
        row(main, "Maps")
        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("chat", false)
        idle()
        assertEquals(listOf("Chat"), shownLabels(main))
        (search.actionView as SearchView).setQuery("", false)
        idle()
        assertTrue(shownLabels(main).containsAll(listOf("Chat", "Maps")))
    }

    @Test
    fun eachDrawerEntryOpensItsScreenOnceTheDrawerHasClosed() {
        val main = start(Intent(app, MaActivity::class.java))
        val drawer = main.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)
        val menu = main.findViewById<View>(R.id.drawerMenu)
        val entries = mapOf(
            R.id.tvMenuBoost to com.elnonor.applock.activity.AccActivity::class.java,
            R.id.tvMenuTheme to com.elnonor.applock.activity.TtActivity::class.java,
            R.id.tvMenuVault to com.elnonor.applock.activity.SMActivity::class.java,
            R.id.tvMenuIntruder to com.elnonor.applock.activity.MMActivity::class.java,
            R.id.tvMenuScene to com.elnonor.applock.activity.MLActivity::class.java,
            R.id.tvMenuSettings to com.elnonor.applock.activity.SSActivity::class.java)
        for ((id, screen) in entries) {
            drawer.openDrawer(menu, false)
            idle()
            menu.findViewById<View>(id).performClick()
            idle()
            assertNull(shadowOf(main).nextStartedActivity)
            // Robolectric draws no frames, so the drawer's slide is ended here without animation.
            drawer.closeDrawer(menu, false)
            idle()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun theRateSheetWaitsTwoDaysAfterInstall() {
        val fresh = start(Intent(app, MaActivity::class.java)) as MaActivity
        assertFalse(fresh.supportFragmentManager.fragments.any { it is AcDialog })
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putLong("key_install_record", System.currentTimeMillis() - 3 * 86400000L).commit()
        val later = start(Intent(app, MaActivity::class.java)) as MaActivity
        assertTrue(later.supportFragmentManager.fragments.any { it is AcDialog })
    }
}
