/*
 * Maps image views to their targets, keyed by each view's hash code, so a later lookup with the
 * same view returns the stored target.
 */
package app.imageloader

import android.widget.ImageView
import image.request.Resource

class TargetTracker<R> {
    private val targets: MutableMap<Int, Target<Resource<R>>> by lazy {
        mutableMapOf<Int, Target<Resource<R>>>()
    }
    fun putTarget(view: ImageView, target: Target<Resource<R>>) {
        // A second put for the same view replaces the earlier target; the map itself has no
        // locking.
        targets[view.hashCode()] = target
    }
    fun getTarget(view: ImageView): Target<Resource<R>>? {
        return targets[view.hashCode()]
    }
    fun clearTargets() {
        targets.clear()
    }
}
