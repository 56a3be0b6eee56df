/*
 * Each filter option carries a string resource id used as its label.
 */
package com.evnevik.blackpanther

/** 诊断记录筛选器的三种状态：全部 / 故障 / 状态。 */
internal enum class HistoryFilter(val labelRes: Int) {
    All(R.string.diagnostics_filter_all),
    Fault(R.string.diagnostics_filter_fault),
    Status(R.string.diagnostics_filter_status)
}
