/*
 * Defines the two add-device tabs, each carrying its displayed label.
 */
package com.evnevik.blackpanther

internal enum class AddDeviceTab(
    val label: String,
) {
    Scan("扫码"),
    Manual("手动输入"),
}
