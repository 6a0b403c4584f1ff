package com.melderia.desktop

import com.melderia.ui.mobile.ClassicWindows

import kotlinx.coroutines.flow.FlowCollector

// Un-hides the room whenever the flow emits true.
internal object RoomHiddenCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are ignored; this collector never hides the room.
        if (value) ClassicWindows.setRoomHidden(false)
    }
}
