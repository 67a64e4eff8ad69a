/*
 * Shares scan snapshots with all current collectors; with no replay, a collector only sees
 * snapshots emitted after it subscribes.
 */
package com.example.stormcloudagent

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Very small in-process bus for scan snapshots.
 */
object ScanBus {
    /**
     * One spare buffer slot lets emit return before slow collectors catch up; once that slot is
     * full, emit suspends.
     */
    private val _scans = MutableSharedFlow<ScanSnapshot>(
        replay = 0,
        extraBufferCapacity = 1
    )
    val scans: SharedFlow<ScanSnapshot> = _scans

    suspend fun emit(s: ScanSnapshot) {
        _scans.emit(s)
    }
}
