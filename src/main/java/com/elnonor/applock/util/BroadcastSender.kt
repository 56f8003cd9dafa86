/*
 * Posts in-process broadcasts through LocalBroadcastManager, each built from a fixed action
 * string. Only receivers registered with the same manager, for instance through registerReceiver2,
 * get them. Every send and registration looks up the manager from AsuraApp.getContext(), so the
 * application context must exist before any call. Senders and listeners are linked only by action
 * strings and the EXTRA_VALUE key, so renaming either one stops delivery without any error.
 */
package com.elnonor.applock.util

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.android.extensions.ContextUtils

import com.elnonor.applock.AsuraApp

import kotlin.jvm.JvmStatic

object BroadcastSender {
    /**
     * 锁屏界面背景改变广播
     */
    fun sendLockBackgroundChanged() {
        val intent = Intent()
        intent.action = "com.elnonor.applock.ACTION_LOCK_BACKGROUND_CHANGED"
        LocalBroadcastManager.getInstance(AsuraApp.getContext()).sendBroadcast(intent)
    }

    /**
     * 密码界面更新广播
     */
    fun sendPasswordUpdate() {
        val intent = Intent()
        intent.action = "com.elnonor.applock.ACTION_PASSWORD_UPDATE"
        LocalBroadcastManager.getInstance(AsuraApp.getContext()).sendBroadcast(intent)
    }

    /**
     * 通知mainactivity结束;
     */
    fun sendMainFinish() {
        // A receiver's IntentFilter must use exactly this action spelling to get the broadcast.
        LocalBroadcastManager.getInstance(AsuraApp.getContext())
            .sendBroadcast(Intent("com.elnonor.applock.ACTION_MAIN_FINSH"))
    }

    /**
     * 保护列表改变广播;
     */
    fun sendProtectListChange() {
        LocalBroadcastManager.getInstance(AsuraApp.getContext())
            .sendBroadcast(Intent("com.elnonor.syslock.PROTECT_LIST_CHANGE"))
        //同时通过Context再发送一次
        ContextUtils.sendBroadcastSafe(AsuraApp.getContext(),Intent("com.elnonor.syslock.PROTECT_LIST_CHANGE"))
    }

    /**
     * 守护服务成功广播;
     */
    fun sendGuardServiceSuccess() {
        LocalBroadcastManager.getInstance(AsuraApp.getContext())
            .sendBroadcast(Intent("com.elnonor.applock.ACTION_GUARD_SERVICE_SUCCESS"))
    }

    /**
     * 换肤成功广播;
     */
    fun sendThemeChangedSuccess() {
        val intent = Intent()
        intent.action = "com.elnonor.applock.ACTION_THEME_CHANGED_SUCCESS"
        LocalBroadcastManager.getInstance(AsuraApp.getContext()).sendBroadcast(intent)
    }

    /**
     * 安全设置改变广播
     */
    fun sendSafeChanged() {
        LocalBroadcastManager.getInstance(AsuraApp.getContext()).sendBroadcast(Intent("com.elnonor.applock.ACTION_SAFE_CHANGED"))
    }

    @JvmStatic
    fun sendAction(action: String) {
        LocalBroadcastManager.getInstance(AsuraApp.getContext()).sendBroadcast(Intent(action))
    }

    /**
     * 省电模式改变广播
     */
    fun sendPowerSaveModeChanged(value: Boolean) {
        val intent = Intent()
        intent.action = "com.elnonor.applock.ACTION_POWER_SAVE_MODE_CHANGED"
        // Receivers read the flag from EXTRA_VALUE as a boolean. sendVerifiedBroadcast uses the
        // same key for a package name string, so the action decides the extra's type.
        intent.putExtra("EXTRA_VALUE", value)
        LocalBroadcastManager.getInstance(AsuraApp.getContext()).sendBroadcast(intent)
    }

    /**
     * 发送已验证应用的本地广播
     */
    fun sendVerifiedBroadcast(pkg:String){
        val intent = Intent()
        intent.action = "com.elnonor.syslock.verified"
        intent.putExtra("EXTRA_VALUE", pkg)
        LocalBroadcastManager.getInstance(AsuraApp.getContext()).sendBroadcast(intent)
    }


    //------------------------register receiver 2 ------------------------------

    fun registerReceiver2(receiver: BroadcastReceiver, filter: IntentFilter) {
        // Any throwable is swallowed, so if registration fails the receiver stays unregistered and
        // the caller is not told.
        try {
            LocalBroadcastManager.getInstance(AsuraApp.getContext()).registerReceiver(receiver, filter)
        } catch (throwable: Throwable) {
        }

    }

    fun unregisterReceiver2(receiver: BroadcastReceiver) {
        // Failures are swallowed here too, so this can be called on teardown even when
        // registration failed.
        try {
            LocalBroadcastManager.getInstance(AsuraApp.getContext()).unregisterReceiver(receiver)
        } catch (throwable: Throwable) {
        }

    }
}
