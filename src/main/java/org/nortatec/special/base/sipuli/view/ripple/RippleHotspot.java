package org.nortatec.special.base.sipuli.view.ripple;

/**
 * Receives the point a ripple spreads from, in the touched view's coordinates.
 */
public interface RippleHotspot {
    void setHotspot(float x, float y);
}
