/*
 * Payload-free tags, one per acknowledgement kind, for comparing or switching on ack types.
 */
package com.evnevik.blackpanther

enum class DeviceControlAckCategory {
    WifiStatus,
    WifiScan,
    WifiSaved,
    WifiConnect,
    WifiDisconnect,
    WifiForget,
    ApPassword,
    Timezone
}
