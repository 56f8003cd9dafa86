package com.elnonor.applock.kernel.lock

 /**
  * Immutable pair of two Ints (row, column); equal when both values are equal.
  */
 data class IntPair(
	val first: Int,
	val second: Int
)
