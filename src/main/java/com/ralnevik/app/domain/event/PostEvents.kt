package com.ralnevik.app.domain.event

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide bus for post events. Emitting does not suspend; an event that does not fit
 * into the buffer is dropped.
 */
class PostEvents {
    /**
     * No replay, so a collector that subscribes late never sees events emitted earlier.
     */
    private val _events = MutableSharedFlow<PostEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<PostEvent> = _events.asSharedFlow()

    fun emit(event: PostEvent) {
        // The result of tryEmit is ignored. With no subscribers the event is simply lost, and once
        // 16 events are waiting for slow collectors, further events are dropped.
        _events.tryEmit(event)
    }
}
