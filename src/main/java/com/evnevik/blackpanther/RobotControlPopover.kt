package com.evnevik.blackpanther

/** 控制界面的弹层类型 */
enum class RobotControlPopover { Camera, Gait, Actions, More }
