/*
 * Reports a null content type for every index, so all option rows count as one type; the flat
 * variant does the same for every flattened item, whatever its variant.
 */
package com.evnevik.blackpanther

class TimezoneItemTypes(
    private val items: List<RobotTimezoneOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].run { null }
}

class TimezoneFlatItemTypes(
    private val items: List<TimezoneFlatItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].run { null }
}
