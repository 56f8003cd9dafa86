package com.elnonor.applock

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.elnonor.applock.activity.CAActivity
import com.elnonor.applock.activity.FFActivity
import com.elnonor.applock.activity.NPActivity
import com.elnonor.applock.activity.RHActivity
import com.elnonor.applock.activity.RSSActivity
import com.elnonor.applock.activity.SSActivity
import com.elnonor.applock.activity.LkActivity
import com.elnonor.applock.activity.UActivity
import com.elnonor.applock.activity.common.PIActivity
import com.elnonor.applock.vekotin.dialog.AaDig
import com.elnonor.applock.vekotin.dialog.AeDialog
import com.elnonor.applock.kernel.animation.PatternLockView
import com.elnonor.applock.kernel.lo.toiminto.DFView
import com.elnonor.applock.kernel.lock.BBButton
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PasswordLockView
import com.elnonor.applock.kernel.lock.PatternStore
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.vekotin.LockItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val firstPattern = listOf(IntPair(0, 0), IntPair(0, 1), IntPair(0, 2), IntPair(1, 2))

    @Before
    fun patternSetAtFirstRun() {
        // The state CLActivity leaves behind: a pattern lock and the settings tabs seen once.
        PatternStore.save(app, firstPattern)
        SettingsStore.setPatternLock(app, true)
        FlagStore.setShowSettings4(app, true)
        // LockManager is a process singleton: drop the lock view an earlier test's activity built.
        org.robolectric.util.ReflectionHelpers.setField(com.elnonor.applock.kernel.data.LockManager.instance, "lockView", null)
    }

    private fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openSettings(): SSActivity {
        val settings = Robolectric.buildActivity(SSActivity::class.java, Intent(app, SSActivity::class.java)).setup().get()
        idle()
        return settings
    }

    private fun row(activity: Activity, id: Int) = activity.findViewById<LockItemView>(id)

    /** Clicks a settings row and starts the screen it asked for, as Android would. */
    private fun <T : Activity> clickRowAndStart(settings: SSActivity, rowId: Int, cls: Class<T>): Pair<T, Intent> {
        row(settings, rowId).performClick()
        idle()
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(cls.name, started.component?.className)
        val screen = Robolectric.buildActivity(cls, started).setup().get()
        idle()
        return screen to started
    }

    private fun draw(view: PatternView3, cells: List<IntPair>) {
        fun x(c: IntPair) = view.paddingLeft + view.squareWidth * c.second + view.squareWidth / 2
        fun y(c: IntPair) = view.paddingTop + view.squareHeight * c.first + view.squareHeight / 2
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(cells[0]), y(cells[0]), 0))
        for (c in cells) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x(c), y(c), 0))
        val last = cells.last()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x(last), y(last), 0))
        idle(400)
    }

    private fun type(activity: Activity, digits: String) {
        val keys = (activity.findViewById<ViewGroup>(R.id.inNumMainView)).let { pad ->
            (0 until pad.childCount).map { pad.getChildAt(it) }.filterIsInstance<BBButton>()
        }
        for (d in digits) keys.first { it.number == d - '0' }.performClick()
    }

    private fun findView(root: View, test: (View) -> Boolean): View? {
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findView(root.getChildAt(i), test)?.let { return it }
        return null
    }

    @Test
    fun everyRowShowsItsTitleAndSwitchRowsShowTheirSetting() {
        SettingsStore.setLockInstalledApp(app, false)
        val settings = openSettings()
        fun rows(v: View): List<LockItemView> = if (v is LockItemView) listOf(v)
            else if (v is ViewGroup) (0 until v.childCount).flatMap { rows(v.getChildAt(it)) } else emptyList()
        fun title(row: View) = (findView(row) { it is TextView && it !is SwitchCompat } as TextView).text.toString()
        fun switch(row: View) = findView(row) { it is SwitchCompat } as SwitchCompat
        assertEquals(15, rows(settings.window.decorView).count { title(it).isNotEmpty() })

        val visible = row(settings, ViewIds.ovVisiblePattern)
        assertEquals(settings.getString(R.string.set_visible_pattern), title(visible))
        assertTrue(switch(visible).visibility == View.VISIBLE && switch(visible).isChecked)
        val lockNew = row(settings, ViewIds.ovLockNew)
        assertTrue(switch(lockNew).visibility == View.VISIBLE && !switch(lockNew).isChecked)
    }

    @Test
    fun firstVisitOpensTheProtectionTabLaterVisitsTheLockTab() {
        FlagStore.setShowSettings4(app, false)
        assertEquals(1, openSettings().findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals(0, openSettings().findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    @Test
    fun changingThePatternNeedsTwoMatchingDrawings() {
        val settings = openSettings()
        val (rh, _) = clickRowAndStart(settings, ViewIds.ovChangePattern, RHActivity::class.java)
        val view = rh.findViewById<PatternView3>(ViewIds.patternView)
        val hint = rh.findViewById<TextView>(ViewIds.tvHint)
        val newPattern = listOf(IntPair(2, 0), IntPair(2, 1), IntPair(2, 2), IntPair(1, 1))

        draw(view, newPattern.take(3))
        assertEquals(rh.getString(R.string.pattern_too_short, 4), hint.text.toString())
        draw(view, newPattern)
        assertEquals(rh.getString(R.string.draw_pattern_again), hint.text.toString())
        draw(view, newPattern.reversed())
        assertEquals(rh.getString(R.string.pattern_mismatch), hint.text.toString())
        assertFalse(rh.isFinishing)
        assertTrue(PatternStore.matches(rh, firstPattern))

        draw(view, newPattern)
        assertTrue(rh.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(rh).resultCode)
        assertTrue(PatternStore.matches(rh, newPattern))
        assertTrue(SettingsStore.isPatternLockActive(rh))
    }

    @Test
    fun numberPasswordIsEnteredTwiceAndThenLocksWithANumberBoard() {
        val before = Robolectric.buildActivity(UActivity::class.java).setup().get()
        assertNotNull(findView(before.window.decorView) { it is PatternLockView })

        val settings = openSettings()
        assertEquals(View.VISIBLE, row(settings, ViewIds.ovChangePattern).visibility)
        val (np, request) = clickRowAndStart(settings, ViewIds.ovNowUnlockPattern, NPActivity::class.java)
        val field = np.findViewById<EditText>(R.id.etPassword)
        val save = np.findViewById<View>(R.id.flSave)

        type(np, "1234"); save.performClick()
        assertEquals("", field.text.toString())
        type(np, "1235"); save.performClick()
        assertEquals(np.getString(R.string.toast_password_error), ShadowToast.getTextOfLatestToast())
        assertEquals("", field.text.toString())
        assertFalse(LockPrefs.hasNumberPassword(np))

        type(np, "1234"); save.performClick()
        assertTrue(np.isFinishing)
        assertTrue(LockPrefs.checkPassword(np, "1234"))
        assertFalse(SettingsStore.isPatternLockActive(np))

        shadowOf(settings).receiveResult(request, shadowOf(np).resultCode, null)
        idle()
        assertEquals(View.VISIBLE, row(settings, ViewIds.ovChangeNum).visibility)
        assertEquals(View.GONE, row(settings, ViewIds.ovChangePattern).visibility)
        val after = Robolectric.buildActivity(UActivity::class.java).setup().get()
        assertNotNull(findView(after.window.decorView) { it is PasswordLockView })
    }

    @Test
    fun securityQuestionNeedsBothFields() {
        val settings = openSettings()
        val (rss, _) = clickRowAndStart(settings, ViewIds.ovSecuritySettings, RSSActivity::class.java)
        val save = rss.findViewById<TextView>(ViewIds.tvQASave)

        rss.findViewById<EditText>(ViewIds.etQuestion).setText("Pet?")
        assertFalse(save.isEnabled)
        save.performClick()
        assertFalse(rss.isFinishing)
        assertEquals("", LockPrefs.getSafeQuestion(rss))

        rss.findViewById<EditText>(ViewIds.etAnswer).setText("Rex")
        assertTrue(save.isEnabled)
        save.performClick()
        assertTrue(rss.isFinishing)
        assertEquals("Pet?", LockPrefs.getSafeQuestion(rss))
        assertEquals("82,101,120", LockPrefs.getSafeAnswer(rss))
    }

    @Test
    fun choosingACamouflageEntryFlipsTheLauncherAliases() {
        val settings = openSettings()
        val (ca, request) = clickRowAndStart(settings, ViewIds.ovHideApp, CAActivity::class.java)
        val list = ca.findViewById<RecyclerView>(ViewIds.rvIconList)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        // BRVAH 3.0.14's own row click needs RecyclerView 1.2 (getBindingAdapterPosition); the
        // build has 1.1.0, so the row's listener is called the way BRVAH calls it.
        val adapter = list.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>
        adapter.getOnItemClickListener()!!.onItemClick(adapter, list.findViewHolderForAdapterPosition(2)!!.itemView, 2)
        idle()

        assertEquals(2, FlagStore.getAppIconType(ca))
        val pm = app.packageManager
        val aliases = listOf("Lock", "Calculator", "Calendar", "Clock", "Note", "Weather")
        for (alias in aliases) {
            val state = pm.getComponentEnabledSetting(ComponentName(app, "com.elnonor.applock.StartActivity$alias"))
            val expected = if (alias == "Calendar") PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            assertEquals(alias, expected, state)
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val entries = pm.queryIntentActivities(launch, 0).map { it.activityInfo.name }
        assertEquals(listOf("com.elnonor.applock.StartActivityCalendar"), entries)
        shadowOf(settings).receiveResult(request, shadowOf(ca).resultCode, null)
        idle()
        assertTrue(row(settings, ViewIds.ovHideApp).isSwitchChecked())
    }

    @Test
    fun holdingTheConfirmButtonAppliesTheFakeStyleATapDoesNot() {
        val settings = openSettings()
        val (ff, request) = clickRowAndStart(settings, ViewIds.ovFake, FFActivity::class.java)
        val door = ff.findViewById<DFView>(ViewIds.fcDoorView)
        val button = door.touchView
        fun touch(action: Int) {
            val t = SystemClock.uptimeMillis()
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5f, 5f, 0))
        }

        touch(MotionEvent.ACTION_DOWN); idle(100); touch(MotionEvent.ACTION_UP)
        idle(2000)
        assertFalse(ff.isFinishing)
        assertEquals("com.elnonor.applock.camouflage.DefaultCamouflageStyle", LockPrefs.getFakeStyleType(ff))

        touch(MotionEvent.ACTION_DOWN); idle(800); idle(400)
        assertTrue(ff.isFinishing)
        assertEquals("com.elnonor.applock.camouflage.ForceCloseCamouflageStyle", LockPrefs.getFakeStyleType(ff))
        shadowOf(settings).receiveResult(request, shadowOf(ff).resultCode, null)
        idle()
        assertTrue(row(settings, ViewIds.ovFake).isSwitchChecked())

        // The lock over another app first shows the "has stopped" page; holding it reveals the lock.
        val lock = Robolectric.buildActivity(LkActivity::class.java,
            Intent(app, LkActivity::class.java).putExtra("EXTRA_PKG_NAME", "com.android.settings")).setup().get()
        idle()
        val page = findView(lock.window.decorView) { it is DFView } as DFView
        val t = SystemClock.uptimeMillis()
        page.touchView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        idle(800); idle(600)
        assertEquals(null, findView(lock.window.decorView) { it is DFView })
    }

    @Test
    fun lockTabTogglesStoreWhatTheLockScreenReads() {
        val settings = openSettings()
        row(settings, ViewIds.ovVisiblePattern).performClick()
        assertFalse(SettingsStore.isPatternEnabled(app))
        assertFalse(row(settings, ViewIds.ovVisiblePattern).isSwitchChecked())

        row(settings, ViewIds.ovShortExit).performClick()
        idle()
        val lockTab = settings.supportFragmentManager.fragments.first { it is com.elnonor.applock.ydin.ad.LSFragment }
        val dialog = lockTab.childFragmentManager.fragments.first { it is AeDialog } as AeDialog
        val times = dialog.requireView().findViewById<RecyclerView>(ViewIds.rvTimeList)
        times.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        times.layout(0, 0, 480, 800)
        times.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idle()
        assertEquals("1MINUTE", SettingsStore.getLeaveExitTime(app))
        assertTrue(row(settings, ViewIds.ovShortExit).isSwitchChecked())
    }

    @Test
    fun randomKeypadShufflesTheLockBoardAndFingerprintWaitsForAnEnrolledFinger() {
        LockPrefs.setNumberPassword(app, "1234")
        SettingsStore.setPatternLock(app, false)
        val settings = openSettings()
        row(settings, ViewIds.ovRandomNum).performClick()
        assertTrue(SettingsStore.isRandomBoard(app))
        val lock = Robolectric.buildActivity(UActivity::class.java).setup().get()
        val pad = lock.findViewById<ViewGroup>(R.id.inNumMainView)
        val digits = (0 until pad.childCount).filter { it != 9 && it != 11 }.map { (pad.getChildAt(it) as BBButton).number }
        assertEquals((0..9).toSet(), digits.toSet())
        assertTrue(digits != listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 0))
        type(lock, "1234")
        idle(300)
        assertTrue(lock.isFinishing)

        // No finger enrolled: the tab says so and stores nothing; with one it turns on.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        row(settings, ViewIds.ovFingerprint).performClick()
        idle()
        assertFalse(SettingsStore.isFingerprintEnabled(app))
        val lockTab = settings.supportFragmentManager.fragments.first { it is com.elnonor.applock.ydin.ad.LSFragment }
        assertTrue(lockTab.childFragmentManager.fragments.any { it is AaDig })
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowFingerprintManager>(
            app.getSystemService(android.hardware.fingerprint.FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        row(settings, ViewIds.ovFingerprint).performClick()
        idle(400)
        assertTrue(SettingsStore.isFingerprintEnabled(app))
        assertTrue(row(settings, ViewIds.ovFingerprint).isSwitchChecked())
    }

    @Test
    fun protectionTabTogglesStoreTheirSettingsAndFollowStatusBroadcasts() {
        val settings = openSettings()
        row(settings, ViewIds.ovLockNew).performClick()
        assertFalse(SettingsStore.isLockInstalledApp(app))
        row(settings, ViewIds.ovQuickSwitch).performClick()
        assertTrue(LockPrefs.isShowNotification(app))

        // A change made elsewhere reaches the tab through the status broadcast.
        SettingsStore.setLockInstalledApp(app, true)
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
            .sendBroadcast(Intent("com.elnonor.syslock.ACTION_SYS_STATUS_CHANGED"))
        idle(600)
        assertTrue(row(settings, ViewIds.ovLockNew).isSwitchChecked())

        // Power-save mode is turned on through its dialog and the permission screen.
        row(settings, ViewIds.ovPowerMode).performClick()
        idle()
        val protectionTab = settings.supportFragmentManager.fragments.first { it is com.elnonor.applock.ydin.ad.ASFragment }
        val ask = protectionTab.childFragmentManager.fragments.first { it is AaDig } as AaDig
        ask.requireView().findViewById<View>(ViewIds.tvConfirm).performClick()
        idle()
        assertEquals(PIActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)

        // Device admin without a security question asks for one first, then opens the system page.
        val (rss, request) = clickRowAndStart(settings, ViewIds.ovDeviceAdmin, RSSActivity::class.java)
        rss.findViewById<EditText>(ViewIds.etQuestion).setText("Pet?")
        rss.findViewById<EditText>(ViewIds.etAnswer).setText("Rex")
        rss.findViewById<View>(ViewIds.tvQASave).performClick()
        shadowOf(settings).receiveResult(request, shadowOf(rss).resultCode, null)
        idle(200)
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(settings).nextStartedActivity.action)
    }
}
