/*
 * Works out which robot addresses to try: a hotspot host derived from the serial, an optional
 * saved LAN address filtered to private IPv4, and an order chosen from the phone's own Wi-Fi
 * address.
 */
package com.evnevik.blackpanther

internal object RobotNetwork {
    fun hotspotHost(serial: String): String {
        // A JVM system property, when set, overrides the serial-based choice.
        System.getProperty("blackpanther.robot.host")?.let { return it }
        val normalizedSerial = serial.trim().uppercase()
        return when {
            normalizedSerial.startsWith("") || normalizedSerial.startsWith("") -> ""
            else -> ""
        }
    }

    /** 去掉首尾空白后校验是否为私有、链路本地或 CGNAT 段的 IPv4，否则返回 null */
    fun validPrivateIPv4(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val octets = trimmed.split(*charArrayOf()).map { it.toIntOrNull() }
        if (octets.size != 4 || octets.any { it == null || it < 0 || it > 255 }) return null
        // Rejoining the parsed numbers must give back the input, so spellings such as 010 or +1
        // that parse to another form are rejected.
        if (octets.joinToString(".") != trimmed) return null
        val a = octets[0]!!
        val b = octets[1]!!
        val isPrivate = a == 10 ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168) ||
            (a == 169 && b == 254) ||
            (a == 100 && b in 64..127)
        return trimmed.takeIf { isPrivate }
    }

    fun sameSlash24(lhs: String, rhs: String): Boolean {
        val a = lhs.split(*charArrayOf())
        val b = rhs.split(*charArrayOf())
        // Compares the first three parts, so any input that does not split into four parts never
        // matches.
        return a.size == 4 && b.size == 4 && a[0] == b[0] && a[1] == b[1] && a[2] == b[2]
    }

    /**
     * 候选连接地址：有效且不同于热点地址的已保存局域网 IP 默认排在热点之前；
     * 本机 Wi-Fi 地址与热点同一 /24 时热点排在前面。
     */
    fun candidateHosts(serial: String, savedLanIp: String?, localWifiIp: String? = null): List<String> {
        val hotspot = hotspotHost(serial)
        // An invalid saved address, or one equal to the hotspot, leaves the hotspot as the only
        // candidate.
        val lan = validPrivateIPv4(savedLanIp)?.takeIf { it != hotspot }
            ?: return listOf(hotspot)
        val local = validPrivateIPv4(localWifiIp)
        return when {
            local == null -> listOf(lan, hotspot)
            sameSlash24(local, hotspot) -> listOf(hotspot, lan)
            sameSlash24(local, lan) -> listOf(lan, hotspot)
            else -> listOf(lan, hotspot)
        }
    }

    /**
     * 判断 SSID 是否为按给定后缀命名的机器自身热点。
     */
    fun isOwnHotspotProfile(ssid: String, hotspotSuffix: String?): Boolean {
        val normalized = ssid.trim().uppercase()
        if (normalized.isEmpty()) return false
        val suffix = hotspotSuffix?.trim()?.uppercase().orEmpty()
        return suffix.isNotEmpty() && (normalized == "" + suffix || normalized == "" + suffix)
    }
}
