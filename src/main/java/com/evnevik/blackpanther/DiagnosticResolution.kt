/*
 * Resolution states of an event, each carrying a Chinese display label.
 */
package com.evnevik.blackpanther

enum class DiagnosticResolution(val label: String) {
    Active("进行中"),
    Cleared("已解除"),
    Recovered("已恢复"),
}
