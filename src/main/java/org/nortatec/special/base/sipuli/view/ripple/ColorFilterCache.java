package org.nortatec.special.base.sipuli.view.ripple;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;

/**
 * Shares one filter per color and mode pair. At most six are kept, and the least recently used is
 * evicted first.
 */
class ColorFilterCache {
    private static final ColorFilterLruCache cache;
    static {
        new SimpleArrayMap<>();
        cache=new ColorFilterLruCache(6);
        Class<Integer> intClass = int.class;
    }
    private static class ColorFilterLruCache extends LruCache<Integer,PorterDuffColorFilter> {
        private final SimpleArrayMap<Integer,Long> owners = new SimpleArrayMap<>();

        public ColorFilterLruCache(int maxSize) {
            super(maxSize);
        }
        /**
         * Combines the color and the mode hash with factor 31. For color 0 the key is 961 plus the
         * mode's hash.
         */
        private static int generateCacheKey(int color,PorterDuff.Mode mode){
            int hashCode = 31+color;
            hashCode = hashCode*31+mode.hashCode();
            return hashCode;
        }

        private static long packPair(int color,PorterDuff.Mode mode){
            return ((long) color << 32) | (mode.ordinal() & 0xffffffffL);
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, PorterDuffColorFilter oldValue, PorterDuffColorFilter newValue) {
            if (evicted) {
                owners.remove(key);
            }
        }

        PorterDuffColorFilter get(int color,PorterDuff.Mode mode){
            int key = generateCacheKey(color,mode);
            PorterDuffColorFilter filter = get(key);
            Long owner = owners.get(key);
            return filter != null && owner != null && owner == packPair(color,mode) ? filter : null;
        }
        PorterDuffColorFilter put(int color,PorterDuff.Mode mode,PorterDuffColorFilter colorFilter){
            int key = generateCacheKey(color,mode);
            owners.put(key,packPair(color,mode));
            return put(key,colorFilter);
        }
    }

    /**
     * Returns a shared instance, so callers must not modify it or expect a fresh object.
     */
    public static PorterDuffColorFilter obtainColorFilter(PorterDuffColorFilter colorFilter,int color,PorterDuff.Mode mode){
        PorterDuffColorFilter porterDuffColorFilter = cache.get(color,mode);
        if (porterDuffColorFilter==null){
            porterDuffColorFilter=new PorterDuffColorFilter(color,mode);
            cache.put(color,mode,porterDuffColorFilter);
        }
        return porterDuffColorFilter;
    }
}
