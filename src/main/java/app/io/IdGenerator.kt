/*
 * Produces random identifiers made of a random UUID's 32 hex digits with the hyphens removed.
 */
package app.io

import java.util.UUID

import kotlin.jvm.JvmStatic

object IdGenerator {

    @JvmStatic
    fun randomId(): String {
        val uuid = UUID.randomUUID().toString()
        return uuid.replace("-", "")
    }

}
