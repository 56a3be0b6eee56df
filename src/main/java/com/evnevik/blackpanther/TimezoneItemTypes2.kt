/*
 * Reports a null content type for every flattened item, whatever its variant.
 */
package com.evnevik.blackpanther

class TimezoneFlatItemTypes(
    private val items: List<TimezoneFlatItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].run { null }
}
