package com.evnevik.blackpanther

/** 兼容性 API 回溯 desugaring class */
class DeviceStatusFrameExternalSyntheticBackport0
