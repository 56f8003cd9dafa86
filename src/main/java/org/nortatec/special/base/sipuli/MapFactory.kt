/*
 * Lazy initializer giving BaseApplication an insertion-ordered map for temporary values.
 */
package org.nortatec.special.base.sipuli

internal object MapFactory : () -> MutableMap<String, Any> {
    override fun invoke(): MutableMap<String, Any> {
        return LinkedHashMap()
    }
}
