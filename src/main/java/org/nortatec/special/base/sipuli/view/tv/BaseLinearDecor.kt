/*
 * Abstract ItemDecoration with no members, for subclasses to add offsets or drawing.
 */
package org.nortatec.special.base.sipuli.view.tv

import androidx.recyclerview.widget.RecyclerView

abstract class BaseLinearDecor : RecyclerView.ItemDecoration()
