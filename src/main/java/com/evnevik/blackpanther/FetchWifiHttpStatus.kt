package com.evnevik.blackpanther

/** Refresh — WiFi status over HTTP. */
suspend fun RobotPairing.fetchWifiHttpStatus(): RobotWifiStatusSnapshot? = refreshWifiHttpAsync()
