/*
 * Builds the app's confirmation and permission prompts as AaDig dialogs. Each builder reads a
 * title, a message and button labels from string resources, then passes them with the caller's
 * FragmentManager to AaDig.factory.create. Callers supply behaviour as lambdas attached to the
 * dialog's onConfirm or onCancel handlers; nullable ones are called through ?.invoke, so passing
 * null leaves that handler as a lambda that does nothing. Most builders return the AaDig so the
 * caller can add handlers or keep a reference, while four return nothing. Two builders also start
 * PIActivity with code 102 before running the caller's callback.
 */
package com.elnonor.applock.util

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.elnonor.applock.R
import com.elnonor.applock.activity.common.PIActivity
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.vekotin.dialog.AaDig

/**
 * Holds no state of its own. Every string is resolved from the Context passed to that call, so
 * labels follow that context's locale and configuration at the moment of the call.
 */
object DialogHelper {
    /**
     * The confirm label comes from R.string.set rather than a system string. Only the confirm
     * handler is wired, to doConfirm, so a cancel handler has to be set on the returned dialog.
     */
    fun showFingerprintDisableDialog(ctx: Context, manager: FragmentManager, doConfirm: () -> Unit): AaDig {
        val title = ctx.getString(R.string.common_tip)
        val content = ctx.getString(R.string.fingerprint_disable_tips)
        val cancelText = ctx.getString(android.R.string.cancel)
        val ok = ctx.getString(R.string.set)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = cancelText, okText = ok)
        dialog.onConfirm = {
            doConfirm()
        }
        return dialog
    }


    /**
     * Both handlers are always assigned, even when a callback is null, because each is wrapped in
     * a lambda that calls it only when it is non-null.
     */
    fun showUsageStatsPermissionDialog(
            ctx: Context,
            manager: FragmentManager,
            onConfirm: (() -> Unit)?,
            onCancel: (() -> Unit)?
    ): AaDig {
        val title = ctx.getString(R.string.permission_required)
        val content = ctx.getString(R.string.notice_enable_usage_stats)

        val cancelText = ctx.getString(android.R.string.cancel)
        val settingButton = ctx.getString(R.string.enable_usage_stats)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = cancelText, okText = settingButton)
        dialog.onConfirm = {
            onConfirm?.invoke()
        }
        dialog.onCancel = {
            onCancel?.invoke()
        }

        return dialog
    }

    /**
     * Uses the same title and button labels as the usage-stats permission dialog but shows the
     * notification permission message. Only onConfirm is wired.
     */
    fun showUsageStatsMessageDialog(
            ctx: Context,
            manager: FragmentManager,
            onConfirm: (() -> Unit)?
    ): AaDig {
        val title = ctx.getString(R.string.permission_required)
        val content = ctx.getString(R.string.notification_permission_message)

        val cancelText = ctx.getString(android.R.string.cancel)
        val settingButton = ctx.getString(R.string.enable_usage_stats)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = cancelText, okText = settingButton)
        dialog.onConfirm = {
            onConfirm?.invoke()
        }

        return dialog
    }

    /**
     * Builds a single-button dialog. No cancel label is passed and no handler is set, so any
     * reaction to the OK press has to be attached by the caller.
     */
    fun showFingerprintFirstDialog(ctx: Context, manager: FragmentManager): AaDig {
        val title = ctx.getString(R.string.common_tip)
        val content = ctx.getString(R.string.please_enrolled_fingerprint_first)
        val ok = ctx.getString(android.R.string.ok)

        return AaDig.factory.create(manager, title = title, content = content, okText = ok)
    }

    /**
     * Returns Unit, so the caller gets no handle on the built dialog and cannot add a cancel
     * handler.
     */
    fun showEnableConfirmDialog(ctx: Context, manager: FragmentManager, onConfirm: (() -> Unit)?) {
        val title = ctx.getString(R.string.common_tip)
        // A literal "?" is appended after the resource text, so a resource reading "Confirm
        // enable" becomes "Confirm enable?".
        val content = "${ctx.getString(R.string.msg_ask_confirm_enable)}?"
        val cancel = ctx.getString(android.R.string.cancel)
        val ok = ctx.getString(android.R.string.ok)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = cancel, okText = ok)
        dialog.onConfirm = {
            onConfirm?.invoke()
        }
    }

    fun showIntruderPermissionDialog(ctx: Context, manager: FragmentManager, doConfirm: () -> Unit): AaDig {
        val title = ctx.getString(R.string.permission_required)
        val content = ctx.getString(R.string.intruder_permission_tips)
        val cancel = ctx.getString(android.R.string.cancel)
        val allow = ctx.getString(R.string.allow)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = cancel, okText = allow)
        dialog.onConfirm = {
            doConfirm()
        }
        return dialog
    }

    /**
     * Returns nothing. The Delete label sits in the confirm slot, so pressing Delete runs
     * onConfirm when it is non-null.
     */
    fun showIntruderPhotoDeleteDialog(ctx: Context, manager: FragmentManager, onConfirm: (() -> Unit)?) {
        val title = ctx.getString(R.string.common_tip)
        val content = ctx.getString(R.string.intruder_photo_delete_tips)
        val cancel = ctx.getString(android.R.string.cancel)
        val delete = ctx.getString(R.string.delete)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = cancel, okText = delete)
        dialog.onConfirm = {
            onConfirm?.invoke()
        }
    }

    fun showSendShortcutDialog(ctx: Context, manager: FragmentManager, doConfirm: () -> Unit): AaDig {
        val title = ctx.getString(R.string.common_tip)
        val content = ctx.getString(R.string.send_profile_shortcut_msg)

        val cancelText = ctx.getString(android.R.string.cancel)
        val okText = ctx.getString(android.R.string.ok)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = cancelText, okText = okText)
        dialog.onConfirm = {
            doConfirm()
        }
        return dialog
    }

    fun showVaultDamagedDialog(ctx: Context, manager: FragmentManager, onConfirm: (() -> Unit)?) {
        val title = ctx.getString(R.string.common_tip)
        val content = ctx.getString(R.string.vault_database_damaged_warning)
        // Despite their names, oldPass and newPass hold the system Cancel and OK labels, which
        // fill the cancel and confirm slots.
        val oldPass = ctx.getString(android.R.string.cancel)
        val newPass = ctx.getString(android.R.string.ok)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = oldPass, okText = newPass)
        dialog.onConfirm = {
            onConfirm?.invoke()
        }
    }

    fun showMoveOutSafeDialog(ctx: Context, manager: FragmentManager, onConfirm: (() -> Unit)?): AaDig {
        val title = ctx.getString(R.string.common_tip)
        val content = ctx.getString(R.string.move_out_safe)
        val cancel = ctx.getString(android.R.string.cancel)
        val confirm = ctx.getString(android.R.string.ok)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = cancel, okText = confirm)
        dialog.onConfirm = {
            onConfirm?.invoke()
        }
        return dialog
    }


    /**
     * Returns nothing, and doConfirm may be null, in which case the Allow button's handler does
     * nothing.
     */
    fun showVaultPermissionDialog(ctx: Context, manager: FragmentManager, doConfirm: (() -> Unit)?) {
        val title = ctx.getString(R.string.permission_required)
        val content = ctx.getString(R.string.vault_permission_tips2)
        val cancel = ctx.getString(android.R.string.cancel)
        val allow = ctx.getString(R.string.allow)

        // The handler is set directly on the factory's result, with no local variable, because the
        // dialog is not returned.
        AaDig.factory.create(manager, title = title, content = content, cancelText = cancel, okText = allow)
                .onConfirm = {
                    doConfirm?.invoke()
                }
    }

    /**
     * onConfirm defaults to null, so a caller can rely on the built-in activity start alone.
     */
    fun showSaveModeActivateDialog(ctx: Context, manager: FragmentManager, onConfirm: (() -> Unit)? = null): AaDig {
        val title = ctx.getString(R.string.common_tip)
        val content = ctx.getString(R.string.save_mode_activate_message)
        val cancelText = ctx.getString(android.R.string.cancel)
        val okText = ctx.getString(R.string.activate)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = cancelText, okText = okText)
        // Order matters here: PIActivity is started with code 102 first, then the optional
        // callback runs. The activity starts even when onConfirm is null.
        dialog.onConfirm = {
            PIActivity.start(ctx, 102)
            onConfirm?.invoke()
        }
        return dialog
    }

    fun showConfirmDeleteDialog(
            ctx: Context,
            manager: FragmentManager,
            name: String,
            onConfirm: (() -> Unit)?
    ): AaDig {
        val title = ctx.getString(R.string.common_tip)
        // Kotlin's lowercase() works independently of locale, so a name of "Photos" is inserted as
        // "photos". String.format then places it into the resource's format string using the
        // default locale.
        val confirmCom = String.format(ctx.getString(R.string.confirm_delete_message), name.lowercase())

        val cancelText = ctx.getString(android.R.string.cancel)
        val delete = ctx.getString(R.string.delete)

        // This is the only builder that passes isDanger = true, and it pairs that flag with the
        // Delete confirm label.
        val confirmDialog = AaDig.factory.create(manager, title = title, content = confirmCom, cancelText = cancelText, okText = delete, isDanger = true)
        confirmDialog.onConfirm = {
            onConfirm?.invoke()
        }

        return confirmDialog
    }


    /**
     * Both callbacks are required. The cancel slot, labelled with R.string.no, runs doCancel to
     * discard changes, and the confirm slot, labelled Save, runs doConfirm.
     */
    fun showSaveChangesDialog(ctx: Context, manager: FragmentManager, doCancel: () -> Unit, doConfirm: () -> Unit): AaDig {
        val title = ctx.getString(R.string.common_tip)
        val msg = ctx.getString(R.string.ask_save_when_back)
        val discard = ctx.getString(R.string.no)
        val save = ctx.getString(R.string.save)

        val dialog = AaDig.factory.create(manager, title = title, content = msg, cancelText = discard, okText = save)
        dialog.onCancel = {
            doCancel()
        }
        dialog.onConfirm = {
            doConfirm()
        }
        return dialog
    }

    /**
     * The buttons are swapped in meaning. The cancel slot carries the Unlock label and runs
     * doUnlock, while the confirm slot carries Lock and has an empty handler.
     */
    fun showUnlockSettingsDialog(ctx: Context, name: String, manager: FragmentManager, doUnlock: () -> Unit): AaDig {
        val title = ctx.getString(R.string.common_tip)
        // The name is substituted into the notice message with String.format.
        val msg = String.format(ctx.getString(R.string.unlock_settings_notice_message), name)

        val unlock = ctx.getString(R.string.unlock)
        val lock = ctx.getString(R.string.lock)

        val dialog = AaDig.factory.create(manager, title = title, content = msg, cancelText = unlock, okText = lock)
        dialog.onCancel = {
            doUnlock()
        }
        dialog.onConfirm = {
            // do nothing
        }
        return dialog
    }

    /**
     * Built the same way as the usage-stats permission dialog and with the same labels. Only the
     * message resource is different, and both nullable callbacks are wrapped so each handler is
     * always assigned.
     */
    fun showOverAndroidQPermissionDialog(
            ctx: Context,
            manager: FragmentManager,
            onConfirm: (() -> Unit)?,
            onCancel: (() -> Unit)?
    ): AaDig {
        val title = ctx.getString(R.string.permission_required)
        val content = ctx.getString(R.string.permission_over_androidq_desc)

        val cancelText = ctx.getString(android.R.string.cancel)
        val settingButton = ctx.getString(R.string.enable_usage_stats)

        val dialog = AaDig.factory.create(
                manager,
                title = title,
                content = content,
                cancelText = cancelText,
                okText = settingButton
        )
        dialog.onConfirm = {
            onConfirm?.invoke()
        }
        dialog.onCancel = {
            onCancel?.invoke()
        }
        return dialog
    }

    /**
     * No handlers are set. The caller has to attach onConfirm to the returned dialog to react to
     * Activate.
     */
    fun showSecureLevelActiveDialog(ctx: Context, manager: FragmentManager): AaDig {
        val title = ctx.getString(R.string.permission_required)
        val content = ctx.getString(R.string.secure_level_active_message)

        val cancel = ctx.getString(android.R.string.cancel)
        val activate = ctx.getString(R.string.activate)

        return AaDig.factory.create(manager, title = title, content = content, cancelText = cancel, okText = activate)
    }

    /**
     * No handlers are set on this dialog.
     */
    fun showDeviceAdminDisabledDialog(ctx: Context, manager: FragmentManager): AaDig {
        val title = ctx.getString(R.string.common_tip)
        val content = ctx.getString(R.string.device_admin_disabled_warning)

        val ok = ctx.getString(android.R.string.ok)
        val cancel = ctx.getString(android.R.string.cancel)

        // The cancel slot receives the system OK label and the confirm slot receives the Cancel
        // label.
        return AaDig.factory.create(manager, title = title, content = content, cancelText = ok, okText = cancel)
    }

    fun showStartupScenesDialog(ctx: Context, name: String, manager: FragmentManager, doConfirm: () -> Unit): AaDig {
        val title = ctx.getString(R.string.common_tip)
        // Formats directly through getString with name as the format argument, with no separate
        // String.format call.
        val content = ctx.getString(R.string.are_you_sure_startup_scenes, name)
        val cancel = ctx.getString(android.R.string.cancel)
        val ok = ctx.getString(android.R.string.ok)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = cancel, okText = ok)
        dialog.onConfirm = {
            doConfirm()
        }
        return dialog
    }

    /**
     * onConfirm defaults to null, but the activity start and the flag change still happen without
     * it.
     */
    fun showPowerSaveModeDialog(ctx: Context, manager: FragmentManager, onConfirm: (() -> Unit)? = null): AaDig {
        val title = ctx.getString(R.string.common_tip)
        val content = ctx.getString(R.string.disable_power_save_mode_warning)
        val ok = ctx.getString(android.R.string.ok)
        val cancel = ctx.getString(android.R.string.cancel)

        // As in the device-admin dialog, the cancel slot shows OK and the confirm slot shows
        // Cancel.
        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = ok, okText = cancel)
        // The work is attached to onCancel, which belongs to the slot labelled OK. It runs in
        // order: PIActivity starts with code 102, AppRuntime's running flag is set to true, then
        // the optional callback runs. The slot labelled Cancel gets no handler here.
        dialog.onCancel = {
            PIActivity.start(ctx, 102)
            AppRuntime.getInstance().running = true
            onConfirm?.invoke()
        }
        return dialog
    }

    fun showDeleteConfirmDialog(
            ctx: Context,
            title: String,
            manager: FragmentManager,
            doCancel: () -> Unit,
            doConfirm: () -> Unit
    ): AaDig {
        val title = ctx.getString(R.string.common_tip)
        val msg = ctx.getString(R.string.are_you_sure_delete, "")

        val cancel = ctx.getString(android.R.string.cancel)
        val del = ctx.getString(android.R.string.ok)

        // The system OK label serves as the delete action in the confirm slot and runs doConfirm,
        // while Cancel runs doCancel.
        val dialog = AaDig.factory.create(manager, title = title, content = msg, cancelText = cancel, okText = del)
        dialog.onConfirm = {
            doConfirm()
        }
        dialog.onCancel = {
            doCancel()
        }

        return dialog
    }

    /**
     * The confirmation text changes with isSelectAll.
     */
    fun showProtectAllDialog(ctx: Context, manager: FragmentManager, isSelectAll: Boolean, doConfirm: () -> Unit): AaDig {
        val title = ctx.getString(R.string.common_tip)
        // When isSelectAll is true, the all_unprotect phrase is inserted into confirm_all_protect,
        // and when it is false, all_protect is inserted.
        val content = String.format(
                ctx.getString(R.string.confirm_all_protect),
                ctx.getString(if (isSelectAll) R.string.all_unprotect else R.string.all_protect)
        )
        val cancel = ctx.getString(android.R.string.cancel)
        val ok = ctx.getString(android.R.string.ok)

        val dialog = AaDig.factory.create(manager, title = title, content = content, cancelText = cancel, okText = ok)
        dialog.onConfirm = {
            doConfirm()
        }
        return dialog
    }

    /**
     * Builds a single-button notice with only an OK label and no handler. Like the fingerprint
     * notice, any reaction is left to the caller.
     */
    fun showSecureLevelEnabledDialog(ctx: Context, manager: FragmentManager): AaDig {
        val title = ctx.getString(R.string.common_tip)
        val content = ctx.getString(R.string.secure_level_enabled)

        val ok = ctx.getString(android.R.string.ok)
        return AaDig.factory.create(manager, title = title, content = content, okText = ok)
    }
}
