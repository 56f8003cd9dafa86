/*
 * A MediaModel that also carries a CleanupAction kind, NONE by default, and a label. Neither takes
 * part in equality, which stays on the path.
 */
package app.image.load

import app.imageloader.CleanupAction

class TypedMediaModel(path: String) : MediaModel(path) {
    private var kind: CleanupAction = CleanupAction.NONE
    private var label: String = ""

    fun getKind(): CleanupAction {
        return this.kind
    }

    fun setKind(actionType: CleanupAction) {
        this.kind = actionType
    }

    fun getLabel(): String {
        return this.label
    }

    fun setLabel(label: String) {
        this.label = label
    }
}
