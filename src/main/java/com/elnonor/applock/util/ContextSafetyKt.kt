/*
 * Picks a usable Context: the host activity of a BaseFragment or BaseDialog when it is non-null,
 * otherwise the application context from AsuraApp. The remaining functions and the property are
 * aliases that delegate to ctxSafe.
 */
package com.elnonor.applock.util

import android.content.Context

import com.elnonor.applock.AsuraApp

import org.nortatec.special.base.sipuli.BaseDialog
import org.nortatec.special.base.sipuli.BaseFragment

fun BaseFragment.ctxSafe(): Context =
    getHostActivity() ?: AsuraApp.getContext()

fun BaseDialog.ctxSafe(): Context =
    hostActivity ?: AsuraApp.getContext()

fun BaseFragment.getSafeContext(): Context = ctxSafe()

fun BaseDialog.getSafeContext(): Context = ctxSafe()

@JvmName("getSafeContextOf")
fun getSafeContext(fragment: BaseFragment): Context = fragment.ctxSafe()

val BaseFragment.safeContext: Context
    @JvmName("safeContextOf") get() = ctxSafe()
