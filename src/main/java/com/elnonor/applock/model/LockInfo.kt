package com.elnonor.applock.model

class LockInfo {
    var packageName: String = ""

    fun setLabel(value: String) {}

    fun setIcon(value: String) {}

    fun setColor(value: String) {}

    fun setHint(value: String) {}

    var title: String = ""

    fun setMode(mode: Int) {}
    fun setEnabled(enabled: Boolean) {
    }

    fun setNote(value: String) {
    }

    fun setAction(value: String) {
    }

    fun setSubtitle(value: String) {
    }

    fun setSlot(slot: Int) {
    }

    fun setTheme(value: String) {
    }
}
