/*
 * Identifies a package and class pair by an id that joins the two names.
 */
package app.image.load

import app.imageloader.Identifiable

class ComponentKey(val packageName: String, val className: String) : Identifiable {

    override val id: String
        get() = packageName + className

    /**
     * hashCode and equals both go through id, so equal keys hash alike. Equality accepts any
     * Identifiable with the same id.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun equals(obj: Any?): Boolean {
        if (obj is Identifiable) {
            return this.id == obj.id
        }
        return false
    }
}
