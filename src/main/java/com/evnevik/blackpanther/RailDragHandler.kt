/*
 * Keeps the list following a finger dragged along the alphabet rail. It maps each move's vertical
 * position to a section and scrolls there through jumpToSection, using the shared scope and list
 * state.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * 拖动期间跟手跳转；结束或取消时清空 `activeScrubLetter`。
 */
internal class RailDragHandler(
    private val activeScrubLetter: MutableState<String?>,
    private val sections: List<RobotTimezoneSection>,
    private val railHeightPx: MutableIntState,
    private val sectionStartIndexById: HashMap<String, Int>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each move is consumed so other pointer handlers don't also act on it. The index uses the
        // same height-proportional, clamped mapping as the tap handler. Unlike a tap, a move never
        // clears the scrub letter itself, so it stays visible for the whole drag.
        detectVerticalDragGestures(
            onDragEnd = { activeScrubLetter.value = null },
            onDragCancel = { activeScrubLetter.value = null },
            onVerticalDrag = { change, _ ->
                change.consume()
                val h = railHeightPx.intValue
                val idx = ((change.position.y / h) * sections.size).toInt().coerceIn(0, sections.lastIndex)
                jumpToSection(
                    sectionStartIndexById = sectionStartIndexById,
                    scope = scope,
                    activeScrubLetter = activeScrubLetter,
                    listState = listState,
                    section = sections[idx],
                )
            },
        )
    }
}
