package com.elnonor.applock

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.app.job.JobScheduler
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.TextView
import com.elnonor.applock.activity.LkActivity
import com.elnonor.applock.activity.MaActivity
import com.elnonor.applock.activity.SSActivity
import com.elnonor.applock.activity.TActivity
import com.elnonor.applock.activity.UActivity
import com.elnonor.applock.activity.common.DActivity
import com.elnonor.applock.activity.common.PIActivity
import com.elnonor.applock.kernel.animation.PatternLockView
import com.elnonor.applock.kernel.data.LockDB
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.kernel.lo.toiminto.DFView
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PatternStore
import com.elnonor.applock.receiver.AnReceiver
import com.elnonor.applock.service.LaService
import com.elnonor.applock.service.LbService
import com.elnonor.applock.service.LcService
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.NotificationHelper
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.vekotin.LockItemView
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowAccessibilityWindowInfo
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLockingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val pattern = listOf(IntPair(0, 0), IntPair(0, 1), IntPair(0, 2), IntPair(1, 1))
    private val victim = "com.example.victim"
    private val other = "com.example.other"

    /** First-run setup done (pattern, consent), usage access and overlays granted, [locked] switched on in the list. */
    private fun setUp(leaveExit: String = "0SECONDS", vararg locked: String) {
        PatternStore.save(app, pattern)
        FlagStore.setAgreeToUse(app, true)
        SettingsStore.setLeaveExitTime(app, leaveExit)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        locked.forEach { LockManager.instance.addPkgToLock(app, it, 1) }
    }

    /** Opens the app (TActivity refreshes the permission state and starts LbService) and runs the service as Android would. */
    private fun startService(): LbService {
        Robolectric.buildActivity(TActivity::class.java, Intent(app, TActivity::class.java)).setup()
        var intent = shadowOf(app).nextStartedService
        while (intent != null && intent.component?.className != LbService::class.java.name) intent = shadowOf(app).nextStartedService
        assertNotNull("LbService not started", intent)
        val service = Robolectric.buildService(LbService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setServices(listOf(ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(app, LbService::class.java) }))
        looper.idleFor(Duration.ofMillis(500))
        return service
    }

    private fun bringToFront(pkg: String, wait: Long = 1000) {
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass("$pkg.MainActivity")
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build()
        )
        looper.idleFor(Duration.ofMillis(wait))
        // LbService ignores a switch for 1 s of wall-clock time, which the looper does not move.
        Thread.sleep(1_100)
        looper.idleFor(Duration.ofMillis(wait))
    }

    /** The lock view shown in an overlay window, if any. */
    private fun overlayLock(): PatternLockView? {
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        return wm.views.firstNotNullOfOrNull { find(it, PatternLockView::class.java) }
    }

    private fun <T : View> find(v: View, type: Class<T>): T? {
        if (type.isInstance(v)) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type)?.let { return it }
        return null
    }

    @Test
    fun lockedAppInFrontGetsTheOverlayLockRightPatternReleasesWrongDoesNot() {
        setUp("0SECONDS", victim)
        startService()
        bringToFront(other)
        assertNull(overlayLock())
        bringToFront(victim)
        val lock = overlayLock()
        assertNotNull("no lock over the locked app", lock)
        assertEquals(victim, lock!!.lockPkg)

        lock.onPatternStart(listOf(IntPair(2, 2), IntPair(2, 1), IntPair(2, 0)))
        looper.idleFor(Duration.ofSeconds(2))
        assertNotNull("a wrong pattern released the lock", overlayLock())

        shadowOf(app).clearNextStartedActivities()
        lock.onPatternStart(pattern)
        looper.idleFor(Duration.ofSeconds(3))
        assertNull("the right pattern kept the lock", overlayLock())
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue("the unlocked app was sent away", started.none { it.hasCategory(Intent.CATEGORY_HOME) })
    }

    @Test
    fun forceClosePageOverTheLockGoesHomeOnATapAndAHoldRevealsTheLock() {
        setUp("0SECONDS", victim)
        LockPrefs.setFakeStyleType(app, "com.elnonor.applock.camouflage.ForceCloseCamouflageStyle")
        // LockManager is a process singleton: drop the lock view an earlier test built.
        org.robolectric.util.ReflectionHelpers.setField(LockManager.instance, "lockView", null)
        startService()
        bringToFront(victim)
        val page = find(overlayLock()!!.rootView, DFView::class.java)!!
        // Touches go through the window, which cancels the page's touch when the page is removed.
        val root = page.rootView
        val xy = IntArray(2).also { page.touchView.getLocationInWindow(it) }
        fun press(ms: Long) {
            val t = SystemClock.uptimeMillis()
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] + 5f, xy[1] + 5f, 0))
            looper.idleFor(Duration.ofMillis(ms))
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, xy[0] + 5f, xy[1] + 5f, 0))
            looper.idleFor(Duration.ofSeconds(2))
        }
        fun wentHome() = generateSequence { shadowOf(app).nextStartedActivity }.any { it.hasCategory(Intent.CATEGORY_HOME) }

        press(100)
        assertTrue("a tap on OK did not go home", wentHome())
        press(1000)
        assertFalse("the release after a hold went home", wentHome())
        assertNotNull(overlayLock())
        assertNull(find(overlayLock()!!.rootView, DFView::class.java))
    }

    @Test
    fun aWindowEventOfTheAccessibilityServiceLocksTheAppItNames() {
        setUp("0SECONDS", victim)
        startService()
        val window = AccessibilityWindowInfo.obtain()
        Shadow.extract<ShadowAccessibilityWindowInfo>(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION)
        val node = AccessibilityNodeInfo.obtain()
        Shadow.extract<ShadowAccessibilityNodeInfo>(node).setAccessibilityWindowInfo(window)
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            .apply { packageName = victim; className = "$victim.MainActivity" }
        Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(node)
        // Usage stats never report the app: only the event can bring the lock.
        Robolectric.buildService(LaService::class.java).create().get().onAccessibilityEvent(event)
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(victim, overlayLock()?.lockPkg)
    }

    @Test
    fun withoutOverlayPermissionTheLockOpensInLkActivityAndTheRightPatternClosesIt() {
        setUp("0SECONDS", victim)
        ShadowSettings.setCanDrawOverlays(false)
        startService()
        shadowOf(app).clearNextStartedActivities()
        bringToFront(victim)
        assertNull(overlayLock())
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == LkActivity::class.java.name }
        assertEquals(victim, intent?.getStringExtra("EXTRA_PKG_NAME"))

        val activity = Robolectric.buildActivity(LkActivity::class.java, intent).setup().get()
        find(activity.window.decorView, PatternLockView::class.java)!!.onPatternStart(pattern)
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue("the right pattern kept LkActivity open", activity.isFinishing)
    }

    @Test
    fun aLockScreenDestroyedAfterANewerOneOpenedNoLongerFollowsTheFinishBroadcast() {
        setUp("0SECONDS", victim)
        val intent = Intent(app, LkActivity::class.java).putExtra("EXTRA_PKG_NAME", victim)
        val older = Robolectric.buildActivity(LkActivity::class.java, intent).setup()
        val newer = Robolectric.buildActivity(LkActivity::class.java, intent).setup().get()
        older.pause().stop().destroy()
        LockManager.instance.dismissLock()
        looper.idle()
        assertTrue(newer.isFinishing)
        assertFalse("the destroyed lock screen still acted on the finish broadcast", older.get().isFinishing)
    }

    @Test
    fun unlockedAppIsNotAskedWithinShortExitTimeButAgainAfterIt() {
        setUp("30SECONDS", victim)
        startService()
        bringToFront(victim)
        overlayLock()!!.onPatternStart(pattern)
        looper.idleFor(Duration.ofSeconds(1))
        assertNull(overlayLock())

        bringToFront(other)
        bringToFront(victim)
        assertNull("asked again within the short-exit time", overlayLock())

        bringToFront(other)
        // The service times short exits by the wall clock, which Robolectric's looper does not move.
        Thread.sleep(31_000)
        bringToFront(victim)
        assertNotNull("not asked again after the short-exit time", overlayLock())
    }

    @Test
    fun withScreenOffRelockTheUnlockedAppIsAskedAgainOnlyAfterScreenOff() {
        setUp("SCREEN_OFF", victim)
        startService()
        bringToFront(victim)
        overlayLock()!!.onPatternStart(pattern)
        looper.idleFor(Duration.ofSeconds(1))
        bringToFront(other)
        bringToFront(victim)
        assertNull("asked again before the screen went off", overlayLock())

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        looper.idleFor(Duration.ofSeconds(1))
        bringToFront(victim)
        assertNotNull("not asked again after screen-off", overlayLock())
    }

    @Test
    fun aCheckAfterScreenOffStoppedPollingDoesNotKeepTheMainThreadBusy() {
        setUp("0SECONDS", victim)
        val service = startService()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        looper.idleFor(Duration.ofSeconds(16))
        service.checkDelayed()
        repeat(50) { if (!looper.isIdle) looper.runOneTask() }
        assertTrue("the check re-posts itself with no delay", looper.isIdle)
    }

    @Test
    fun lockServiceRunsInForegroundWithNotificationAndSchedulesItsJob() {
        setUp("0SECONDS", victim)
        val service = startService()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(101)
        assertEquals(LcService::class.java.name, job?.service?.className)
    }

    @Test
    fun deviceAdminSwitchedInTheSystemIsStoredAndReachesTheProtectionTab() {
        setUp()
        // The user leaves the main screen for the settings; the system then reports the admin changes.
        Robolectric.buildActivity(MaActivity::class.java).setup().pause()
        val settings = Robolectric.buildActivity(SSActivity::class.java).setup().get()
        val switch = settings.findViewById<LockItemView>(ViewIds.ovDeviceAdmin)
        val admin = ComponentName(app, AnReceiver::class.java)
        // Robolectric keeps admin state per context: use the one the tab asks.
        val dpm = settings.getSystemService(DevicePolicyManager::class.java)

        shadowOf(dpm).setActiveAdmin(admin)
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        looper.idleFor(Duration.ofMillis(600))
        assertTrue(LockPrefs.hasAdvancedProtection(app))
        assertTrue("the tab missed the enable", switch.isSwitchChecked())

        dpm.removeActiveAdmin(admin)
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin))
        looper.idleFor(Duration.ofMillis(600))
        assertFalse(LockPrefs.hasAdvancedProtection(app))
        assertFalse("the tab missed the disable", switch.isSwitchChecked())
    }

    @Test
    fun installedAppPromptsToLockAndAcceptingLocksIt() {
        setUp()
        val home = ComponentName("com.example.home", "com.example.home.Launcher")
        shadowOf(app.packageManager).addActivityIfNotPresent(home)
        shadowOf(app.packageManager).addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
        startService()
        // The user presses home: the launcher is in front.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        bringToFront(home.packageName)
        shadowOf(app).clearNextStartedActivities()

        val newApp = "com.example.newapp"
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$newApp")))
        looper.idle()
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(DActivity::class.java.name, prompt?.component?.className)

        val activity = Robolectric.buildActivity(DActivity::class.java, prompt).setup().get()
        looper.idle()
        val dialog = activity.supportFragmentManager.fragments.first()
        dialog.requireView().findViewById<TextView>(ViewIds.tvLock).performClick()
        looper.idle()
        assertTrue(LockManager.instance.isPkgLocked(newApp))
        assertTrue(LockDB.getInstance().listPackages().contains(newApp))
        assertTrue("the prompt's host stays open", activity.isFinishing)
    }

    @Test
    fun bootStartsTheLockServiceOnlyOnceAPasswordIsSet() {
        fun bootStartsService(): Boolean {
            shadowOf(app).clearStartedServices()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            looper.idle()
            return generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == LbService::class.java.name }
        }
        assertFalse(bootStartsService())
        PatternStore.save(app, pattern)
        assertTrue(bootStartsService())
    }

    @Test
    fun diallingHashAndPasswordOpensTheAppAndAWrongCodeDoesNot() {
        LockPrefs.setNumberPassword(app, "2580")
        dial("#1111")
        assertNull(shadowOf(app).nextStartedActivity)
        dial("#2580")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(TActivity::class.java.name, opened?.component?.className)
        assertEquals("into_pu", opened?.getStringExtra("EXTRA_SRC_ID"))
    }

    private fun dial(number: String) {
        val call = Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number)
        app.sendOrderedBroadcast(call, null, null, null, Activity.RESULT_OK, number, null)
        looper.idle()
    }

    @Test
    fun providerAnswersOnlyAfterConsentAndPassword() {
        val uri = Uri.parse("content://com.elnonor.applock/password")
        assertNull(app.contentResolver.query(uri, null, null, null, null))
        FlagStore.setAgreeToUse(app, true)
        assertNull(app.contentResolver.query(uri, null, null, null, null))
        PatternStore.save(app, pattern)
        assertNotNull(app.contentResolver.query(uri, null, null, null, null))
    }

    @Test
    fun overlayGuidanceOpensTheSettingsPageAndClosesOnceGranted() {
        val guide = Robolectric.buildActivity(PIActivity::class.java, Intent(app, PIActivity::class.java).putExtra("EXTRA_TYPE", 103)).setup()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity?.action)
        looper.idleFor(Duration.ofSeconds(3))
        assertNull("closed before the grant", shadowOf(app).nextStartedActivity)

        ShadowSettings.setCanDrawOverlays(true)
        looper.idleFor(Duration.ofSeconds(1))
        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals(PIActivity::class.java.name, relaunch?.component?.className)
        guide.newIntent(relaunch)
        assertTrue(guide.get().isFinishing)
    }

    @Test
    fun usageAccessGuidanceClosesOverTheSettingsPageOnceGranted() {
        val guide = Robolectric.buildActivity(PIActivity::class.java, Intent(app, PIActivity::class.java).putExtra("EXTRA_TYPE", 100)).setup()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity?.action)
        // The guide's watcher stops itself in its callback; Robolectric's setMode then may trip over the
        // removed listener while it walks the rest, after the callback has run.
        try {
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        } catch (_: NullPointerException) {}
        looper.idleFor(Duration.ofSeconds(1))
        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals(PIActivity::class.java.name, relaunch?.component?.className)
        // The settings page is on top of the guide in its task: only singleTask hands the relaunch to this
        // guide (clearing the page above it); a new instance would finish at once and leave both open.
        val mode = app.packageManager.getActivityInfo(ComponentName(app, PIActivity::class.java), 0).launchMode
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, mode)
        guide.newIntent(relaunch)
        assertTrue(guide.get().isFinishing)
    }

    @Test
    fun theQuickSwitchNotificationTurnsLockingOffBehindAnUnlockAndOnAgain() {
        setUp("0SECONDS", victim)
        LockPrefs.setShowNotification(app, true)
        NotificationHelper.updateNotification(app)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun tap() = shadowOf(notifications.getNotification(1006).contentIntent).savedIntent

        // Running: the tap asks for the pattern before everything is unlocked.
        val off = Robolectric.buildActivity(UActivity::class.java, tap()).setup().get()
        assertTrue(LockManager.instance.isPkgLocked(victim))
        find(off.window.decorView, PatternLockView::class.java)!!.onPatternStart(pattern)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(off.isFinishing)
        assertFalse(LockManager.instance.isPkgLocked(victim))
        assertEquals(app.getString(R.string.notify_title_stopped, app.getString(R.string.app_name)),
            shadowOf(notifications.getNotification(1006)).contentTitle)

        // Stopped: the tap is a broadcast that brings the saved locks back.
        app.sendBroadcast(tap())
        looper.idle()
        val on = shadowOf(app).nextStartedActivity
        assertEquals(UActivity::class.java.name, on?.component?.className)
        Robolectric.buildActivity(UActivity::class.java, on).setup().stop()
        looper.idle()
        assertTrue(LockManager.instance.isPkgLocked(victim))
    }
}
