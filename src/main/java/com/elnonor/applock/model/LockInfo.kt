/*
 * Plain mutable holder of lock-related values, with no behaviour of its own; every string defaults
 * to empty, numbers to zero, the flag to false.
 */
package com.elnonor.applock.model

class LockInfo {
    var packageName: String = ""

    var label: String = ""

    var icon: String = ""

    var color: String = ""

    var hint: String = ""

    var title: String = ""

    var mode: Int = 0
    var enabled: Boolean = false

    var note: String = ""

    var action: String = ""

    var subtitle: String = ""

    var slot: Int = 0

    var theme: String = ""
}
