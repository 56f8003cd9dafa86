package com.elnonor.applock.util

import java.util.Random

object RandomUtil {
    /**
     * 随机范围数值
     *
     * @param min 最小值
     * @param max 最大值
     */
    fun randomInRange(min: Int, max: Int): Int {
        val random = Random()
        // Both ends are inclusive, e.g. (3, 5) gives 3, 4 or 5; this needs max >= min, and a span
        // overflowing Int makes nextInt throw.
        return random.nextInt(max - min + 1) + min
    }
}
