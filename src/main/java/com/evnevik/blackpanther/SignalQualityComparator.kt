/*
 * Breaks ties left by the previous comparator by signal quality, strongest first.
 */
package com.evnevik.blackpanther

import kotlin.comparisons.compareValues

class SignalQualityComparator(
    private val previous: Comparator<RobotWifiNetwork>
) : Comparator<RobotWifiNetwork> {
    override fun compare(a: RobotWifiNetwork, b: RobotWifiNetwork): Int {
        val previousCompare = previous.compare(a, b)
        // Any nonzero result from the earlier comparator is final, so quality only orders networks
        // that are otherwise equal.
        if (previousCompare != 0) return previousCompare
        // Descending; a missing quality sorts as -1.
        return compareValues(b.signalQuality ?: -1, a.signalQuality ?: -1)
    }
}
