package com.elnonor.applock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.elnonor.applock.activity.LkActivity
import com.elnonor.applock.activity.MDActivity
import com.elnonor.applock.activity.MMActivity
import com.elnonor.applock.activity.MSActivity
import com.elnonor.applock.kernel.camera.IntruderStore
import com.elnonor.applock.kernel.camera.MediaItem
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PatternStore
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.vekotin.LockItemView
import com.elnonor.applock.ydin.monitori.MonitorListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [IntruderTest.FrameOnCapture::class, IntruderTest.JpegImageReader::class])
class IntruderTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun emptyStore() {
        IntruderStore.deleteAll()
        FrameOnCapture.captures = 0
        // LockManager is a process singleton: drop the lock view an earlier test's activity built.
        ReflectionHelpers.setField(LockManager.instance, "lockView", null)
    }

    private fun idleUntil(millis: Long = 10_000, cond: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (!cond() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return cond()
    }

    private fun photo(name: String, pkg: String, time: Long) = MediaItem().also {
        it.path = File(app.filesDir, name).apply { writeBytes(jpeg()) }.absolutePath
        it.pkg = pkg
        it.time = time
        IntruderStore.save(it)
    }

    private fun confirmDialog(activity: FragmentActivity) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.fragments.last { it is DialogFragment }
        dialog.requireView().findViewById<TextView>(ViewIds.tvConfirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun frontCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", chars)
    }

    private fun lockScreen(pkg: String): PatternView3 {
        val lock = Robolectric.buildActivity(LkActivity::class.java,
            Intent(app, LkActivity::class.java).putExtra("EXTRA_PKG_NAME", pkg)).setup().get()
        return lock.findViewById(ViewIds.gestureView)
    }

    private fun openNewestFromList(): MDActivity {
        val list = Robolectric.buildActivity(MMActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rvIntruderList)
        val adapter = rv.adapter as MonitorListAdapter
        // BRVAH 3.0.14's own row click reads getBindingAdapterPosition (RecyclerView 1.2), which
        // the build's RecyclerView 1.1.0 lacks: hand the tap to the list's listener directly.
        adapter.getOnItemClickListener()!!.onItemClick(adapter, rv, 0)
        val open = shadowOf(list).nextStartedActivityForResult
        return Robolectric.buildActivity(MDActivity::class.java, open.intent).setup().get()
    }

    private val wrong = listOf(IntPair(0, 0), IntPair(0, 1), IntPair(0, 2), IntPair(1, 2))

    @Test
    fun withCaptureOnAndCountTwoTwoWrongPatternsStoreOnePhotoForThePackage() {
        frontCamera()

        val settings = Robolectric.buildActivity(MSActivity::class.java).setup().get()
        settings.findViewById<LockItemView>(R.id.ovIntruder).performClick()
        settings.findViewById<LockItemView>(R.id.ovIntruderCount).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = settings.supportFragmentManager.fragments.last { it is DialogFragment }
        val rows = dialog.requireView().findViewById<RecyclerView>(R.id.rvTimeList)
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST))
        rows.layout(0, 0, 600, rows.measuredHeight)
        rows.getChildAt(1).performClick() // "2 wrong attempts"
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(settings.findViewById<LockItemView>(R.id.ovIntruder).isSwitchChecked())

        val board = lockScreen("com.example.victim")
        board.listener!!.onPatternStart(wrong)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, FrameOnCapture.captures)
        board.listener!!.onPatternStart(wrong)

        assertTrue(idleUntil { IntruderStore.getAll().isNotEmpty() })
        assertEquals(1, FrameOnCapture.captures)
        val stored = IntruderStore.getAll().single()
        assertEquals("com.example.victim", stored.pkg)
        // The sensor frame's red right edge is the top of the scene for a sensor turned 270 degrees.
        val shot = BitmapFactory.decodeFile(stored.path)
        assertTrue(shot.height > shot.width)
        assertTrue(Color.red(shot.getPixel(shot.width / 2, 1)) > 200 && Color.red(shot.getPixel(shot.width / 2, shot.height - 2)) < 100)
    }

    @Test
    fun anUnlockBeforeThePhotoIsSavedDiscardsIt() {
        frontCamera()
        LockPrefs.setInvaderSafeFlag(app, true)
        LockPrefs.setInvaderSafeNumFlag(app, 2)
        val right = listOf(IntPair(0, 0), IntPair(1, 1), IntPair(2, 2), IntPair(2, 1))
        PatternStore.save(app, right)
        val board = lockScreen("com.example.victim")
        board.listener!!.onPatternStart(wrong)
        board.listener!!.onPatternStart(wrong)
        board.listener!!.onPatternStart(right)

        assertTrue(idleUntil { FrameOnCapture.captures == 1 })
        idleUntil(1_000) { false }
        assertTrue(IntruderStore.getAll().isEmpty())
        assertTrue(File(app.filesDir, "Invader").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun deniedCameraPermissionIsRememberedAndTheNextTapOffersAppSettings() {
        val settings = Robolectric.buildActivity(MSActivity::class.java).setup().get()
        val row = settings.findViewById<LockItemView>(R.id.ovIntruder)
        row.performClick()
        assertEquals(Manifest.permission.CAMERA, shadowOf(settings).lastRequestedPermission.requestedPermissions.single())
        settings.onRequestPermissionsResult(6002, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(row.isSwitchChecked())

        row.performClick()
        confirmDialog(settings)
        val toSettings = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, toSettings.intent.action)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(settings).receiveResult(toSettings.intent, Activity.RESULT_CANCELED, null)
        assertTrue(row.isSwitchChecked())
        assertTrue(LockPrefs.isInvaderProtectionActive(app))
    }

    @Test
    fun listShowsStoredPhotosNewestFirstAndDeleteAllEmptiesTheStore() {
        val old = photo("old.jpg", "com.example.a", 1_000L)
        val new = photo("new.jpg", "com.example.b", 2_000L)
        val list = Robolectric.buildActivity(MMActivity::class.java).setup().get()
        val adapter = list.findViewById<RecyclerView>(R.id.rvIntruderList).adapter as MonitorListAdapter
        assertEquals(listOf(new.path, old.path), adapter.data.map { it.path })

        shadowOf(list).clickMenuItem(R.id.menuDelete)
        confirmDialog(list)
        assertTrue(adapter.data.isEmpty())
        assertTrue(IntruderStore.getAll().isEmpty())
        assertTrue(idleUntil { !File(old.path).exists() && !File(new.path).exists() })
    }

    @Test
    fun detailScreenDeletesOnePhoto() {
        val keep = photo("keep.jpg", "com.example.a", 1_000L)
        val gone = photo("gone.jpg", "com.example.b", 2_000L)
        val detail = openNewestFromList()
        assertEquals(gone.formattedDate, detail.findViewById<TextView>(ViewIds.tvTime).text.toString())
        detail.findViewById<View>(ViewIds.ivDelete).performClick()
        confirmDialog(detail)
        assertFalse(File(gone.path).exists())
        assertEquals(listOf(keep.path), IntruderStore.getAll().map { it.path })
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
    }

    @Test
    fun detailScreenSavesThePhotoToTheGallery() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val shot = photo("shot.jpg", "com.example.a", 3_000L)
        val detail = openNewestFromList()
        detail.findViewById<View>(ViewIds.ivDownload).performClick()
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "${shot.time}.jpg")
        assertTrue(idleUntil { copy.length() > 0 })
    }

    /** The camera device: a still capture posts one frame to each of its target surfaces. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class FrameOnCapture : ShadowCameraCaptureSessionImpl() {
        @Implementation
        override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            captures++
            for (surface in request.targets) surface.unlockCanvasAndPost(surface.lockCanvas(null))
            return 1
        }

        companion object {
            var captures = 0
        }
    }

    /** Robolectric's reader gets posted frames but has no planes: a frame reads as a small JPEG. */
    @Implements(ImageReader::class)
    class JpegImageReader : ShadowImageReader() {
        @RealObject private lateinit var reader: ImageReader

        @Implementation
        fun acquireLatestImage(): Image {
            kept.add(reader)
            return JpegImage(jpeg())
        }

        companion object {
            // Never finalized: a reader made under this stand-in and finalized while a later class
            // runs Robolectric's native ImageReader crashes the JVM in nativeClose.
            val kept = ArrayList<ImageReader>()
        }
    }

    class JpegImage(private val data: ByteArray) : Image() {
        override fun getFormat() = android.graphics.ImageFormat.JPEG
        override fun getWidth() = 64
        override fun getHeight() = 48
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
        })
    }
}

/** A frame as the sensor delivers it: its right edge, marked red, is the top of the scene. */
private fun jpeg(): ByteArray {
    val out = ByteArrayOutputStream()
    val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
    Canvas(frame).drawRect(48f, 0f, 64f, 48f, Paint().apply { color = Color.RED })
    frame.compress(Bitmap.CompressFormat.JPEG, 90, out)
    return out.toByteArray()
}
