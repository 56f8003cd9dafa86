/*
 * Holds one app's label, package and lock flags; equals and hashCode use only packageName, so
 * instances for one package collide in sets and maps.
 */
package com.elnonor.applock.kernel.data

class AppInfo {

    var label = ""//app 名称
    var packageName = ""//包名
    /**选中标志*/
    var selected = false
    var locked = false
    var sceneId=-1
    var tag = ""
    var hidden = false

    var details = "";

    override fun equals(other: Any?): Boolean {
        if (other is AppInfo) {
            return other.packageName == packageName
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }
}
