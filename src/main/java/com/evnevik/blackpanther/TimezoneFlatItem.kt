/*
 * Represents a grouped timezone list as one flat sequence of header and row entries, each with a
 * key.
 */
package com.evnevik.blackpanther

sealed interface TimezoneFlatItem {
    val key: String

    /**
     * The two flags record whether this row is at the start or the end of its group.
     */
    data class Row(
        override val key: String,
        val option: RobotTimezoneOption,
        val isFirstInGroup: Boolean,
        val isLastInGroup: Boolean
    ) : TimezoneFlatItem

    data class Header(
        override val key: String,
        val title: String
    ) : TimezoneFlatItem
}
