/*
 * Per-index key lookup for flattened items, passing each index and its item to the key function.
 */
package com.evnevik.blackpanther

class TimezoneFlatItemKeys(
    private val key: (Int, TimezoneFlatItem) -> Any,
    private val items: List<TimezoneFlatItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
