/*
 * Watches which app is in the foreground and asks LockManager to lock protected packages when the
 * user switches to them. Polling runs as a chain of handler messages 9004 (plus a repeating alarm
 * below API 27) that calls applyCheck, which detects the foreground app and feeds
 * onForegroundChanged. Screen, call, verification and settings broadcasts update the shared
 * package fields (currentPkg, eventPkg, verifiedPkg, pendingPkg, lockedPkg) and the shortExitList
 * deadlines that onForegroundChanged reads. Screen off posts 9003 after 300 ms and 9000 after 15 s
 * to stop polling; screen on cancels 9000 and posts 9002 to restart it.
 */
package com.elnonor.applock.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder
import android.os.Message
import android.os.SystemClock
import android.telephony.TelephonyManager

import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.activity.TActivity
import com.elnonor.applock.kernel.album.FolderObserver
import com.elnonor.applock.kernel.album.AlbumDB
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.kernel.data.LockJobScheduler
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.kernel.data.UnlockQueue
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.receiver.AbReceiver
import com.elnonor.applock.receiver.AcReceiver
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.ForegroundAppDetector
import com.elnonor.applock.util.NotificationHelper
import com.elnonor.applock.util.SettingsStore

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.android.extensions.ContextUtils
import app.device.DisplayUtils
import app.device.IntentUtils
import app.device.PermissionHelper
import app.device.ViewUtil
import app.io.TimeFormatter

import org.nortatec.special.base.sipuli.BaseService

import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * Service that watches the foreground app and locks protected packages.
 */
class LbService : BaseService() {

    /** While set, a foreground event from the "android" package is ignored */
    private var androidFlag = true

    /** Skips the next delayed check and the next lock of a protected package */
    private var skipNextCheck = false

    /**
     * Created by startFileWatch only when storage permission is granted; stopped in onDestroy.
     */
    private var fileWatcher: FolderObserver? = null

    /**
     * True after startForegroundGuard and false after stopForegroundSafe; message 9001 calls
     * startForegroundGuard again when it is false.
     */
    private var isForeground = false

    /** Whether in incoming call */
    private var inCall = false

    /** Set after a launcher or recents switch; posts message 9001 on the next switch */
    private var needsRelock = false

    /** Polling interval (ms) */
    private var checkIntervalMs = 0L

    /** Time of the last CLOSE_SYSTEM_DIALOGS broadcast */
    private var closeDialogTime = 0L

    /**
     * Set when message 9002 runs; resetAfterUnlock compares it against a 1000 ms window.
     */
    private var lastScreenOnTime = 0L

    /**
     * Compared in resetAfterUnlock against a 600000 ms (10 minute) window.
     */
    private var lastVerifyTime = 0L

    /**
     * Refreshed on ACTION_SYS_STATUS_CHANGED; enables the DeviceAdminAdd branch of
     * onForegroundChanged, which only applies on API 19 and below.
     */
    private var deviceAdminEnabled = false

    /** Last processed app switch event time */
    private var lastPackageChangeTime = 0L

    /**
     * Set by markTouch and zeroed by resetAfterUnlock; an event from this app's own package within
     * 3000 ms of it is ignored.
     */
    private var lastUserActionTime = 0L

    /**
     * True when the enable mode is -1; tryLock then returns at once, so no foreground detection
     * happens.
     */
    private var noProtectList = false

    /** Whether device is in landscape mode */
    var isLandscape = false
        /**
         * Other classes can read the orientation; only this service writes it, from
         * onConfigurationChanged, the configuration broadcast and onCreate.
         */
        private set

    /**
     * Handles the platform broadcasts and the permission-guarded app actions registered in
     * registerReceivers; any exception is printed so one failing event does not crash the
     * receiver.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                handleSystemEvent(context, intent)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Handles the app's own actions registered through BroadcastSender.registerReceiver2, such as
     * verification, protect-list and phone screen events.
     */
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                handleAppEvent(intent)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /** Core Broadcast Receiver */
    private val coreReceiver by lazy { AbReceiver() }

    /** Lock Broadcast Receiver */
    private val lockReceiver by lazy { AcReceiver() }

    /** Package name of app started last time */
    private var lastPackageName = ""

    /**
     * The package the service treats as being in front; onForegroundChanged only handles an event
     * as an app switch when eventPkg differs from it, so clearing it to "" makes the next event
     * count as a switch.
     */
    private var currentPkg = ""

    /** Current/latest app directly detected */
    private var eventPkg = ""

    /**
     * The package the user has just verified; onForegroundChanged ignores its events until a
     * switch to another package, or screen off, clears it.
     */
    private var verifiedPkg = ""

    /**
     * The verified package waiting for its short-exit deadline; pruneShortExit and handleScreenOff
     * store that deadline once lockedPkg equals it, then clear it.
     */
    private var pendingPkg = ""

    /**
     * The package last recorded as in front for locking; it is compared with pendingPkg to decide
     * when to grant a short-exit window.
     */
    private var lockedPkg = ""

    /** Set to 1 by markUnlockPending; the next protected app is then locked after a delay */
    private val unlockState = AtomicInteger(0)

    /**
     * Maps a package to an epoch-ms deadline; while now is at or before it, coming back to that
     * package does not relock it. Loaded in onCreate and saved in onDestroy.
     */
    private var shortExitList: HashMap<String, Long> = hashMapOf()

    /**
     * Verified packages are pushed here; isRepeatedLaunch lets a repeat event only update
     * currentPkg, and resetAfterUnlock clears it.
     */
    private val unlockQueue by lazy { UnlockQueue() }

    /**
     * Restarts this same service, so each alarm delivery runs onStart and applyCheck; it is used
     * only below API 27. FLAG_IMMUTABLE is passed from API 23 upward.
     */
    private val alarmSender by lazy {
        PendingIntent.getService(this, 0, Intent(this, LbService::class.java),
            if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
    }

    /**
     * Forgets the current and verified package, including the persisted one, so the next
     * foreground event counts as a switch and goes through the lock checks.
     */
    fun clearCurrent() {
        currentPkg = ""
        verifiedPkg = ""
        SettingsStore.setNowUnlockPkg(this, "")
    }

    /**
     * Drops the foreground state and notification, then starts it again through the same API-level
     * branches as onCreate.
     */
    fun restartForeground() {
        stopForegroundSafe()
        startForegroundGuard()
    }

    /**
     * configState records which source reports orientation first. If this callback is first it
     * sets 2, and later configuration broadcasts then send nothing; if the broadcast set 1 first,
     * this callback only updates isLandscape.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than portrait, including undefined, counts as landscape.
        isLandscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT
        if (configState == 0) {
            configState = 2
        }
        if (configState == 2) {
            sendOrientationChanged(isLandscape)
        }
    }

    /**
     * Stops at once unless protection is enabled. Otherwise it goes foreground, schedules the job,
     * registers receivers, restores the saved state and starts polling through setCheckInterval.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        if (!SettingsStore.isProtectTag(this)) {
            // Zeroes the interval and removes any alarm or message 9004, so a start without
            // protection leaves no polling behind.
            cancelCheckAlarm()
            stopSelf()
            return
        }
        startForegroundGuard()
        // The job re-checks the service every few minutes (LcService).
        LockJobScheduler.scheduleJob(this)
        // A registration failure is swallowed; polling still runs, but broadcast-driven events are
        // then not received.
        try {
            registerReceivers()
        } catch (ignored: Throwable) {
        }
        startFileWatch()
        // The package unlocked before a restart becomes current, so seeing it again in front is
        // not treated as a new switch and does not lock it.
        val lastPkg = SettingsStore.getNowUnlockPkg(this)
        pendingPkg = lastPkg
        currentPkg = lastPkg
        lockedPkg = lastPkg
        noProtectList = SettingsStore.getEnableMode(this) == (-1).toLong()
        shortExitList = AppLister.loadShortExitMap(this)
        isLandscape = AppLockHelper.isLandscape(this)
        // Starts polling at 300 ms, or at 1000 ms when the lock service is running (see
        // setCheckInterval).
        setCheckInterval(300)
    }

    /**
     * Unregisters every receiver and saves the short-exit deadlines before deciding between the
     * two exit paths below.
     */
    override fun onDestroy() {
        BroadcastSender.unregisterReceiver2(powerReceiver)
        ContextUtils.unregisterReceiverSafe(this, screenReceiver)
        ContextUtils.unregisterReceiverSafe(this, coreReceiver)
        ContextUtils.unregisterReceiverSafe(this, lockReceiver)
        AppLister.saveShortExitMap(this, shortExitList)
        fileWatcher?.stopWatching()
        // While protection is still on, TActivity is started with "into_pa" and the
        // not-open-activity extra; otherwise the persisted unlocked package is cleared.
        if (SettingsStore.isProtectTag(this)) {
            val intent = TActivity.createIntent(this, "into_pa", true)
            intent.putExtra("com.elnonor.syslock.EXTRA_NOT_OPEN_ACTIVITY", true)
            TActivity.startSafely(this, intent)
        } else {
            SettingsStore.setNowUnlockPkg(this, "")
        }
        // Only this instance clears the static reference, so a newer instance that has already set
        // it keeps it.
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    /**
     * Runs on every startService call, including each alarm delivery below API 27, and performs
     * one foreground check.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)
        try {
            applyCheck()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Decides whether a poll should detect the foreground app. force and a stopped lock service
     * always detect; an app switch seen within the last 1000 ms skips the poll. Otherwise it
     * detects only when the last package was a launcher, the Play Store or, below API 28, the
     * system UI. Example: a switch at t and a poll at t+800 returns with no detection.
     */
    private fun tryLock(force: Boolean) {
        if (noProtectList) {
            return
        }
        if (force) {
            showLockFor(true)
            return
        }
        if (!AppRuntime.instance().lockServiceRunning) {
            showLockFor(false)
            return
        }
        if (System.currentTimeMillis() - lastPackageChangeTime <= 1000) {
            return
        }
        if (LockManager.instance().isLauncherPkg(lastPackageName)) {
            showLockFor(false)
            return
        }
        if ("com.android.vending" == currentPkg || "com.android.vending" == eventPkg) {
            showLockFor(false)
            return
        }
        if (Build.VERSION.SDK_INT < 28 &&
            "com.android.systemui" == eventPkg
        ) {
            showLockFor(false)
        }
    }

    // ==================== Internal event / method ====================

    private fun stopForegroundSafe() {
        // Cleared before stopForeground so message 9001 can start the guard again even if the call
        // below throws.
        try {
            isForeground = false
            @Suppress("DEPRECATION")
            stopForeground(true)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Zeroing the interval stops applyCheck from posting the next 9004, and removing the queued
     * 9004 ends the current chain; the alarm exists only below API 27.
     */
    private fun cancelCheckAlarm() {
        checkIntervalMs = 0L
        if (Build.VERSION.SDK_INT < 27) {
            try {
                val am = getSystemService(ALARM_SERVICE) as? AlarmManager
                am?.cancel(alarmSender)
            } catch (ignored: Throwable) {
            }
        }
        getHandler3().removeMessages(9004)
    }

    /**
     * Registers the screen, call and app broadcast receivers; the package receivers only on API 24+.
     */
    private fun registerReceivers() {
        // Despite its name, this filter holds the phone state, screen, user-present, close-dialogs
        // and configuration actions, all handled by screenReceiver.
        val phoneFilter = IntentFilter()
        phoneFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        phoneFilter.addAction(Intent.ACTION_SCREEN_OFF)
        phoneFilter.addAction(Intent.ACTION_SCREEN_ON)
        phoneFilter.addAction(Intent.ACTION_USER_PRESENT)
        phoneFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        phoneFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED)
        registerReceiver(screenReceiver, phoneFilter)
        val screenFilter = IntentFilter()
        screenFilter.addAction("com.elnonor.applock.ACTION_STOP_ACCESS_CONTROL_AFTER_SCREEN")
        // Only senders that hold the named permission can deliver this action.
        registerReceiver(screenReceiver, screenFilter, "com.elnonor.applock.PERMISSON_STOP_WATCHDOG_AFTER_SCREEN_OFF", null)
        val telegramFilter = IntentFilter()
        telegramFilter.addAction("com.elnonor.applock.ACTION_INCOMING_TELEGRAM_STATE_IDLE")
        telegramFilter.addAction("com.elnonor.applock.ACTION_INCOMING_TELEGRAM_STATE_RINGING")
        registerReceiver(screenReceiver, telegramFilter, "com.elnonor.applock.PERMISSION_INCOMING_TELEGRAM_STATE", null)
        val systemFilter = IntentFilter()
        systemFilter.addAction("com.elnonor.applock.ACTION_POWER_SAVE_MODE_CHANGED")
        systemFilter.addAction("com.elnonor.syslock.ACTION_SYS_STATUS_CHANGED")
        systemFilter.addAction("com.elnonor.syslock.verified")
        systemFilter.addAction("com.elnonor.syslock.PROTECT_LIST_CHANGE")
        systemFilter.addAction("com.elnonor.applock.ACTION_PHONE_SCREEN_OFF")
        systemFilter.addAction("com.elnonor.applock.ACTION_PHONE_SCREEN_ON")
        BroadcastSender.registerReceiver2(powerReceiver, systemFilter)
        // Package and Bluetooth receivers are registered only from API 24; on older versions these
        // events never reach this service.
        if (Build.VERSION.SDK_INT >= 24) {
            val coreFilter = IntentFilter()
            coreFilter.addAction("com.elnonor.applock.ACTION_START_SCENE_MODE")
            coreFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            registerReceiver(coreReceiver, coreFilter)
            val packageFilter = IntentFilter()
            packageFilter.addDataScheme("package")
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
            packageFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED)
            packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED)
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
            registerReceiver(coreReceiver, packageFilter)
            val lockFilter = IntentFilter()
            lockFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED)
            lockFilter.addAction(Intent.ACTION_PACKAGE_REPLACED)
            lockFilter.addDataScheme("package")
            registerReceiver(lockReceiver, lockFilter)
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get the orientation
     * change.
     */
    private fun sendOrientationChanged(landscape: Boolean) {
        val intent = Intent("com.elnonor.applock.ACTION_SCREEN_ORIENTATION_CHANGED")
        intent.putExtra("IS_LANDSCAPE", landscape)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun resetLockCache() {
        LockManager.instance().dismissLock()
    }

    /**
     * Any failure, including a missing storage permission, leaves fileWatcher null and the service
     * running.
     */
    private fun startFileWatch() {
        try {
            if (!PermissionHelper.hasStoragePermission(this)) {
                return
            }
            val path = AsuraApp.instance().dataPath()
            fileWatcher = FolderObserver(this, path)
            fileWatcher?.startWatching()
        } catch (ignored: Throwable) {
        }
    }

    fun markTouch() {
        lastUserActionTime = System.currentTimeMillis()
    }

    /**
     * The next protected package seen in front is rechecked after 1500 ms instead of being locked
     * at once; message 9013 resets the state.
     */
    fun markUnlockPending() {
        unlockState.set(1)
    }

    fun updateNoProtectList(value: Boolean) {
        noProtectList = value
    }

    /**
     * Below API 21 no 9004 message is posted, so polling there relies on the repeating alarm.
     */
    private fun postCheckMessage(delay: Long) {
        if (Build.VERSION.SDK_INT >= 21) {
            sendEmptyDelayed(9004, delay)
        }
    }

    /**
     * Ringing locks the phone app and, through keepFlag, schedules a lock-cache reset after 90 s.
     * Idle dismisses the lock and, above API 19, sends the user to the home screen.
     */
    private fun setInCall(value: Boolean) {
        inCall = value
        if (inCall) {
            applyLockFor("com.android.phone", true)
            return
        }
        resetLockCache()
        if (Build.VERSION.SDK_INT > 19) {
            IntentUtils.goHome(this)
        }
    }

    /**
     * Each call runs one tryLock and then schedules the next poll while the interval is positive.
     */
    private fun applyCheck(force: Boolean = false) {
        tryLock(force)
        // Each check posts the next one, so polling continues at checkIntervalMs until
        // cancelCheckAlarm removes message 9004 and zeroes the interval.
        if (checkIntervalMs > 0L) {
            postCheckMessage(checkIntervalMs)
        }
    }

    /**
     * Detects the foreground app and feeds it to onForegroundChanged. If detection returns an
     * empty name, it falls back to currentPkg, or to "" when that is a launcher. Example:
     * currentPkg "x", an empty result and clear true give currentPkg "" and then the event "x",
     * which counts as a switch and can lock "x" again.
     */
    private fun showLockFor(clear: Boolean) {
        val currentPkg2 = if (LockManager.instance().isLauncherPkg(currentPkg)) "" else currentPkg
        ForegroundAppDetector.detectForegroundApp(this, AppRuntime.instance().serviceEnabled) { pkgName, clsName ->
            val foreground = if (pkgName.isEmpty()) currentPkg2 else pkgName
            if (clear) {
                currentPkg = ""
            }
            onForegroundChanged(foreground, clsName)
        }
    }

    /**
     * Drops expired short-exit entries and stores the short-exit deadline of the pending package.
     */
    private fun pruneShortExit() {
        // Entries are only touched while a lock package exists and lockedPkg is itself a locked
        // package; this app's own package never gets a window.
        if (lockedPkg == "com.elnonor.applock") {
            return
        }
        if (AppRuntime.instance().hasLockPackage && lockedPkg.isNotEmpty() &&
            LockManager.instance().isPkgLocked(lockedPkg)
        ) {
            // Expired deadlines (value at or before now) are removed with the iterator, so the map
            // is not changed while it is being walked.
            if (!shortExitList.isEmpty() && AppRuntime.instance().lockCount < Int.MAX_VALUE) {
                val now = System.currentTimeMillis()
                val iter = shortExitList.entries.iterator()
                while (iter.hasNext()) {
                    val entry = iter.next()
                    if (entry.value <= now) {
                        iter.remove()
                    }
                }
            }
            if (lockedPkg == pendingPkg) {
                // Example: a lockCount of 30000 gives the pending package a deadline 30 s from
                // now, and it is not relocked if reopened within that time.
                shortExitList[pendingPkg] = System.currentTimeMillis() + AppRuntime.instance().lockCount
                pendingPkg = ""
            }
        }
    }

    /**
     * Runs 300 ms after screen off (message 9003). With the SCREEN_OFF leave-exit setting, all
     * deadlines and package state are cleared so every app relocks; otherwise only a pending
     * package that is also lockedPkg gets a short-exit deadline.
     */
    private fun handleScreenOff() {
        val sdkInt = Build.VERSION.SDK_INT
        if (AppRuntime.instance().hasLockPackage) {
            verifiedPkg = ""
            if (SettingsStore.getLeaveExitTime(this) == "SCREEN_OFF") {
                shortExitList.clear()
                currentPkg = ""
                pendingPkg = ""
                lockedPkg = ""
                SettingsStore.setNowUnlockPkg(this, "")
            } else if (pendingPkg == lockedPkg) {
                shortExitList[pendingPkg] = System.currentTimeMillis() + AppRuntime.instance().lockCount
                lockedPkg = ""
                pendingPkg = ""
                SettingsStore.setNowUnlockPkg(this, "")
            }
        }
    }

    /**
     * From API 26 it posts the foreground notification. From API 22 to 25 it restarts LeService;
     * below API 22 nothing happens. isForeground is set before the call, so a throwing call still
     * leaves it true.
     */
    private fun startForegroundGuard() {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                isForeground = true
                startForeground(R.id.notify_foreground, NotificationHelper.buildForegroundNotification(this))
                return
            }
            if (Build.VERSION.SDK_INT >= 22) {
                isForeground = true
                stopService(Intent(this, LeService::class.java))
                startService(Intent(this, LeService::class.java))
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * @param delayMs  delay before the check; 0 means check immediately
     * @param clearPendingLock  passed to applyCheck as its force flag
     */
    fun checkDelayed(delayMs: Long = 0L, clearPendingLock: Boolean = true) {
        // While skipNextCheck is set, every call returns without checking; message 9015 clears it.
        if (skipNextCheck) {
            return
        }
        if (delayMs == 0L) {
            applyCheck(clearPendingLock)
            return
        }
        // Posted as message 9012, which onForegroundChanged removes on an app switch, so a delayed
        // check is dropped once the user moves to another app.
        postDelayedBlock(9012, delayMs) {
            applyCheck(clearPendingLock)
        }
    }

    /**
     * Schedules the daily check that stores today's date once the album holds pictures or videos.
     */
    fun scheduleUnlockReset() {
        // Message 9006 runs after 2000 ms; the date is stored only when the album has at least one
        // picture or video.
        sendEmptyDelayed(9006, 2000)
    }

    /**
     * Sets the polling interval; it is forced to 1 s while the lock service is running.
     */
    private fun setCheckInterval(duration: Long) {
        // Example: a requested 300 with the lock service running becomes 1000; an unchanged result
        // returns early and leaves the running chain untouched.
        val d = if (AppRuntime.instance().lockServiceRunning) 1000L else duration
        if (d == checkIntervalMs) {
            return
        }
        // Cancelling first removes any queued 9004 and old alarm, so only one polling chain runs
        // at the new interval.
        cancelCheckAlarm()
        checkIntervalMs = d
        if (Build.VERSION.SDK_INT < 27) {
            // ELAPSED_REALTIME counts from boot, including sleep, but does not wake the device to
            // deliver the alarm.
            val triggerAt = SystemClock.elapsedRealtime() + checkIntervalMs
            try {
                val am = getSystemService(ALARM_SERVICE) as? AlarmManager
                am?.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAt, checkIntervalMs, alarmSender)
            } catch (ignored: Throwable) {
            }
        }
        postCheckMessage(checkIntervalMs)
    }

    /** Locks pkgName; keepFlag schedules a lock-cache reset after 90 s, otherwise a pending reset is cancelled */
    private fun applyLockFor(pkgName: String, keepFlag: Boolean = false, hint: Boolean = false) {
        if (keepFlag) {
            sendEmptyDelayed(9008, 90000)
        } else {
            getHandler3().removeMessages(9008)
        }
        LockManager.instance().lockPackage(this, pkgName, hint)
    }

    /**
     * Resets lock state and caches.
     */
    private fun resetAfterUnlock(newPkg: String, oldPkg: String) {
        // Dismisses the lock, clears the repeat-launch queue, reloads the package lists, finishes
        // the main screen, forgets the last touch and removes the overlay.
        resetLockCache()
        unlockQueue.clear()
        LockManager.instance().reloadPkgLists()
        BroadcastSender.sendMainFinish()
        lastUserActionTime = 0L
        AppLockHelper.dismissOverlay()
        val now = System.currentTimeMillis()
        if (abs(now - lastVerifyTime) <= 600000L) {
            return
        }
        if (abs(now - lastScreenOnTime) < 1000L) {
            return
        }
        if (now - closeDialogTime < 1000L) {
            return
        }
    }

    /**
     * Handles one foreground event. It records its time and name, filters ignorable events
     * (android, the verified app, the installer and some own-app events), then on a real switch
     * decides between granting a short-exit window, locking, or dismissing the lock.
     */
    fun onForegroundChanged(pkgName: String, clzName: String, relock: Boolean = false) {
        lastPackageChangeTime = System.currentTimeMillis()
        lastPackageName = pkgName
        // While androidFlag is true, "android" events are ignored; when it is false, one event
        // sets it back and is processed.
        if (pkgName == "android") {
            if (androidFlag) return
            androidFlag = true
        }
        if (pkgName == verifiedPkg) return
        // Installer screens are ignored only while AsuraApp reports isSkippable.
        if (AppLister.isPackageInstallerPackage(pkgName) && AsuraApp.instance().isSkippable()) return
        // Events from this app's own package
        if (pkgName == "com.elnonor.applock") {
            // Own-app events are ignored shortly after a touch, while the overlay is clear, and
            // while the lock, F or intruder screens are showing.
            if (abs(lastUserActionTime - lastPackageChangeTime) <= 3000L) return
            if (LockManager.instance().isOverlayClear()) return
            if (LockManager.instance().isLockActivityBusy() || LockManager.instance().hasFActivity() ||
                clzName == "com.elnonor.applock.IntruderAlertActivity"
            ) return
        }
        eventPkg = pkgName
        // A repeat launch of a package in the unlock queue only updates currentPkg, so it is not
        // locked again.
        if (unlockQueue.isRepeatedLaunch(pkgName)) {
            currentPkg = eventPkg
            return
        }
        // Only on API 19 and below, with device admin active: the DeviceAdminAdd screen is locked
        // under a device-admin pseudo-package, once until currentPkg changes.
        if (deviceAdminEnabled && "com.android.settings" == eventPkg &&
            Build.VERSION.SDK_INT <= 19 && "com.android.settings.DeviceAdminAdd" == clzName
        ) {
            if ("com.elnonor.syslock.device_admin" != currentPkg) {
                if (currentPkg != eventPkg) pruneShortExit()
                currentPkg = "com.elnonor.syslock.device_admin"
                lockedPkg = currentPkg
                applyLockFor(currentPkg)
            }
            return
        }
        if (eventPkg != currentPkg) {
            var previousVerified = ""
            // Leaving for any other app drops the verification, so a verified app needs a new
            // unlock unless it has a short-exit window.
            if (eventPkg != "com.elnonor.applock") {
                previousVerified = verifiedPkg
                verifiedPkg = ""
                SettingsStore.setNowUnlockPkg(this, "")
                LockManager.instance().checkAdmobPkg(eventPkg)
            }
            getHandler3().removeMessages(9012)
            // Above API 19 nothing more happens during a call; currentPkg is left unchanged, so
            // the same event is handled again after the call.
            if (Build.VERSION.SDK_INT > 19 && inCall) return
            pruneShortExit()
            val isSelf = LockManager.instance().isSelfPackage(this, eventPkg, clzName)
            // String.contains is true when clzName is any part of the recents class name.
            if (isSelf || "com.android.systemui.recent.RecentsActivity".contains(clzName)) {
                if (ViewUtil.isViewGroupClass(clzName)) return
                val oldPkg = currentPkg
                currentPkg = eventPkg
                lockedPkg = currentPkg
                // Own app and recents poll every 150 ms (1000 ms while the lock service runs);
                // other apps use 300 ms.
                setCheckInterval(150)
                if (isSelf) {
                    resetAfterUnlock(previousVerified, oldPkg)
                }
                // Marks a launcher or recents visit, so the next switch posts message 9001.
                needsRelock = true
                if (isSelf) return
            } else {
                setCheckInterval(300)
            }
            if (LockManager.instance().isPkgLocked(eventPkg)) {
                currentPkg = eventPkg
                lockedPkg = currentPkg
                // After markUnlockPending, the lock is not shown now: the state is reset, a
                // pending 9013 is removed and the check runs again after 1500 ms.
                if (unlockState.get() == 1) {
                    unlockState.set(0)
                    getHandler3().removeMessages(9013)
                    checkDelayed(1500)
                    return
                }
                if (skipNextCheck) {
                    skipNextCheck = false
                    return
                }
                // Inside its window the package is not locked: it becomes pending again, the lock
                // is dismissed and, after a recents visit, 9001 runs after 100 ms. A passed
                // deadline is removed and the code falls through to locking.
                if (AppRuntime.instance().hasLockPackage && shortExitList.containsKey(eventPkg)) {
                    val timeout = shortExitList[eventPkg] ?: 0L
                    if (System.currentTimeMillis() <= timeout) {
                        pendingPkg = eventPkg
                        if (needsRelock) {
                            sendEmptyDelayed(9001, 100)
                        }
                        needsRelock = false
                        if (inCall) return
                        resetLockCache()
                        return
                    }
                    shortExitList.remove(eventPkg)
                }
                applyLockFor(eventPkg, hint = relock)
                return
            }
            // Below, an unprotected app becomes current, any pending unlock state is dropped and
            // the lock is dismissed unless a call just ended.
            if (ViewUtil.isViewGroupClass(clzName)) return
            currentPkg = eventPkg
            lockedPkg = currentPkg
            unlockState.set(0)
            if (inCall) { inCall = false; return }
            resetLockCache()
            if (needsRelock && !inCall) {
                sendEmptyDelayed(9001, 100)
            }
            inCall = false
        }
    }

    /**
     * Reports whether LockManager treats the latest detected package as this app's own package.
     */
    fun isCurrentLocked(): Boolean = LockManager.instance().isSelfPackage(this, eventPkg)

    private fun handleSystemEvent(context: Context, intent: Intent) {
        when (intent.action) {
            "com.elnonor.applock.ACTION_INCOMING_TELEGRAM_STATE_RINGING" -> setInCall(true)
            "com.elnonor.applock.ACTION_INCOMING_TELEGRAM_STATE_IDLE" -> setInCall(false)
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                closeDialogTime = System.currentTimeMillis()
                // Only the "homekey" reason finishes the main screen and reloads the package
                // lists; every close-dialogs event still records its time.
                if ("homekey" == intent.getStringExtra("reason")) {
                    BroadcastSender.sendMainFinish()
                    LockManager.instance().reloadPkgLists()
                }
            }
            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                // Only with call locking on: ringing and idle drive setInCall, and other call
                // states leave it unchanged.
                if (SettingsStore.isCallLocked(this)) {
                    val tm = getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
                    if (tm != null) {
                        if (tm.callState == TelephonyManager.CALL_STATE_RINGING) {
                            setInCall(true)
                        } else if (tm.callState == TelephonyManager.CALL_STATE_IDLE) {
                            setInCall(false)
                        }
                    }
                }
            }
            Intent.ACTION_CONFIGURATION_CHANGED -> {
                if (configState == 0) {
                    configState = 1
                }
                if (configState == 1) {
                    isLandscape = AppLockHelper.isLandscape(this)
                    sendOrientationChanged(isLandscape)
                }
            }
            Intent.ACTION_SCREEN_ON -> {
                // When the service is not running, the lock activity is started instead and the
                // screen action is not forwarded.
                if (startIfNotRunning(context)) return
                BroadcastSender.sendAction("com.elnonor.applock.ACTION_PHONE_SCREEN_ON")
            }
            Intent.ACTION_SCREEN_OFF -> {
                if (startIfNotRunning(context)) return
                BroadcastSender.sendAction("com.elnonor.applock.ACTION_PHONE_SCREEN_OFF")
            }
            "com.elnonor.applock.ACTION_STOP_ACCESS_CONTROL_AFTER_SCREEN" -> {
                if (!DisplayUtils.isScreenOn(this)) {
                    getHandler3().sendEmptyMessage(9000)
                }
            }
        }
    }

    private fun handleAppEvent(intent: Intent) {
        when (intent.action) {
            "com.elnonor.syslock.verified" -> {
                val pkg = intent.getStringExtra("EXTRA_VALUE") ?: ""
                // Verification of this app's own package is ignored.
                if (pkg == "com.elnonor.applock") return
                // All package fields take the verified package, which is also persisted and
                // queued, so its next events are ignored and a later exit can grant it a
                // short-exit window.
                pendingPkg = pkg
                verifiedPkg = pkg
                currentPkg = pkg
                lockedPkg = pkg
                SettingsStore.setNowUnlockPkg(this, pkg)
                unlockQueue.push(pkg)
            }
            "com.elnonor.applock.ACTION_POWER_SAVE_MODE_CHANGED" -> setCheckInterval(300)
            "com.elnonor.syslock.PROTECT_LIST_CHANGE" -> {
                noProtectList = SettingsStore.getEnableMode(this) == (-1).toLong()
                if (noProtectList) {
                    resetLockCache()
                }
            }
            "com.elnonor.syslock.ACTION_SYS_STATUS_CHANGED" -> {
                // The device-admin pseudo-package becomes current, so the next real foreground
                // event counts as a switch.
                deviceAdminEnabled = AppLockHelper.isDeviceAdminActive(this)
                currentPkg = "com.elnonor.syslock.device_admin"
                lockedPkg = currentPkg
            }
            "com.elnonor.applock.ACTION_PHONE_SCREEN_ON" -> {
                // Screen on cancels the pending 15 s polling stop and restarts polling 300 ms
                // later through 9002.
                getHandler3().removeMessages(9000)
                sendEmptyDelayed(9002, 300)
            }
            "com.elnonor.applock.ACTION_PHONE_SCREEN_OFF" -> {
                // Polling stops 15 s after screen off unless the screen comes back on first;
                // screen-off handling runs after 300 ms.
                sendEmptyDelayed(9000, 15000)
                sendEmptyDelayed(9003, 300)
            }
        }
    }

    /**
     * Dispatches the delayed messages posted by this service: polling (9004), polling stop (9000),
     * flag resets (9013, 9014, 9015), lock-cache reset (9008), relock (9001) and the screen on/off
     * steps (9002, 9003).
     */
    override fun handleMessage4(msg: Message) {
        super.handleMessage4(msg)
        when (msg.what) {
            9004 -> {
                try {
                    applyCheck()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            9000 -> cancelCheckAlarm()
            9006 -> {
                // The stored date changes at most once per day, and only while the album holds
                // media, so the work runs again on later calls until it is stored.
                val current = TimeFormatter.formatDateEnglish()
                if (FlagStore.getLastLogTime(this) != current) {
                    val pictureCount = AlbumDB.instance.pictureStats.count
                    val videoCount = AlbumDB.instance.videoStats.count
                    if (pictureCount > 0 || videoCount > 0) {
                        FlagStore.setLastLogTime(this, current)
                    }
                }
            }
            9008 -> resetLockCache()
            9013 -> unlockState.set(0)
            9014 -> androidFlag = true
            9015 -> skipNextCheck = false
            9001 -> {
                // With a lock already pending nothing happens. When AsuraApp reports the system is
                // not safe and no call is active, the short-exit map is saved and app labels are
                // loaded; otherwise the foreground guard is started again if it was dropped.
                if (LockManager.instance().hasPendingLock()) return
                if (!AsuraApp.instance().isSystemSafe() && !inCall) {
                    if (AppRuntime.instance().hasLockPackage && !shortExitList.isEmpty()) {
                        AppLister.saveShortExitMap(this, shortExitList)
                    }
                    AppLockHelper.loadAppLabel(this)
                    return
                }
                if (!isForeground) {
                    startForegroundGuard()
                }
            }
            9002 -> {
                // Also cancels a pending 90 s lock-cache reset and restarts polling at the normal
                // rate.
                lastScreenOnTime = System.currentTimeMillis()
                getHandler3().removeMessages(9008)
                setCheckInterval(300)
            }
            9003 -> {
                handleScreenOff()
                // Runs after the short-exit bookkeeping, so LockManager sees the cleared package
                // state.
                LockManager.instance().checkScreenOffRelock(this)
            }
        }
    }

    init {
        // Guard-service receiver; it is created here but not registered
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "com.elnonor.applock.ACTION_GUARD_SERVICE_SUCCESS" -> {
                        try {
                            val notification = NotificationHelper.buildNotification(this@LbService)
                            startForeground(R.id.notify_foreground, notification)
                            stopService(Intent(applicationContext, LeService::class.java))
                            // The receiver unregisters itself after the foreground notification is
                            // posted and LeService is stopped, so it acts at most once.
                            BroadcastSender.unregisterReceiver2(this)
                        } catch (ignored: Throwable) {
                        }
                    }
                }
            }
        }
    }

    companion object {
        /** Running service instance */
        private var instance: LbService? = null
        /**
         * Set in onCreate and cleared in onDestroy; null while no instance is running.
         */
        fun getInstance(): LbService? = instance
        /** User activity (screen unlocked, network change, admin disable request) keeps the service running and re-checks the foreground app. */
        fun onUserActivity(ctx: Context) {
            // start does nothing when the service is already running; checkDelayed then runs an
            // immediate forced check, and does nothing if no instance exists yet.
            start(ctx)
            instance?.checkDelayed()
        }
        /** Source of orientation updates: 0 undecided, 1 configuration broadcast, 2 onConfigurationChanged */
        private var configState = 0
        /**
         * Calls AppLockHelper.startLockActivity if the service is not running.
         * @return false if the service is running, true otherwise
         */
        fun startIfNotRunning(ctx: Context): Boolean {
            // Any exception still returns true, so callers skip their normal work whenever the
            // service is not confirmed running.
            try {
                if (isRunning(ctx)) return false
                AppLockHelper.startLockActivity(ctx)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            return true
        }
        /** Check whether the service is running */
        fun isRunning(ctx: Context): Boolean = AppLockHelper.isServiceRunning(ctx, LbService::class.java.name)

        /** Start service (skip if already running) */
        @JvmStatic
        fun start(ctx: Context) {
            // Errors from startService are printed and swallowed, so callers cannot tell whether
            // the start succeeded.
            try {
                if (isRunning(ctx)) return
                ctx.startService(Intent(ctx, LbService::class.java))
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }
}
