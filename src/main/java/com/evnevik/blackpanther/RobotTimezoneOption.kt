/*
 * One selectable timezone entry, holding display, index and search fields.
 */
package com.evnevik.blackpanther

data class RobotTimezoneOption(
    val id: String,
    val cityName: String,
    val regionLabel: String,
    val indexLetter: String,
    val countryCode: String?,
    val searchTerms: String,
) {
    /**
     * Computed from id on every read, and left out of equals, hashCode and copy.
     */
    val offsetLabel: String
        get() = RobotTimezoneCatalog.gmtOffsetString(id)
}
