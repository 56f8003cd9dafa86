/*
 * Holds only a private AtomicBoolean loaded flag, starting false.
 */
package com.elnonor.applock.kernel.media

import java.util.concurrent.atomic.AtomicBoolean

class StoreHolder {

    companion object

    private val loaded: AtomicBoolean = AtomicBoolean(false)
}
