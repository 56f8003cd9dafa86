/*
 * Tells whether an index falls outside 0..size-1. For an empty collection size-1 is -1, so every
 * index counts as out.
 */
package app.android.extensions

fun <T: Any?> Collection<out T>.isIndexOut(i: Int): Boolean {
    return i < 0 || i > this.size -1
}

object CollectionUtils {
    fun <T : Any?> isIndexOut(list: Collection<T>, i: Int) = list.isIndexOut(i)
}
