/*
 * Open LinearLayoutManager that subclasses build through a protected no-argument constructor.
 */
package org.nortatec.special.base.sipuli.view.vr

import androidx.recyclerview.widget.LinearLayoutManager

open class BestLinearLayoutManager : LinearLayoutManager {
    protected constructor() : super(null)
}
