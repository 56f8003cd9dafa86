/*
 * Wraps a Drawable so loaders can hand it to a ResourceCallback; get returns the same instance
 * each time.
 */
package app.image.load

import android.graphics.drawable.Drawable
import image.request.Resource

class DrawableResource(private val drawable: Drawable) : Resource<Drawable> {
    override fun get(): Drawable {
        return this.drawable
    }
}
