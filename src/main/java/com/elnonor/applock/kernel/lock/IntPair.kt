package com.elnonor.applock.kernel.lock

 /**
  * Immutable pair of two Ints, without the equality of a data class.
  */
 class IntPair(
	val first: Int,
	val second: Int
)
