package com.elnonor.applock

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageloader.ImageManager
import app.io.AesCryptHelper
import app.io.FileHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.nortatec.special.base.sipuli.view.tv.BaseCellViewHolder
import org.nortatec.special.base.sipuli.view.tv.BaseFooterViewHolder
import org.nortatec.special.base.sipuli.view.tv.BaseHeaderViewHolder
import org.nortatec.special.base.sipuli.view.tv.BaseTableAdapter
import org.nortatec.special.base.sipuli.view.vr.FlowLinearDecor
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FoundationTest {

    @Test
    fun appStartsFromManifestAndResourcesResolveByNameAndPinnedNumber() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue("application is ${app.javaClass}", app is AsuraApp)
        assertEquals(app, AsuraApp.getContext())
        assertEquals(0x7f10007f, R.string.draw_pattern_again)
        assertEquals(app.getString(R.string.draw_pattern_again), app.getString(2131755135))
        assertEquals(ViewIds.frameView, R.id.frameView)
    }

    @Test
    fun imageManagerPutsAnImageFileIntoAnImageView() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "red.png")
        val source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF0000.toInt()) }
        file.outputStream().use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val imageView = ImageView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(imageView, 40, 30) })
        imageView.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY))
        imageView.layout(0, 0, 40, 30)

        ImageManager.createRequest(activity).loadFile(file.absolutePath).setMemoryCache(false).into(imageView)
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10)
        while (imageView.drawable !is BitmapDrawable && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val bitmap = (imageView.drawable as BitmapDrawable).bitmap
        assertEquals(0xFFFF0000.toInt(), bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
    }

    @Test
    fun aesCryptRoundTripsAndRejectsAWrongKey() {
        val secret = AesCryptHelper.encrypt("key-1", "1234")
        assertNotEquals("1234", secret)
        assertEquals("1234", AesCryptHelper.decryptOrNull("key-1", secret))
        assertNull(AesCryptHelper.decryptOrNull("key-2", secret))
    }

    @Test
    fun fileHelperCopiesAFile() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val source = File(dir, "a.txt").apply { writeText("vault") }
        val target = File(dir, "sub/b.txt")
        assertTrue(FileHelper.copyFile(source.absolutePath, target.absolutePath))
        assertEquals("vault", target.readText())
    }

    @Test
    fun tableAdapterCountFollowsRowsAddedOnceNotified() {
        val adapter = object : BaseTableAdapter() {
            override var rowCount = 1
            override fun getCellCount(row: Int) = 3
            override fun createCellViewHolder(parent: android.view.ViewGroup, viewType: Int): BaseCellViewHolder = TODO()
            override fun bindCellViewHolder(holder: BaseCellViewHolder, row: Int, column: Int) {}
            override fun createHeaderViewHolder(parent: android.view.ViewGroup): BaseHeaderViewHolder? = null
            override fun bindHeaderViewHolder(holder: BaseHeaderViewHolder, row: Int) {}
            override fun createFooterViewHolder(parent: android.view.ViewGroup): BaseFooterViewHolder? = null
            override fun bindFooterViewHolder(holder: BaseFooterViewHolder, row: Int) {}
        }
        assertEquals(4, adapter.itemCount)
        adapter.rowCount = 2
        adapter.notifyItemRangeInserted(4, 4)
        assertEquals(8, adapter.itemCount)
    }

    @Test
    fun flowLinearDecorSpacesItemsAndTheirSides() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.addItemDecoration(FlowLinearDecor().setSpacing(7).setSideSpacing(5))
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 2
            override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(activity).apply { layoutParams = RecyclerView.LayoutParams(-1, 10) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        activity.setContentView(list)
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 100, 100)
        assertEquals(5, list.getChildAt(0).left)
        assertEquals(list.getChildAt(0).bottom + 7, list.getChildAt(1).top)
    }
}
