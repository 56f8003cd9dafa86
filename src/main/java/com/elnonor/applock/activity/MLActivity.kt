/*
 * Shows the saved lock scenes in a two-column grid and lets the user activate, edit, pin or delete
 * each one. onCreate sets up the toolbar and the RecyclerView, then loads the scenes from LockDB
 * into ModeListAdapter. A tap on an item goes through onSceneClicked, which checks the
 * usage-access and overlay permissions before a confirm dialog calls activateScene. A click on an
 * item's menu view opens a ListMenuWindow whose entries lead to openEditor, startScene and
 * confirmSceneAction. pendingPermissionCheck links the permission dialogs to onResume, and request
 * code 10 links editor launches to onActivityResult, which reloads the list.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.elnonor.applock.R
import com.elnonor.applock.activity.common.PIActivity
import com.elnonor.applock.kernel.data.LockDB
import com.elnonor.applock.kernel.data.Scene
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.vekotin.PopupWindowAnchor
import com.elnonor.applock.vekotin.dialog.ScaleFadeAnimation
import com.elnonor.applock.ydin.mode.ModeListAdapter
import app.android.extensions.ActivityUtils
import app.android.extensions.stopScrollSafe
import app.device.PermissionHelper
import kotlinx.android.synthetic.main.activity_modes.*
import org.nortatec.special.base.sipuli.view.vr.FlowGridDecor

class MLActivity : AiActivity() {
	/**
	 * Set to true when a permission dialog opens, and cleared when the user dismisses it or when
	 * onResume finds both permissions granted.
	 */
	private var pendingPermissionCheck = false
	/**
	 * confirmSceneAction copies this into the adapter's data when the action does not come from
	 * the menu, then empties it.
	 */
	private val scenes: MutableList<Scene> = mutableListOf()
	/**
	 * Lazy, so the adapter is first built in setupRecycler, after setContentView has run.
	 */
	private val listAdapter: ModeListAdapter by lazy { ModeListAdapter() }
	/**
	 * One popup is shared by every item menu, so onConfigurationChanged can close whichever menu
	 * is open.
	 */
	private val menuWindow: PopupWindowAnchor by lazy { PopupWindowAnchor(this) }
	/**
	 * onPrepareOptionsMenu reads this to show or hide the add item, and nothing in this class sets
	 * it to anything but true.
	 */
	private var addItemVisible = true

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_modes)

		setupToolbar()
		setupRecycler()
		loadScenes()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.activity_lock_mode, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.menuAddMode -> {
				// Opens the editor for a new scene with id -1 and an empty name, using request
				// code 10 so the list reloads when the editor returns OK.
				MEActivity.launch(this, -1L, "", false, false, 10)
			}
		}
		// Returns true for every item, so no menu item is passed on to the superclass.
		return true
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		menu.findItem(R.id.menuAddMode).isVisible = addItemVisible
		return super.onPrepareOptionsMenu(menu)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Back from the scene editor
		if (resultCode == Activity.RESULT_OK && requestCode == 10) {
			// The list is reloaded before invalidateOptionsMenu, so onPrepareOptionsMenu runs
			// again against the new data.
			loadScenes()
			invalidateOptionsMenu()
		}
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		menuWindow.dismissPopup()
	}

	override fun onResume() {
		super.onResume()
		// Usage access is checked before overlay, so a user who lacks both sees the usage dialog
		// again, and the flag stays set until both are granted or a dialog is dismissed.
		if (pendingPermissionCheck) {
			val isUsageStatisticsOpen = PermissionHelper.hasUsageStatsPermission(this)
			val canDrawOverlay = PermissionHelper.canDrawOverlays(this)
			when {
				!isUsageStatisticsOpen -> showUsageAccessDialog()
				!canDrawOverlay -> showOverlayPermissionDialog()
				else -> pendingPermissionCheck = false
			}
		}
	}

	companion object Launcher {
		fun start(ctx: Context) {
			// Only an AiActivity caller has its app service stopped; any other Context just starts
			// this screen.
			if (ctx is AiActivity) {
				ctx.stopAppService()
			}
			ctx.startActivity(Intent(ctx, MLActivity::class.java))
		}
	}

	private fun setupToolbar() {
		setSupportActionBar(toolbar)
		toolbar.setNavigationOnClickListener { onBackPressed() }
	}

	private fun setupRecycler() {
		// Configure RecyclerView
		rvSceneList.layoutManager = GridLayoutManager(this, 2)
		rvSceneList.addItemDecoration(FlowGridDecor().apply {
			setIncludeEdge(true)
			setSpacing(ActivityUtils.getPixelSize(this@MLActivity, R.dimen.activity_margin))
		})

		// Animation of item
		listAdapter.isAnimationFirstOnly = true
		listAdapter.adapterAnimation = ScaleFadeAnimation()

		// Handle item click
		listAdapter.setOnItemClickListener { adapter, _, position ->
			// Ask for the missing permissions or confirm activating the scene
			val scene = adapter.getItem(position) as Scene
			onSceneClicked(scene)
		}
		listAdapter.setOnItemChildClickListener { _, view, position ->
			val tag = view.tag
			// Only a child view whose tag is itself a View opens the menu; any other child click
			// is ignored.
			if (tag is View) {
				// Get the item for pass through to menu window
				val scene = listAdapter.data[position] as Scene
				// Show menu
				showSceneMenu(scene, position, view)
			}
		}
		rvSceneList.adapter = listAdapter
	}

	private fun showOverlayPermissionDialog() {
		// Set before the dialog opens so that onResume checks again after PIActivity returns with
		// request code 103; the dismiss callback clears it.
		pendingPermissionCheck = true
		DialogHelper.showOverAndroidQPermissionDialog(this, supportFragmentManager,
			{ PIActivity.start(this, 103) },
			{ pendingPermissionCheck = false })
	}

	private fun showUsageAccessDialog() {
		// Same flow as the overlay dialog, but with request code 100 for the usage-access screen.
		pendingPermissionCheck = true
		DialogHelper.showUsageStatsPermissionDialog(this, supportFragmentManager,
			{ PIActivity.start(this, 100) },
			{ pendingPermissionCheck = false })
	}

	private fun loadScenes() {
		listAdapter.setNewData(LockDB.get().listScenes(this, false).toMutableList())
	}

	private fun activateScene(scene: Scene) {
		// The loading dialog covers the applyScene call and is closed on both success and failure.
		showLoadingDialog(false)
		// Active scene
		if (LockDB.get().applyScene(this, scene.id)) {
			ActivityUtils.showToast(this, getString(R.string.startup_success, scene.name))
			// Scene applied, send the change broadcast
			BroadcastSender.sendProtectListChange()
			// The periodic check starts only after the scene has been applied.
			LbService.getInstance()?.clearCurrent()
		} else {
			ActivityUtils.showToast(this, getString(R.string.startup_failed, scene.name))
		}
		dismissProgressDialog()
	}

	private fun openEditor(scene: Scene) {
		if (scene.id == -1L) {
			ActivityUtils.showToast(this, getString(R.string.scene_not_editable, scene.name))
			// The scene with id -1 cannot be edited
			return
		}
		// Open the edit scene
		MEActivity.launch(this, scene.id, scene.name, false, false, 10)
	}

	private fun startScene(scene: Scene) {
		val isUsageStatisticsOpen = PermissionHelper.hasUsageStatsPermission(this)
		// Only usage access is required here, and this dialog never sets pendingPermissionCheck,
		// so onResume will not check again afterwards.
		if (!isUsageStatisticsOpen) {
			DialogHelper.showUsageStatsPermissionDialog(this, supportFragmentManager,
				{ PIActivity.start(this, 100) },
				{ pendingPermissionCheck = false })
			return
		}

		// Does support Shortcut Pinning ?
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopAppService()
			// Does support Shortcut Pinning
			AppLockHelper.pinShortcut(this, scene)
			return
		} else {
			// Can not pin shortcut to home launcher
			DialogHelper.showSaveModeActivateDialog(this, supportFragmentManager,
				{
					// Send request install shortcut
					AppLockHelper.buildInstallShortcutIntent(this, scene)
					ActivityUtils.showToast(this, R.string.shortcut_install_notice)
				})
		}
	}

	private fun confirmSceneAction(scene: Scene, position: Int, fromMenu: Boolean) {
		// Show confirmation delete
		if (scene.id > -1) {
			// Query name
			val sceneName = scene.name
			DialogHelper.showDeleteConfirmDialog(this, sceneName, supportFragmentManager,
				{
					// Cancelling restores the list only when the request did not come from the
					// menu.
					if (!fromMenu) {
						// Dialog cancelled: restore the saved list
						listAdapter.data.clear()
						listAdapter.data.addAll(scenes)
						scenes.clear()
						listAdapter.notifyDataSetChanged()
					}
				},
				{
					// Remove scene
					if (LockDB.get().deleteScene(scene.id) > 0) {
						// Delete locks belong to scene only when success.
						LockDB.get().deleteLocksForScene(scene.id)
					}
					listAdapter.setItemChecked(position, fromMenu)
					// Invalidate menu
					invalidateOptionsMenu()
					// Delete shortcut
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						AppLockHelper.removeShortcut(this, scene)
					} else {
						AppLockHelper.buildUninstallShortcutIntent(this, scene)
					}
				})
		} else if (!fromMenu) {
			// Restore the saved list
			listAdapter.data.clear()
			listAdapter.data.addAll(scenes)
			scenes.clear()
			listAdapter.notifyDataSetChanged()
		}
	}

	fun onSceneClicked(scene: Scene) {
		// Above Android P, while protection is inactive, a tap only asks for the first missing
		// permission and never activates the scene. For example, on API 30 with usage access but
		// no overlay permission, the overlay dialog opens; if both are granted, nothing happens.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !AppLockHelper.isProtectionActive(this)) {
			// Show dialog for ask the permissions
			val isUsageStatisticsOpen = PermissionHelper.hasUsageStatsPermission(this)
			val canDrawOverlay = PermissionHelper.canDrawOverlays(this)
			when {
				!isUsageStatisticsOpen -> showUsageAccessDialog()
				!canDrawOverlay -> showOverlayPermissionDialog()
			}
			return
		}

		// On older versions, or once protection is active, only usage access is checked before the
		// confirm dialog.
		val isUsageStatisticsOpen = PermissionHelper.hasUsageStatsPermission(this)
		if (!isUsageStatisticsOpen) {
			DialogHelper.showUsageStatsPermissionDialog(this, supportFragmentManager,
				{ PIActivity.start(this, 100) },
				{ pendingPermissionCheck = false })
			return
		}

		// Query name
		val sceneName = scene.name
		// Show confirm dialog for setup modes
		DialogHelper.showStartupScenesDialog(this, sceneName, supportFragmentManager) {
			// Active scene
			activateScene(scene)
		}
	}

	fun showSceneMenu(scene: Scene, position: Int, view: View) {
		// Stop scroll
		rvSceneList.stopScrollSafe()

		// Create menu window
		val menuActions = menuWindow.inflateAnchored(view, R.layout.mode_item_menu)
		val tvEdit = menuActions.findViewById<TextView>(R.id.menu_edit)
		val tvStart = menuActions.findViewById<TextView>(R.id.menu_start)
		val tvDelete = menuActions.findViewById<TextView>(R.id.menu_delete)

		// Handle edit
		tvEdit.setOnClickListener {
			// Invoke dismiss the menu window
			menuWindow.dismissPopup()
			// Open the editor
			openEditor(scene)
		}
		tvStart.setOnClickListener {
			// Invoke dismiss the menu window
			menuWindow.dismissPopup()
			// Active scene
			startScene(scene)
		}
		tvDelete.setOnClickListener {
			// Invoke dismiss the menu window
			menuWindow.dismissPopup()
			// Confirm scene removal
			confirmSceneAction(scene, position, true)
		}

		// Hide edit and delete for the scene with id -1
		if (scene.id == -1L) {
			// This leaves only the start entry, in line with openEditor refusing id -1 and
			// confirmSceneAction skipping it.
			tvEdit.visibility = View.GONE
			tvDelete.visibility = View.GONE
		}
	}
}
