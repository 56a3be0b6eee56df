/*
 * Groups timezone options under an index title and a header title.
 */
package com.evnevik.blackpanther

data class RobotTimezoneSection(
    val id: String,
    val indexTitle: String,
    val headerTitle: String,
    val options: List<RobotTimezoneOption>,
)
