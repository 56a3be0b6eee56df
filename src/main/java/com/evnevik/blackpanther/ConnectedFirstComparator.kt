/*
 * Puts connected networks first: swapping b and a makes true sort before false.
 */
package com.evnevik.blackpanther

import kotlin.comparisons.compareValues

class ConnectedFirstComparator : Comparator<RobotWifiNetwork> {
    override fun compare(a: RobotWifiNetwork, b: RobotWifiNetwork): Int =
        compareValues(b.isConnected, a.isConnected)
}
