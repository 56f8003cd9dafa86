package com.elnonor.applock

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.elnonor.applock.activity.FPActivity
import com.elnonor.applock.activity.FTActivity
import com.elnonor.applock.activity.SFActivity
import com.elnonor.applock.activity.SgActivity
import com.elnonor.applock.activity.SwActivity
import com.elnonor.applock.activity.common.RActivity
import com.elnonor.applock.kernel.album.AlbumDB
import com.elnonor.applock.kernel.album.MediaTransfer
import com.elnonor.applock.kernel.media.MusicPlayer
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.vekotin.LockItemView
import com.elnonor.applock.vekotin.dialog.AaDig
import com.elnonor.applock.ydin.turva.SFSovitin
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** The device's MediaStore as the picker sees it: one row per file the test puts on "storage". */
class DeviceMedia : ContentProvider() {
    companion object {
        val rows = ArrayList<Map<String, Any>>()
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val cursor = MatrixCursor(projection)
        rows.filter { row ->
            (uri.path!!.contains("audio") == (row["mime_type"] as String).startsWith("audio")) &&
                (selection == null || !selection.startsWith("mime_type") || args!!.contains(row["mime_type"]))
        }.forEach { row -> cursor.addRow(projection!!.map { row[it] }) }
        return cursor
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VaultFilesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = Environment.getExternalStorageDirectory()

    @Before
    fun setUp() {
        DeviceMedia.rows.clear()
        Robolectric.setupContentProvider(DeviceMedia::class.java, "media")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AlbumDB.instance.closeHelper() // the singleton would keep an earlier test's vault database
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun deviceFile(name: String, mime: String, text: String): File {
        val file = File(storage, "Download/$name").apply { parentFile!!.mkdirs(); writeText(text) }
        DeviceMedia.rows.add(mapOf("_id" to "${DeviceMedia.rows.size + 1}", "_data" to file.absolutePath,
            "_display_name" to name, "title" to name, "_size" to file.length(), "date_modified" to 1L,
            "mime_type" to mime, "duration" to 60_000L, "artist" to "x"))
        return file
    }

    private fun vaultList(type: Int): SFActivity {
        val sf = Robolectric.buildActivity(SFActivity::class.java,
            Intent(app, SFActivity::class.java).putExtra("EXTRA_TYPE", type)).setup().get()
        waitFor("vault list") { sf.findViewById<View>(R.id.loadingView).visibility == View.GONE }
        return sf
    }

    private fun files(sf: SFActivity) = (sf.findViewById<RecyclerView>(R.id.rvFileList).adapter as SFSovitin).files

    private fun clickRow(activity: AppCompatActivity, position: Int) {
        val rv = activity.findViewById<RecyclerView>(R.id.rvFileList)
        waitFor("row $position") { rv.findViewHolderForAdapterPosition(position) != null }
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm(activity: AppCompatActivity) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<AaDig>().last()
        // No idle after the click: the transfer's callbacks must wait for FTActivity to start
        dialog.requireView().findViewById<View>(ViewIds.tvConfirm).performClick()
    }

    /** Starts FTActivity as the screen that queued the transfer asked, titled [title]; returns once "done" is shown. */
    private fun runTransfer(from: AppCompatActivity, title: Int) {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(FTActivity::class.java.name, intent.component!!.className)
        val ft = Robolectric.buildActivity(FTActivity::class.java, intent).setup().get()
        assertEquals(app.getString(title), ft.findViewById<Toolbar>(ViewIds.toolbar).title)
        waitFor("transfer done") {
            ft.supportFragmentManager.fragments.filterIsInstance<AaDig>().any {
                it.view?.findViewById<TextView>(ViewIds.tvMessage)?.text == app.getString(R.string.medias_action_done)
            }
        }
        // Let this queue run end before the next step
        val queueBusy = MediaTransfer::class.java.getDeclaredField("queueBusyFlag").apply { isAccessible = true }
        waitFor("transfer queue free") { !(queueBusy.get(MediaTransfer.get()) as AtomicBoolean).get() }
    }

    /** Vault list of [type] -> add -> picker rows 0 until [rows] -> put into the vault -> transfer. */
    private fun hideThroughPicker(type: Int, rows: Int = 1): SFActivity {
        val sf = vaultList(type)
        sf.findViewById<View>(R.id.fabAdd).performClick()
        val pick = shadowOf(sf).nextStartedActivity
        assertEquals(FPActivity::class.java.name, pick.component!!.className)
        val fp = Robolectric.buildActivity(FPActivity::class.java, pick).setup().get()
        for (row in 0 until rows) clickRow(fp, row)
        fp.findViewById<View>(ViewIds.fabLock).performClick()
        confirm(fp)
        runTransfer(fp, R.string.lock)
        return sf
    }

    @Test
    fun importingAnAudioFileAndADocumentMovesThemIntoTheVaultAndListsThem() {
        val song = deviceFile("song.mp3", "audio/mpeg", "ID3 not really")
        val doc = deviceFile("notes.txt", "text/plain", "vault notes")

        val audioVault = hideThroughPicker(1)
        val fileVault = hideThroughPicker(0)

        waitFor("audio listed") { files(audioVault).map { it.title } == listOf("song.mp3") }
        waitFor("document listed") { files(fileVault).map { it.title } == listOf("notes.txt") }
        assertFalse(song.exists())
        assertFalse(doc.exists())
        assertEquals("vault notes", File(files(fileVault)[0].path).readText())
        assertEquals(60_000L, files(audioVault)[0].duration)
    }

    @Test
    fun restoringAFilePutsItBackAndTakesItOffTheList() {
        val doc = deviceFile("notes.txt", "text/plain", "vault notes")
        val sf = hideThroughPicker(0)
        waitFor("document listed") { files(sf).size == 1 }

        shadowOf(sf).clickMenuItem(R.id.multi_select)
        clickRow(sf, 0)
        sf.findViewById<View>(ViewIds.fabUnlock).performClick()
        confirm(sf)
        runTransfer(sf, R.string.unlock)

        waitFor("list emptied") { files(sf).isEmpty() }
        assertEquals("vault notes", doc.readText())
    }

    @Test
    fun deletingSelectedFilesRemovesThemFromTheVaultAndTheList() {
        for (name in listOf("a.txt", "b.txt", "c.txt")) deviceFile(name, "text/plain", name)
        val sf = hideThroughPicker(0, rows = 3)
        waitFor("documents listed") { files(sf).size == 3 }
        val (doomed, kept) = files(sf).let { it.take(2) to it[2] }

        shadowOf(sf).clickMenuItem(R.id.multi_select)
        clickRow(sf, 0)
        clickRow(sf, 1)
        sf.findViewById<View>(ViewIds.fabDelete).performClick()
        confirm(sf)
        runTransfer(sf, R.string.delete)

        waitFor("deleted files off the list") { files(sf).map { it.title } == listOf(kept.title) }
        assertTrue(doomed.none { File(it.path).exists() })
        assertTrue(File(kept.path).exists())
        assertEquals(listOf(kept.title), files(vaultList(0)).map { it.title })
    }

    @Test
    fun openingATextFileShowsItsTextInTheViewer() {
        deviceFile("notes.txt", "text/plain", "vault notes")
        val sf = hideThroughPicker(0)
        waitFor("document listed") { files(sf).size == 1 }

        clickRow(sf, 0)
        val open = shadowOf(sf).nextStartedActivity
        assertEquals(SwActivity::class.java.name, open.component!!.className)
        val sw = Robolectric.buildActivity(SwActivity::class.java, open).setup().get()
        val body = sw.findViewById<TextView>(ViewIds.tvContent)
        waitFor("text shown") { body.text.toString() == "vault notes" }
    }

    @Test
    fun openingAudioPlaysItAndAnApkOrOtherFileGoesToAnotherApp() {
        deviceFile("song.mp3", "audio/mpeg", "tune")
        val audio = hideThroughPicker(1)
        waitFor("audio listed") { files(audio).size == 1 }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files(audio)[0].path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        clickRow(audio, 0)
        assertTrue(MusicPlayer.getInstance().isPlaying())
        assertEquals(View.VISIBLE, audio.findViewById<View>(R.id.playerView).visibility)
        audio.findViewById<View>(ViewIds.playPauseView).performClick()
        assertFalse(MusicPlayer.getInstance().isPlaying())

        val apkMime = "application/vnd.android.package-archive"
        deviceFile("tool.apk", apkMime, "apk")
        val apks = hideThroughPicker(2)
        waitFor("apk listed") { files(apks).size == 1 }
        clickRow(apks, 0)
        val install = shadowOf(apks).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(apkMime, install.type)
        assertEquals("apk", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())

        deviceFile("report.pdf", "application/pdf", "pdf")
        val others = hideThroughPicker(0)
        waitFor("pdf listed") { files(others).size == 1 }
        clickRow(others, 0)
        val view = shadowOf(others).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("pdf", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun thePlayerBarsNextAndPreviousStepThroughThePlaylistAndWrapAround() {
        deviceFile("one.mp3", "audio/mpeg", "1")
        deviceFile("two.mp3", "audio/mpeg", "2")
        val audio = hideThroughPicker(1, rows = 2)
        waitFor("audio listed") { files(audio).size == 2 }
        val titles = files(audio).map { it.title }
        for (f in files(audio)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val bar = audio.findViewById<View>(R.id.playerView)
        val playing = bar.findViewById<TextView>(ViewIds.tvTitle)
        clickRow(audio, 0)
        assertEquals(titles[0], playing.text)

        for ((button, expected) in listOf(ViewIds.btnNext to 1, ViewIds.btnPrev to 0, ViewIds.btnPrev to 1)) {
            bar.findViewById<View>(button).performClick()
            assertEquals(titles[expected], playing.text)
            assertEquals(files(audio)[expected].path, MusicPlayer.getInstance().getCurrentFile().path)
            assertTrue(MusicPlayer.getInstance().isPlaying())
        }
    }

    @Test
    fun theShareSwitchFlipsTheShareEntryAndReadsBack() {
        val entry = ComponentName(app, RActivity::class.java)
        fun entryEnabled() = app.packageManager.getComponentEnabledSetting(entry).let {
            it == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                (it == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && app.packageManager.getActivityInfo(entry, PackageManager.MATCH_DISABLED_COMPONENTS).enabled)
        }
        val sg = Robolectric.buildActivity(SgActivity::class.java).setup().get()
        val row = sg.findViewById<LockItemView>(ViewIds.ovEnableAction)
        assertEquals(entryEnabled(), row.isSwitchChecked())
        assertEquals(sg.getString(R.string.set_share_entry), ((row.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text)
        assertEquals(View.VISIBLE, row.getChildAt(1).visibility)

        row.performClick()
        assertFalse(row.isSwitchChecked())
        assertFalse(entryEnabled())
        assertFalse(LockPrefs.isShareImgEnabled(app))

        row.performClick()
        assertTrue(entryEnabled())
        val again = Robolectric.buildActivity(SgActivity::class.java).setup().get()
        assertTrue(again.findViewById<LockItemView>(ViewIds.ovEnableAction).isSwitchChecked())
    }
}
