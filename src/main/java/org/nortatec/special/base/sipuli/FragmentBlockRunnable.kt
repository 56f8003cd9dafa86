/*
 * Runnable wrapper that lets BaseFragment post a lambda as a Message callback.
 */
package org.nortatec.special.base.sipuli

internal class FragmentBlockRunnable(private val block: () -> Unit) : Runnable {
    override fun run() {
        block()
    }
}
