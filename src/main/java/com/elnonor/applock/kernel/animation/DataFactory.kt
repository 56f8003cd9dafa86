package com.elnonor.applock.kernel.animation

internal class DataFactory(private val owner: ThemedLockView) : () -> FrameDataSource {

    override fun invoke(): FrameDataSource {
        // Returns a new source on each call, built from the owner's resources and package name.
        return FrameDataSource(owner.resources, owner.packageName)
    }
}
