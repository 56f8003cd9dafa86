package com.elnonor.applock

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ShortcutManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnonor.applock.activity.MAeActivity
import com.elnonor.applock.activity.MEActivity
import com.elnonor.applock.activity.MLActivity
import com.elnonor.applock.activity.common.PIActivity
import com.elnonor.applock.kernel.data.LockDB
import com.elnonor.applock.kernel.data.LockItem
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.vekotin.dialog.AaDig
import com.elnonor.applock.ydin.mode.ModeListAdapter
import com.elnonor.applock.ydin.mode.ModeNewAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScenesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun emptyTheLockTables() {
        // LockDB and LockManager are process-wide singletons that outlive each test's application.
        LockDB.get().openWritable()!!.run { delete("scenes", null, null); delete("locks", null, null); delete("lock", null, null) }
        LockManager.instance.reloadLockedPkgs()
    }

    private fun installApp(pkg: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun grantPermissions() {
        app.getSystemService(AppOpsManager::class.java)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun saveScene(name: String, vararg pkgs: String): Long {
        val id = LockDB.get().addScene(name)
        LockDB.get().replaceLocksForScene(id, HashMap(pkgs.associateWith { 0 }))
        return id
    }

    private fun openList(): MLActivity =
        Robolectric.buildActivity(MLActivity::class.java, Intent(app, MLActivity::class.java)).setup().get().also { idle() }

    /** The grid cell showing the scene with [name]. */
    private fun sceneCell(list: MLActivity, name: String): View {
        val rv = list.findViewById<RecyclerView>(R.id.rvSceneList)
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 1200)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvName)?.text == name }
    }

    private fun confirmDialog(activity: FragmentActivity) {
        idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<AaDig>().last()
        dialog.requireView().findViewById<View>(ViewIds.tvConfirm).performClick()
        idle()
    }

    // BRVAH 3.0.14's own click handlers need RecyclerView 1.2 (getBindingAdapterPosition); the
    // build has 1.1.0, so the listeners the screens set are called the way BRVAH calls them.
    private fun clickScene(list: MLActivity, name: String) {
        val adapter = list.findViewById<RecyclerView>(R.id.rvSceneList).adapter as ModeListAdapter
        adapter.getOnItemClickListener()!!.onItemClick(adapter, sceneCell(list, name), adapter.data.indexOfFirst { it.name == name })
        idle()
    }

    /** Opens the item menu of a scene cell and returns its entries. */
    private fun openMenu(list: MLActivity, name: String): View {
        val adapter = list.findViewById<RecyclerView>(R.id.rvSceneList).adapter as ModeListAdapter
        adapter.getOnItemChildClickListener()!!.onItemChildClick(adapter,
            sceneCell(list, name).findViewById(R.id.ivMore), adapter.data.indexOfFirst { it.name == name })
        idle()
        return shadowOf(app).latestPopupWindow.contentView
    }

    private fun clickMenu(list: MLActivity, name: String, entry: Int) {
        openMenu(list, name).findViewById<View>(entry).performClick()
        idle()
    }

    /** Waits for the editor's app groups (loaded on a pool thread) and clicks the row of [pkg]. */
    private fun clickAppRow(editor: MEActivity, pkg: String) {
        val rv = editor.findViewById<RecyclerView>(R.id.rvAppList)
        val adapter = rv.adapter as ModeNewAdapter
        val deadline = System.currentTimeMillis() + 10_000
        var pos = -1
        while (pos < 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
            pos = adapter.data.indexOfFirst { it: LockItem -> it.appInfo?.packageName == pkg }
        }
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 4000)
        adapter.getOnItemClickListener()!!.onItemClick(adapter, rv.findViewHolderForAdapterPosition(pos + adapter.headerLayoutCount)!!.itemView, pos)
        idle()
    }

    @Test
    fun creatingASceneWithTwoAppsStoresItAndItListsInTheGrid() {
        listOf("com.android.settings", "com.example.mail", "com.example.chat").forEach { installApp(it) }
        val list = openList()
        shadowOf(list).clickMenuItem(R.id.menuAddMode)
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(MEActivity::class.java.name, request.intent.component?.className)

        val editor = Robolectric.buildActivity(MEActivity::class.java, request.intent).setup().get()
        clickAppRow(editor, "com.example.mail")
        clickAppRow(editor, "com.example.chat")
        editor.findViewById<EditText>(R.id.etInput).setText("Work")
        editor.findViewById<View>(R.id.tvSave).performClick()
        idle()
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)

        val scene = LockDB.get().listScenes(app, true).single { it.name == "Work" }
        // A new scene starts with Settings locked; the two tapped apps join it.
        assertEquals(setOf("com.android.settings", "com.example.mail", "com.example.chat"),
            LockDB.get().listPackagesForScene(scene.id).toSet())

        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        val grid = list.findViewById<RecyclerView>(R.id.rvSceneList)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf(app.getString(R.string.default_profile), "Work"), (grid.adapter as ModeListAdapter).data.map { it.name })
        assertEquals("3", sceneCell(list, "Work").findViewById<TextView>(R.id.tvCount).text.toString())
    }

    @Test
    fun aSceneWithoutAppsLeavesTheScenesAfterItInTheGrid() {
        installApp("com.example.mail")
        LockDB.get().addScene("Empty")
        saveScene("Work", "com.example.mail")
        val list = openList()
        assertEquals(listOf(app.getString(R.string.default_profile), "Work"),
            (list.findViewById<RecyclerView>(R.id.rvSceneList).adapter as ModeListAdapter).data.map { it.name })
    }

    @Test
    fun editingASceneSeedsItsAppsAndLeavingWithChangesAsksToSave() {
        installApp("com.example.a")
        installApp("com.example.b")
        val id = saveScene("Gym", "com.example.a")
        val list = openList()
        clickMenu(list, "Gym", R.id.menu_edit)
        val editor = Robolectric.buildActivity(MEActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup().get()
        clickAppRow(editor, "com.example.b")

        editor.onBackPressed()
        idle()
        assertFalse(editor.isFinishing)
        confirmDialog(editor)
        assertTrue(editor.isFinishing)
        assertEquals(setOf("com.example.a", "com.example.b"), LockDB.get().listPackagesForScene(id).toSet())
    }

    @Test
    fun activatingASceneMakesExactlyItsPackagesLocked() {
        listOf("com.example.a", "com.example.b", "com.example.c").forEach { installApp(it) }
        grantPermissions()
        LockDB.get().addLock("com.example.c", 0)
        LockManager.instance.reloadLockedPkgs()
        saveScene("Home", "com.example.a", "com.example.b")

        val list = openList()
        clickScene(list, "Home")
        confirmDialog(list)

        assertEquals(app.getString(R.string.startup_success, "Home"), ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("com.example.a", "com.example.b"), LockDB.get().listPackages().toSet())
        assertTrue(LockManager.instance.isPkgLocked("com.example.a"))
        assertTrue(LockManager.instance.isPkgLocked("com.example.b"))
        assertFalse(LockManager.instance.isPkgLocked("com.example.c"))
    }

    @Test
    fun activatingWithoutOverlayPermissionLeadsToItsSettingAndTheDefaultProfileOffersOnlyItsShortcut() {
        installApp("com.example.a")
        grantPermissions()
        ShadowSettings.setCanDrawOverlays(false)
        saveScene("Home", "com.example.a")
        val list = openList()
        clickScene(list, "Home")
        confirmDialog(list)
        val started = shadowOf(list).nextStartedActivity
        assertEquals(PIActivity::class.java.name, started.component?.className)
        assertEquals(103, started.getIntExtra("EXTRA_TYPE", 0))
        assertTrue(LockDB.get().listPackages().isEmpty())

        val menu = openMenu(list, app.getString(R.string.default_profile))
        assertEquals(View.GONE, menu.findViewById<View>(R.id.menu_edit).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.menu_delete).visibility)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.menu_start).visibility)
    }

    @Test
    fun shortcutActivityAppliesAKnownSceneAndRefusesAnUnknownId() {
        installApp("com.example.a")
        grantPermissions()
        saveScene("Night", "com.example.a")
        val list = openList()
        clickMenu(list, "Night", R.id.menu_start)
        val shortcut = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("Night", shortcut.shortLabel)
        val intent = shortcut.intent!!
        assertEquals(MAeActivity::class.java.name, intent.component?.className)

        // A known scene asks for an unlock first and applies the scene once it succeeds.
        val shortcutScreen = Robolectric.buildActivity(MAeActivity::class.java, intent).setup().get()
        val unlock = shadowOf(shortcutScreen).nextStartedActivityForResult
        assertEquals("com.elnonor.applock.plugins.ACTION_PLUGIN_UNLOCK_APP", unlock.intent.action)
        assertTrue(LockDB.get().listPackages().isEmpty())
        shadowOf(shortcutScreen).receiveResult(unlock.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf("com.example.a"), LockDB.get().listPackages())
        assertTrue(LockManager.instance.isPkgLocked("com.example.a"))
        assertTrue(shortcutScreen.isFinishing)

        // An id nothing stores is refused without asking for an unlock.
        val unknown = Intent(intent).putExtra("com.elnonor.applock.EXTRA_PROFILE_ID", 999L)
        val refused = Robolectric.buildActivity(MAeActivity::class.java, unknown).setup().get()
        assertNull(shadowOf(refused).nextStartedActivityForResult)
        assertTrue(refused.isFinishing)
        assertEquals(app.getString(R.string.startup_failed, "Night"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletingASceneRemovesItAndItsLocks() {
        installApp("com.example.a")
        val id = saveScene("Trip", "com.example.a")
        val list = openList()
        clickMenu(list, "Trip", R.id.menu_delete)
        confirmDialog(list)

        assertFalse(LockDB.get().hasScene(id))
        assertTrue(LockDB.get().listPackagesForScene(id).isEmpty())
        assertEquals(listOf(app.getString(R.string.default_profile)),
            (list.findViewById<RecyclerView>(R.id.rvSceneList).adapter as ModeListAdapter).data.map { it.name })
    }
}
