/*
 * Bundles one device-control acknowledgement: its payload variant, the raw ack type string, a
 * success flag and an optional message. It also derives a payload-free category from that variant.
 */
package com.evnevik.blackpanther

data class DeviceControlAck(
    val kind: DeviceControlAckKind,
    val ackType: String,
    val succeeded: Boolean,
    val message: String?
) {
    /**
     * Recomputed on every read. The when covers the sealed kind with no else branch, so adding a
     * variant stops compilation until it is mapped here.
     */
    val category: DeviceControlAckCategory
        get() = when (kind) {
            is DeviceControlAckKind.WifiStatus -> DeviceControlAckCategory.WifiStatus
            is DeviceControlAckKind.WifiScan -> DeviceControlAckCategory.WifiScan
            is DeviceControlAckKind.WifiSaved -> DeviceControlAckCategory.WifiSaved
            is DeviceControlAckKind.WifiConnect -> DeviceControlAckCategory.WifiConnect
            is DeviceControlAckKind.WifiDisconnect -> DeviceControlAckCategory.WifiDisconnect
            is DeviceControlAckKind.WifiForget -> DeviceControlAckCategory.WifiForget
            DeviceControlAckKind.ApPassword -> DeviceControlAckCategory.ApPassword
            DeviceControlAckKind.Timezone -> DeviceControlAckCategory.Timezone
        }
}
