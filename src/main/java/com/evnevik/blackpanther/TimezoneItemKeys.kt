/*
 * Adapts a key function of index and option into the per-index key lookup a lazy list expects.
 */
package com.evnevik.blackpanther

class TimezoneItemKeys(
    private val key: (Int, RobotTimezoneOption) -> Any,
    private val items: List<RobotTimezoneOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
