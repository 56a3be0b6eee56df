/*
 * A serial value read from a barcode or from text, optionally paired with a Wi-Fi name.
 */
package com.evnevik.blackpanther

data class RecognizedSerial(
    val value: String,
    val source: Source,
    val wifiName: String? = null
) {
    enum class Source {
        Barcode,
        Text
    }
}
