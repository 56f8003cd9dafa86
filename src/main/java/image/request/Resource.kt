/*
 * Wraps one loaded value of type Z, read through get().
 */
package image.request

interface Resource<Z> {
    fun get(): Z
}
