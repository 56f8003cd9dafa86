/*
 * Lazy initializer for BaseApplication's pool, a fixed executor of two threads built on first
 * access.
 */
package org.nortatec.special.base.sipuli

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object ThreadPoolProvider : () -> ExecutorService {
    override fun invoke(): ExecutorService {
        return Executors.newFixedThreadPool(2)
    }
}
