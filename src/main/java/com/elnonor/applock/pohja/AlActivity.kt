/*
 * Base activity that keeps the locale from LocaleProvider applied and splits resumes into a first
 * one and later ones. On Android N and above the locale is wrapped into the base context. It is
 * also reapplied to resources on create, resume and configuration change. The class also records
 * permission denials in PermissionPrefs and keeps at most one progress dialog.
 */
package com.elnonor.applock.pohja

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import app.io.LocaleHelper
import com.elnonor.applock.util.LocaleProvider
import com.elnonor.applock.util.PermissionPrefs
import org.nortatec.special.base.sipuli.BaseActivity
import org.nortatec.special.base.sipuli.view.ProgressDialog

abstract class AlActivity : BaseActivity() {

    protected open var progressDialog: ProgressDialog? = null

    private var firstResumeDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleHelper.applyLocale(resources, LocaleProvider.resolveLocale(this))
        // Set here so the resume that follows creation goes to onFirstResume, and every later
        // resume goes to onResumed. A recreated activity starts this cycle over.
        firstResumeDone = true
    }

    override fun onResume() {
        super.onResume()
        LocaleHelper.applyLocale(resources, LocaleProvider.resolveLocale(this))
        if (firstResumeDone) {
            firstResumeDone = false
            onFirstResume()
            return
        }
        onResumed()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    protected open fun onFirstResume() {}

    protected open fun onResumed() {}

    override fun onStoragePermissionDenied() {
        super.onStoragePermissionDenied()
        PermissionPrefs.setPermission(this, 101)
    }

    override fun onCameraPermissionDenied() {
        super.onCameraPermissionDenied()
        PermissionPrefs.setPermission(this, 102)
    }

    override fun onDenied6003() {
        super.onDenied6003()
        PermissionPrefs.setPermission(this, 103)
    }

    protected open fun finishAllTasks() {
        // finishAffinity needs API 16 or above; older devices only finish this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) finishAffinity() else finish()
    }

    protected open fun dismissProgressDialog() {
        progressDialog?.dismissSafely()
        progressDialog = null
    }

    override fun attachBaseContext(newBase: Context) {
        // On older versions the locale comes only from the applyLocale calls in the lifecycle
        // methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locale = LocaleProvider.resolveLocale(newBase)
            super.attachBaseContext(LocaleHelper.wrapContext(newBase, locale))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.applyLocale(resources, LocaleProvider.resolveLocale(this))
    }

    protected open fun showLoadingDialog(isDismissable: Boolean = true) {
        // Any earlier dialog is dismissed first, so only one is tracked. Cancelability is set both
        // in the create callback and directly on the dialog.
        dismissProgressDialog()
        progressDialog = ProgressDialog.show(supportFragmentManager)
        progressDialog?.createCallback = { it.isCancelable = isDismissable }
        progressDialog?.dismissable = isDismissable
    }

    companion object
}
