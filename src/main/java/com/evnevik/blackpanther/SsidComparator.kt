/*
 * Runs after a previous comparator and breaks its ties by SSID, ignoring case.
 */
package com.evnevik.blackpanther

import java.util.Locale
import kotlin.comparisons.compareValues

class SsidComparator(
    private val previous: Comparator<RobotWifiNetwork>
) : Comparator<RobotWifiNetwork> {
    override fun compare(a: RobotWifiNetwork, b: RobotWifiNetwork): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Lowercasing with Locale.ROOT keeps the order the same whatever locale the device uses.
        return compareValues(a.ssid.lowercase(Locale.ROOT), b.ssid.lowercase(Locale.ROOT))
    }
}
