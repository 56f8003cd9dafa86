package com.elnonor.applock

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.net.Uri
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.elnonor.applock.activity.AccActivity
import com.elnonor.applock.activity.NRActivity
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.kernel.lock.LockOverlayView
import com.elnonor.applock.kernel.notice.NoticeManager
import com.elnonor.applock.kernel.notice.NoticeSource
import com.elnonor.applock.service.LdService
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.ydin.notice.NcAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
class NoticeBoostTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun posted(pkg: String, id: Int, title: String): StatusBarNotification {
        val target = Intent(Intent.ACTION_VIEW, Uri.parse("chat://$id"))
        val n = Notification.Builder(app, "default").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentIntent(PendingIntent.getActivity(app, id, target, PendingIntent.FLAG_IMMUTABLE))
            .setContentTitle(title).setContentText("text $id").build()
        return StatusBarNotification(pkg, pkg, id, null, 10001, 0, n, Process.myUserHandle(), null, 1000L + id)
    }

    @Before
    fun emptyNoticeStore() {
        // LockDB stays open across tests in this JVM.
        NoticeManager.getInstance().clearAll()
    }

    @Test
    fun lockedAppNotificationIsStoredListedAndSwipedAway() {
        val manager = LockManager.getInstance()
        manager.addPkgToLock(app, "com.elnonor.notification", 1)
        manager.addPkgToLock(app, "com.example.chat", 1)
        val service = Robolectric.buildService(LdService::class.java).create().get()
        service.onNotificationPosted(posted("com.example.chat", 1, "hello"))
        service.onNotificationPosted(posted("com.example.free", 2, "not locked"))
        assertEquals(listOf("hello"), NoticeSource.getAll().map { it.title })

        val activity = Robolectric.buildActivity(NRActivity::class.java, Intent(app, NRActivity::class.java)).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(ViewIds.rvNoticeList)
        val adapter = list.adapter as NcAdapter
        assertEquals(listOf("hello"), adapter.data.map { it.title })

        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val holder = list.findViewHolderForAdapterPosition(0)!!
        val callback = adapter.draggableModule.itemTouchHelperCallback
        callback.onSelectedChanged(holder, ItemTouchHelper.ACTION_STATE_SWIPE)
        callback.onSwiped(holder, ItemTouchHelper.START)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(NoticeSource.getAll().isEmpty())
        assertTrue(adapter.data.isEmpty())
    }

    @Test
    fun tapOpensTheNoticeTargetAndClearAllEmptiesTheList() {
        LockManager.getInstance().addPkgToLock(app, "com.elnonor.notification", 1)
        LockManager.getInstance().addPkgToLock(app, "com.example.chat", 1)
        val service = Robolectric.buildService(LdService::class.java).create().get()
        service.onNotificationPosted(posted("com.example.chat", 1, "first"))
        service.onNotificationPosted(posted("com.example.chat", 2, "second"))
        val activity = Robolectric.buildActivity(NRActivity::class.java, Intent(app, NRActivity::class.java)).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(ViewIds.rvNoticeList)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)

        // BRVAH's own click handler needs recyclerview 1.2 (getBindingAdapterPosition); the pom has 1.1.0.
        val adapter = list.adapter as NcAdapter
        adapter.getOnItemClickListener()!!.onItemClick(adapter, list.findViewHolderForAdapterPosition(0)!!.itemView, 0)
        assertEquals("chat://2", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(listOf("first"), NoticeSource.getAll().map { it.title })

        shadowOf(activity).clickMenuItem(R.id.item_clear)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(NoticeSource.getAll().isEmpty())
        assertTrue(adapter.data.isEmpty())
    }

    @Test
    fun lockShortcutBoostsRecordsTheTimeAndTheCooldownThenHidesTheShortcut() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val lock = LockOverlayView(host)
        host.setContentView(lock)
        shadowOf(Looper.getMainLooper()).idle()
        val shortcut = lock.getToolbar().findViewById<View>(ViewIds.llBoost)
        assertEquals(View.VISIBLE, shortcut.visibility)

        val before = System.currentTimeMillis()
        shortcut.performClick()
        val started = shadowOf(host).nextStartedActivity
        assertEquals(AccActivity::class.java.name, started.component?.className)
        val boost = Robolectric.buildActivity(AccActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNotEquals(app.getString(R.string.killer_opt_message), boost.findViewById<TextView>(R.id.tvSize).text.toString())
        assertTrue(LockPrefs.getLastBoostTime(app) >= before)
        assertEquals(Activity.RESULT_OK, shadowOf(boost).resultCode)

        val again = Robolectric.buildActivity(Activity::class.java).setup().get()
        val lockAgain = LockOverlayView(again)
        again.setContentView(lockAgain)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, lockAgain.getToolbar().findViewById<View>(ViewIds.llBoost).visibility)
    }
}
