/*
 * Turns a tap on the alphabet rail into a section jump. The tap's vertical position is scaled by
 * the rail's measured height onto a section index, and jumpToSection scrolls the list using the
 * precomputed start indexes. The scrub letter is then cleared at once, because a tap has no
 * ongoing drag to keep it shown for.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal class RailTapHandler(
    private val sections: List<RobotTimezoneSection>,
    private val railHeightPx: MutableIntState,
    private val sectionStartIndexById: HashMap<String, Int>,
    private val scope: CoroutineScope,
    private val activeScrubLetter: MutableState<String?>,
    private val listState: LazyListState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Example: with a rail height of 600 px and 26 sections, a tap at y = 300 gives 300 / 600
        // * 26 = 13. Taps past either end are clamped to the first or last section.
        detectTapGestures(
            onTap = { pos ->
                // 按触点在 rail 上的纵向比例换算 section 下标
                val h = railHeightPx.intValue
                val idx = ((pos.y / h) * sections.size).toInt().coerceIn(0, sections.lastIndex)
                jumpToSection(
                    sectionStartIndexById = sectionStartIndexById,
                    scope = scope,
                    activeScrubLetter = activeScrubLetter,
                    listState = listState,
                    section = sections[idx],
                )
                activeScrubLetter.value = null
            },
        )
    }
}
