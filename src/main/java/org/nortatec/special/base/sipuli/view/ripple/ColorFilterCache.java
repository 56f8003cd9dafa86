/*
 * Hands out PorterDuffColorFilter instances from a small LRU cache keyed by color and blend mode,
 * so repeated requests for one pair reuse the same filter object.
 */
package org.nortatec.special.base.sipuli.view.ripple;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;

class ColorFilterCache {
    private static final ColorFilterLruCache cache;
    static {
        new SimpleArrayMap<>();
        // Holds at most six color and mode pairs, and adding a seventh evicts the least recently
        // used one.
        cache=new ColorFilterLruCache(6);
        Class<Integer> intClass = int.class;
    }
    private static class ColorFilterLruCache extends LruCache<Long,PorterDuffColorFilter> {

        public ColorFilterLruCache(int maxSize) {
            super(maxSize);
        }
        /**
         * Puts the color in the high half and the mode's ordinal in the low half, so every color
         * and mode pair has a key of its own.
         */
        private static long generateCacheKey(int color,PorterDuff.Mode mode){
            // The cast sign-extends negative ARGB colors, but the shift pushes those bits out. For
            // example, color 0x12345678 with ordinal 3 gives key 0x1234567800000003.
            return ((long) color << 32) | (mode.ordinal() & 0xffffffffL);
        }

        PorterDuffColorFilter get(int color,PorterDuff.Mode mode){
            return get(generateCacheKey(color,mode));
        }
        PorterDuffColorFilter put(int color,PorterDuff.Mode mode,PorterDuffColorFilter colorFilter){
            return put(generateCacheKey(color,mode),colorFilter);
        }
    }

    public static PorterDuffColorFilter obtainColorFilter(PorterDuffColorFilter colorFilter,int color,PorterDuff.Mode mode){
        PorterDuffColorFilter porterDuffColorFilter = cache.get(color,mode);
        // On a miss the new filter is cached before it is returned, so the next call with the same
        // pair gets this instance.
        if (porterDuffColorFilter==null){
            porterDuffColorFilter=new PorterDuffColorFilter(color,mode);
            cache.put(color,mode,porterDuffColorFilter);
        }
        return porterDuffColorFilter;
    }
}
