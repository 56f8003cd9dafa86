package com.elnonor.applock

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.elnonor.applock.activity.GActivity
import com.elnonor.applock.activity.GKActivity
import com.elnonor.applock.activity.MTActivity
import com.elnonor.applock.activity.SDActivity
import com.elnonor.applock.activity.SMActivity
import com.elnonor.applock.activity.SPActivity
import com.elnonor.applock.activity.SVActivity
import com.elnonor.applock.activity.SVwActivity
import com.elnonor.applock.activity.TActivity
import com.elnonor.applock.activity.SPPActivity
import com.elnonor.applock.activity.common.RActivity
import com.elnonor.applock.kernel.album.AlbumDB
import com.elnonor.applock.kernel.album.MediaBatch
import com.elnonor.applock.kernel.album.MediaItem
import com.elnonor.applock.kernel.album.MediaTransfer
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.ydin.turva.SDSovitin
import com.elnonor.applock.ydin.turva.common.ADig
import com.elnonor.applock.vekotin.dialog.AaDig
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowVideoView
import java.io.File

/**
 * The vault for photos: import from the gallery, restore, delete, share in and the home counts, on
 * files made in Robolectric's external storage and rows of a MediaStore table (GalleryProvider).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VaultMediaTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val storage get() = Environment.getExternalStorageDirectory()

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        FlagStore.setAgreeToUse(app, true)
        FlagStore.setPrivacyAccepted(app, true)
        Robolectric.buildContentProvider(GalleryProvider::class.java)
            .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        // FileProvider keeps the roots it first read for the whole run; each test has new storage folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * AlbumDB and MediaTransfer are single instances for the whole run: let the transfer queue wind
     * down (its busy flag clears on the main looper) and the next test open its own database.
     */
    @After
    fun tearDown() {
        val busy = MediaTransfer::class.java.getDeclaredField("queueBusyFlag").apply { isAccessible = true }
            .get(MediaTransfer.get()) as java.util.concurrent.atomic.AtomicBoolean
        waitFor { true.takeIf { !busy.get() } }
        AlbumDB.instance.closeHelper()
    }

    @Test
    fun importingTwoPhotosFromAGalleryAlbumMovesThemIntoTheVault() {
        val a = photo("DCIM/Camera/a.jpg")
        val b = photo("DCIM/Camera/b.jpg")

        importThroughGallery(Robolectric.buildActivity(SPActivity::class.java).setup().get(), 2)

        val hidden = waitFor { AlbumDB.instance.getMediaInAlbum("Camera").takeIf { it.size == 2 } }
        settled()
        assertFalse(a.exists() || b.exists())
        assertEquals(setOf(a.path, b.path), hidden.map { it.fromPath }.toSet())
        assertTrue(hidden.all { File(it.path).exists() && it.path.startsWith((app as AsuraApp).getHiddenPath()) })
        assertEquals(0, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
    }

    @Test
    fun hidingAPhotoKeepsTheGalleryRowOfAnotherThatItsNameMatchesAsAPattern() {
        val other = photo("DCIM/Camera/ab1.jpg")
        hide(photo("DCIM/Camera/a_1.jpg"))
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, other.path))
    }

    @Test
    fun importingAVideoFromTheGalleryMovesItIntoTheVault() {
        val clip = File(storage, "Movies/Trip/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(256) { 7 }) }
        app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_data", clip.absolutePath)
            put("mime_type", "video/mp4")
            put("date_modified", clip.lastModified() / 1000)
            put("bucket_id", "trip")
            put("bucket_display_name", "Trip")
        })

        importThroughGallery(Robolectric.buildActivity(SVActivity::class.java).setup().get(), 1)

        val hidden = waitFor { AlbumDB.instance.getMediaInAlbum("Trip", true).takeIf { it.size == 1 } }
        settled()
        assertFalse(clip.exists())
        assertEquals(256L, File(hidden[0].path).length())
        assertEquals(0, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
    }

    @Test
    fun movingOutSelectedPhotosOfAnAlbumPutsThemBackAtTheirPath() {
        val a = photo("DCIM/Camera/a.jpg")
        hide(a)

        actOnWholeAlbum("Camera", R.id.fabUnlock, R.string.unlock)

        waitFor { a.takeIf { it.exists() } }
        waitFor { AlbumDB.instance.getMediaInAlbum("Camera").takeIf { it.isEmpty() } }
        settled()
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
    }

    @Test
    fun deletingSelectedPhotosOfAnAlbumRemovesThemFromTheVault() {
        val vaultFile = File(hide(photo("DCIM/Camera/a.jpg"))[0].path)

        actOnWholeAlbum("Camera", R.id.fabDelete, R.string.delete)

        waitFor { AlbumDB.instance.getMediaInAlbum("Camera").takeIf { it.isEmpty() } }
        assertFalse(vaultFile.exists())
    }

    @Test
    fun aBatchQueuedWhileTheLastQueueRunEndsIsStillHidden() {
        val a = photo("DCIM/Camera/a.jpg")
        val b = photo("DCIM/Trip/b.jpg")
        MediaTransfer.get().enqueueMediaHide("Camera", items(a))
        // The run's end callback waits on the main looper, which is not run meanwhile.
        val deadline = System.currentTimeMillis() + 15000
        while (AlbumDB.instance.getMediaInAlbum("Camera").isEmpty() || MediaTransfer.get().isBusy()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
        MediaTransfer.get().enqueueMediaHide("Trip", items(b))

        waitFor { AlbumDB.instance.getMediaInAlbum("Trip").takeIf { it.size == 1 } }
        assertFalse(b.exists())
    }

    @Test
    fun restoringFromThePagerOntoAnOccupiedPathTakesAFreeName() {
        val a = photo("DCIM/Camera/a.jpg")
        val vaultFile = File(hide(a)[0].path)
        val hiddenLength = vaultFile.length()
        a.writeText("a newer photo")

        val pager = openPager("Camera")
        menuButton(pager, R.id.btnMoveOut).performClick()
        confirm(pager)

        val restored = waitFor { File(a.parentFile, "a_1.jpg").takeIf { it.exists() } }
        assertEquals("a newer photo", a.readText())
        assertEquals(hiddenLength, restored.length())
        waitFor { true.takeIf { count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, restored.path) == 1 } }
        assertEquals(0, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a.path))
        assertFalse(vaultFile.exists())
        waitFor { AlbumDB.instance.getMediaInAlbum("Camera").takeIf { it.isEmpty() } }
    }

    @Test
    fun deletingThePhotoShownInThePagerRemovesIt() {
        val a = photo("DCIM/Camera/a.jpg")
        val vaultFile = File(hide(a)[0].path)

        val pager = openPager("Camera")
        menuButton(pager, R.id.btnDeleteItem).performClick()
        confirm(pager)

        waitFor { AlbumDB.instance.getMediaInAlbum("Camera").takeIf { it.isEmpty() } }
        assertFalse(vaultFile.exists())
        assertFalse(a.exists())
    }

    @Test
    fun thePagerMenuShowsThePhotosDetailsAndOpensItInAnotherApp() {
        val a = photo("DCIM/Camera/a.jpg")
        val hidden = hide(a)[0]

        val pager = openPager("Camera")
        menuButton(pager, R.id.btnAlbumInfo).performClick()
        idle()
        val info = pager.supportFragmentManager.fragments.filterIsInstance<ADig>().single().requireView()
        assertEquals("a.jpg", info.findViewById<TextView>(ViewIds.tvFileName).text)
        assertEquals("8 * 8", info.findViewById<TextView>(ViewIds.tvResolution).text)
        assertEquals(Formatter.formatFileSize(app, File(hidden.path).length()), info.findViewById<TextView>(ViewIds.tvFileSize).text)

        menuButton(pager, R.id.btnOpenItem).performClick()
        val chooser = shadowOf(pager).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(app.contentResolver.openInputStream(stream)!!.use { it.readBytes() }.contentEquals(File(hidden.path).readBytes()))
    }

    @Test
    fun aVideoTappedInItsAlbumPlaysAndPreviousAndNextMoveToTheOtherVideo() {
        val clips = listOf("a", "b").map { File(storage, "Movies/Trip/$it.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) } }
        hide(*clips.toTypedArray(), video = true)

        val album = tapInAlbum("Trip", count = 2, position = 1, video = true)
        val shown = (album.findViewById<RecyclerView>(R.id.rvPhotoList).adapter as SDSovitin).copyItems()
        val open = shadowOf(album).nextStartedActivity
        assertEquals(SVwActivity::class.java.name, open.component?.className)
        val player = Robolectric.buildActivity(SVwActivity::class.java, open).setup().get()
        val video = shadowOf(player.findViewById<VideoView>(R.id.videoView))
        fun assertPlaying(index: Int) {
            assertEquals(shown[index].path, video.videoPath)
            assertEquals(shown[index].name, player.findViewById<TextView>(R.id.tvTitle).text)
            assertEquals(ShadowVideoView.START, video.currentVideoState)
            assertEquals(index == 1, player.findViewById<View>(R.id.btnPrev).isEnabled)
            assertEquals(index == 0, player.findViewById<View>(R.id.btnNext).isEnabled)
        }
        assertPlaying(1)
        player.findViewById<View>(R.id.btnPrev).performClick()
        assertPlaying(0)
        player.findViewById<View>(R.id.btnNext).performClick()
        assertPlaying(1)
    }

    @Test
    fun anImageSharedToTheAppIsImported() {
        val a = photo("Pictures/Shared/s.jpg")
        val uri = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), null, null, null)!!
            .use { it.moveToFirst(); ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) }
        val send = Intent(Intent.ACTION_SEND).setClass(app, RActivity::class.java)
            .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)

        val share = Robolectric.buildActivity(RActivity::class.java, send).setup().get()
        idle()
        assertEquals(MTActivity::class.java.name, shadowOf(share).nextStartedActivity.component?.className)
        val hidden = waitFor { AlbumDB.instance.getMediaInAlbum("Shared").takeIf { it.size == 1 } }
        assertEquals(a.path, hidden[0].fromPath)
        assertFalse(a.exists())

        // Before the terms are accepted a share leads to the start screen and imports nothing.
        FlagStore.setPrivacyAccepted(app, false)
        val b = photo("Pictures/Shared/t.jpg")
        val early = Robolectric.buildActivity(RActivity::class.java, Intent(send).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(b))).setup().get()
        idle()
        assertEquals(TActivity::class.java.name, shadowOf(early).nextStartedActivity.component?.className)
        assertTrue(b.exists())
        assertEquals(1, AlbumDB.instance.countMedia())
    }

    @Test
    fun severalImagesSharedAtOnceAreImported() {
        val shared = listOf(photo("Pictures/Shared/s.jpg"), photo("Pictures/Shared/t.jpg"))
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, RActivity::class.java).setType("image/jpeg")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(shared.map { Uri.fromFile(it) }))

        val share = Robolectric.buildActivity(RActivity::class.java, send).setup().get()
        idle()
        assertEquals(MTActivity::class.java.name, shadowOf(share).nextStartedActivity.component?.className)
        val hidden = waitFor { AlbumDB.instance.getMediaInAlbum("Shared").takeIf { it.size == 2 } }
        assertEquals(shared.map { it.path }.toSet(), hidden.map { it.fromPath }.toSet())
        assertFalse(shared.any { it.exists() })
    }

    @Test
    fun vaultHomeCountsPhotosAndVideosIncludingAGatheredLegacyVault() {
        hide(photo("DCIM/Camera/a.jpg"), photo("DCIM/Camera/b.jpg"))
        // A legacy vault folder left by an older install: one photo and one video.
        val legacy = File(storage, ".OldVault/not_remove/7")
        File(legacy, ".image/1600000000001").apply { parentFile!!.mkdirs(); writeBytes(jpeg()) }
        File(legacy, ".video/1600000000002").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { 1 }) }
        // A half-written ".temp" file and an empty file are not gathered.
        val partial = File(legacy, ".image/1600000000003.temp").apply { writeBytes(jpeg()) }
        val empty = File(legacy, ".image/1600000000004").apply { createNewFile() }

        val home = Robolectric.buildActivity(SMActivity::class.java).setup().get()
        val slots = waitFor {
            @Suppress("UNCHECKED_CAST")
            (adapterOf(home, R.id.rvFolderList).data as List<MediaBatch>).takeIf { it.size == 5 && it[0].index == 3 }
        }
        assertEquals(1, slots[1].index)
        assertEquals(listOf("Camera", "DCIM"), slots[0].groups!!.map { it.albumName }.sorted())
        assertFalse(File(legacy, ".image/1600000000001").exists())
        assertTrue(partial.exists() && empty.exists())

        // Later visits find the vault whole: no "vault damaged" prompt.
        val again = Robolectric.buildActivity(SMActivity::class.java).setup().get()
        idle()
        assertTrue(again.supportFragmentManager.fragments.filterIsInstance<AaDig>().isEmpty())
    }

    // ---------------------------------------------------------------- fixtures

    /** A JPEG at [relative] under external storage, with its MediaStore row. */
    private fun photo(relative: String): File {
        val file = File(storage, relative).apply { parentFile!!.mkdirs(); writeBytes(jpeg()) }
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_data", file.absolutePath)
            put("mime_type", "image/jpeg")
            put("title", file.nameWithoutExtension)
            put("datetaken", file.lastModified())
            put("date_modified", file.lastModified() / 1000)
            put("bucket_id", file.parentFile!!.absolutePath.hashCode().toString())
            put("bucket_display_name", file.parentFile!!.name)
        })
        return file
    }

    private fun jpeg(): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF00FF00.toInt()) }
            .compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /** Puts [files] (one album) into the vault in one transfer, as the gallery screens do; returns their vault items. */
    private fun hide(vararg files: File, video: Boolean = false): List<MediaItem> {
        val album = files[0].parentFile!!.name
        MediaTransfer.get().enqueueMediaHide(album, items(*files).onEach { if (video) it.mimeType = "video/mp4" })
        return waitFor { AlbumDB.instance.getMediaInAlbum(album, video).takeIf { it.size == files.size } }.also { settled() }
    }

    private fun items(vararg files: File) =
        files.map { f -> MediaItem().apply { path = f.absolutePath; mimeType = "image/jpeg"; name2 = f.parentFile!!.name } }

    /** The gallery rows are written on the transfer thread after the vault rows: wait for its item to end. */
    private fun settled() = waitFor { true.takeIf { !MediaTransfer.get().isBusy() } }

    /** MediaStore rows under [uri], or those of one file. */
    private fun count(uri: Uri, path: String? = null): Int =
        app.contentResolver.query(uri, null, path?.let { "_data = ?" }, path?.let { arrayOf(it) }, null)!!.use { it.count }

    private fun adapterOf(activity: Activity, id: Int): BaseQuickAdapter<*, *> =
        activity.findViewById<RecyclerView>(id).adapter as BaseQuickAdapter<*, *>

    /** From a vault screen: add -> the gallery's first album -> select all -> lock -> confirm. */
    private fun importThroughGallery(screen: Activity, expected: Int) {
        screen.findViewById<View>(ViewIds.fabAdd).performClick()
        val add = shadowOf(screen).nextStartedActivity
        assertEquals(GActivity::class.java.name, add.component?.className)

        val gallery = Robolectric.buildActivity(GActivity::class.java, add).setup().get()
        val albums = waitFor { adapterOf(gallery, R.id.rvGalleryList).takeIf { it.data.isNotEmpty() } }
        albums.clickItem(View(gallery), 0)
        val pick = shadowOf(gallery).nextStartedActivity
        assertEquals(GKActivity::class.java.name, pick.component?.className)

        val kit = Robolectric.buildActivity(GKActivity::class.java, pick).setup().get()
        waitFor { itemsOf(kit, R.id.rvGalleryList).takeIf { it == expected } }
        assertFullCell(kit.findViewById(R.id.rvGalleryList))
        shadowOf(kit).clickMenuItem(R.id.select_all)
        kit.findViewById<View>(R.id.fabLock).performClick()
        confirm(kit)
        openTransfer(kit, R.string.lock)
    }

    /** Opens the vault album of [count] items; its cells show at their size. */
    private fun openAlbum(albumName: String, count: Int = 1, video: Boolean = false): SDActivity {
        val album = Robolectric.buildActivity(SDActivity::class.java, Intent(app, SDActivity::class.java)
            .putExtra("EXTRA_ALBUM_NAME", albumName).putExtra("EXTRA_IS_VIDEO", video)).setup().get()
        waitFor { itemsOf(album, R.id.rvPhotoList).takeIf { it == count } }
        assertFullCell(album.findViewById(R.id.rvPhotoList))
        return album
    }

    /** Opens the vault album of [count] items and taps item [position]; returns the album screen. */
    private fun tapInAlbum(albumName: String, count: Int = 1, position: Int = 0, video: Boolean = false): SDActivity {
        val album = openAlbum(albumName, count, video)
        album.findViewById<RecyclerView>(R.id.rvPhotoList).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return album
    }

    /** A grid's first cell, once laid out, keeps the 120dp of its layout rather than shrinking to its flags. */
    private fun assertFullCell(grid: RecyclerView) {
        val cell = waitFor { grid.findViewHolderForAdapterPosition(0)?.itemView }
        assertTrue(cell.height >= 100 * app.resources.displayMetrics.density)
    }

    /** Opens the transfer screen that [from] started; its title names the action [title] and its cells show. */
    /** Selects every photo of the album, taps [fab], confirms and checks the transfer screen's [title]. */
    private fun actOnWholeAlbum(albumName: String, fab: Int, title: Int) {
        val album = openAlbum(albumName)
        shadowOf(album).clickMenuItem(R.id.select)
        shadowOf(album).clickMenuItem(R.id.selectAll)
        album.findViewById<View>(fab).performClick()
        confirm(album)
        openTransfer(album, title)
    }

    private fun openTransfer(from: Activity, title: Int) {
        val open = shadowOf(from).nextStartedActivity
        assertEquals(MTActivity::class.java.name, open.component?.className)
        val transfer = Robolectric.buildActivity(MTActivity::class.java, open).setup().get()
        assertEquals(app.getString(title), transfer.findViewById<Toolbar>(R.id.toolbar).title)
        assertFullCell(transfer.findViewById(R.id.rvMediaList))
    }

    /** Opens the vault album and taps its first photo, which opens the photo pager. */
    private fun openPager(albumName: String): SPPActivity {
        val open = shadowOf(tapInAlbum(albumName)).nextStartedActivity
        assertEquals(SPPActivity::class.java.name, open.component?.className)
        return Robolectric.buildActivity(SPPActivity::class.java, open).setup().get().also { idle() }
    }

    /** A button of the pager's overflow menu, opened through its "more" button. */
    private fun menuButton(pager: SPPActivity, id: Int): View {
        pager.findViewById<View>(R.id.btnMore).performClick()
        val menu = SPPActivity::class.java.getDeclaredField("popupMenu").apply { isAccessible = true }.get(pager) as PopupWindow
        return menu.contentView.findViewById(id)
    }

    private fun itemsOf(activity: Activity, id: Int): Int = activity.findViewById<RecyclerView>(id).adapter!!.itemCount

    private fun BaseQuickAdapter<*, *>.clickItem(view: View, position: Int) {
        getOnItemClickListener()!!.onItemClick(this, view, position)
    }

    /** Presses the confirm button of the dialog the screen shows. */
    private fun confirm(activity: Activity) {
        idle()
        val dialog = (activity as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<AaDig>().last()
        dialog.requireView().findViewById<View>(ViewIds.tvConfirm).performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Any> waitFor(timeoutMs: Long = 15000, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            probe()?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("condition not reached in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /**
     * Robolectric has no media provider: this one keeps the MediaStore tables the app reads
     * (images, video, their thumbnails) in an in-memory SQLite database.
     */
    class GalleryProvider : ContentProvider() {
        private lateinit var db: SQLiteDatabase

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            for (table in listOf("images", "video")) {
                db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, datetaken INTEGER, " +
                    "date_modified INTEGER, mini_thumb_magic INTEGER, orientation INTEGER DEFAULT 0, title TEXT, _display_name TEXT, " +
                    "mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT, duration INTEGER, _size INTEGER)")
                db.execSQL("CREATE TABLE ${table}_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER, video_id INTEGER, kind INTEGER)")
            }
            return true
        }

        /** content://media/external/images/media[/id] -> table "images" (thumbnails: "images_thumbnails"). */
        private fun table(uri: Uri) = uri.pathSegments[1] + if (uri.pathSegments[2] == "thumbnails") "_thumbnails" else ""

        private fun where(uri: Uri, selection: String?): String? {
            val id = uri.pathSegments.getOrNull(3) ?: return selection
            return "_id = $id" + if (selection.isNullOrEmpty()) "" else " AND ($selection)"
        }

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            db.query(uri.getQueryParameter("distinct") != null, table(uri), projection, where(uri, selection), args, null, null, sortOrder, null)

        override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = db.delete(table(uri), where(uri, selection), args)

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
            db.update(table(uri), values, where(uri, selection), args)

        override fun getType(uri: Uri): String? = null
    }
}
