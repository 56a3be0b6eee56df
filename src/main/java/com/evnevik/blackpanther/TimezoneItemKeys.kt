/*
 * Adapts a key function of index and option (or of index and flattened item) into the per-index
 * key lookup a lazy list expects.
 */
package com.evnevik.blackpanther

class TimezoneItemKeys(
    private val key: (Int, RobotTimezoneOption) -> Any,
    private val items: List<RobotTimezoneOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/**
 * Per-index key lookup for flattened items, passing each index and its item to the key function.
 */
class TimezoneFlatItemKeys(
    private val key: (Int, TimezoneFlatItem) -> Any,
    private val items: List<TimezoneFlatItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
