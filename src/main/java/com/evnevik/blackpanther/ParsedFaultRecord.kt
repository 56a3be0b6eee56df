/*
 * Holds one decoded fault and derives two display strings from it. displayLabel picks a heading,
 * and formattedDetail joins optional custom text, a cleared or active status and a code part with
 * " · ". The companion formats the clear time: it shows only the time of day when the fault
 * cleared on the same calendar day it occurred, and month, day and time otherwise. Each thread
 * gets its own formatters.
 */
package com.evnevik.blackpanther

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 解析后的单条故障记录。
 */
data class ParsedFaultRecord(
    val key: String,                // 唯一标识
    val hasUniqueUuid: Boolean,
    val code: String?,              // 故障码
    val rawHex: String?,            // 原始 hex
    val title: String,
    val moduleTag: String,
    val severity: Int?,             // 1 = WARNING，2 = ERROR，3 = CRITICAL
    /** 自定义字段拼成的单行可读文本；没有时为 null。 */
    val customFieldsText: String?,
    /** true 时 displayLabel 直接使用 title；false 时回落 `rawHex`/`code`/空 String。 */
    val hasLocalizedDetails: Boolean,
    val isCleared: Boolean,         // 已清除标志
    val occurredAtMs: Long?,        // 出现时间
    val clearedAtMs: Long?          // 清除时间
) {
    /** 列表首行：有本地化详情时取 title，否则取 rawHex，再否则取 code（均无时为空串）。 */
    val displayLabel: String
        get() = when {
            hasLocalizedDetails -> title
            // isNullOrEmpty smart-casts rawHex, so this branch returns a non-null String.
            !rawHex.isNullOrEmpty() -> rawHex
            else -> code ?: ""
        }

    /** 副行，各部分以「 · 」连接：
     *   - customFieldsText（非空时）
     *   - 已清除：「解除于 <时间>」，无清除时间时为「当前已恢复」
     *   - 未清除：按 severity 显示「当前活跃（…）」
     *   - rawHex（非空时），否则在无本地化详情时显示「故障码 <code>」 */
    val formattedDetail: String
        get() {
            val parts = mutableListOf<String>()
            if (!customFieldsText.isNullOrEmpty()) parts.add(customFieldsText)
            when {
                // A cleared record without a clear time falls through to the next branch instead
                // of formatting a time.
                isCleared && clearedAtMs != null ->
                    parts.add("解除于 ${formatClearTime(clearedAtMs, occurredAtMs)}")
                isCleared -> parts.add("当前已恢复")
                // A null severity or one outside 1..3 falls to the generic active message.
                severity == 3 -> parts.add("当前活跃（CRITICAL）")
                severity == 2 -> parts.add("当前活跃（ERROR）")
                severity == 1 -> parts.add("当前活跃（WARNING）")
                else          -> parts.add("当前活跃，请及时检查")
            }
            // If rawHex is null, code is "E12", nothing is localized, there is no custom text, the
            // fault is active and severity is 2, the result is "当前活跃（ERROR） · 故障码 E12".
            if (!rawHex.isNullOrEmpty()) {
                parts.add(rawHex)
            } else if (!code.isNullOrEmpty() && !hasLocalizedDetails) {
                parts.add("故障码 ${code}")
            }
            // Exactly one status part is always added, so the result is never empty.
            return parts.joinToString(" · ")
        }

    private companion object {
        // SimpleDateFormat 非线程安全，每个线程各用一份。
        val clearSameDayFormat = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
        }
        // 清除时间与出现时间不在同一天时，显示「MM-dd HH:mm」。
        val clearOtherDayFormat = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        }

        fun formatClearTime(clearedMs: Long, occurredMs: Long?): String {
            val clearDate = Date(clearedMs)
            // A missing occurrence time makes sameDay false, so the month-day format is used.
            val sameDay = occurredMs != null && run {
                val a = java.util.Calendar.getInstance().apply { time = clearDate }
                val b = java.util.Calendar.getInstance().apply { time = Date(occurredMs) }
                // Both Calendars use the default time zone, so the result depends on the device
                // zone.
                a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR) &&
                a.get(java.util.Calendar.DAY_OF_YEAR) == b.get(java.util.Calendar.DAY_OF_YEAR)
            }
            // get() cannot return null here because each ThreadLocal overrides initialValue.
            return (if (sameDay) clearSameDayFormat else clearOtherDayFormat).get()!!.format(clearDate)
        }
    }
}
