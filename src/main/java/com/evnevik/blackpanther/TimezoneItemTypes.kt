/*
 * Reports a null content type for every index, so all option rows count as one type.
 */
package com.evnevik.blackpanther

class TimezoneItemTypes(
    private val items: List<RobotTimezoneOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].run { null }
}
