/*
 * Pulls a device serial out of scanned barcode payloads or recognized text lines. It is a
 * stateless object built around fixed regexes. barcode decodes one payload as JSON, a URI or plain
 * text, and fromBarcodes keeps those that are not component codes. fromText sorts candidates into
 * tiers: Wi-Fi-paired, labeled, isolated words and component codes. Only the highest non-empty
 * tier is kept. resolve then dedupes it into Missing, Single or Multiple.
 */
package com.evnevik.blackpanther

import android.net.Uri
import org.json.JSONObject

object DeviceSerial {
    /**
     * One word that starts alphanumeric and then allows only letters, digits, dot, underscore and
     * hyphen, so any value containing a space is rejected.
     */
    private val token = Regex("""^[A-Za-z0-9][A-Za-z0-9._-]*$""")
    private val ipv4 = Regex("""^(?:\d{1,3}\.){3}\d{1,3}$""")
    /**
     * Numeric readings with a unit, such as 12V, 5000mAh or 2.4GHz, which contain both letters and
     * digits but are not serials.
     */
    private val unit = Regex(
        """^\d+(?:\.\d+)?(?:V|A|W|MA|MAH|HZ|KHZ|MHZ|GHZ|MM|CM|KG|G)$""",
        RegexOption.IGNORE_CASE
    )
    /**
     * A bare label such as SN or SERIAL, which token would otherwise accept as a value.
     */
    private val labelOnly = Regex(
        """^(?:S\s*/?\s*N|SERIAL(?:\s*(?:NUMBER|NO\.?))?|序列[号號])[:：#=]?$""",
        RegexOption.IGNORE_CASE
    )
    /**
     * A label at the start or after whitespace, then a separator, whitespace or end of text; the
     * match end marks where the value begins.
     */
    private val labelPrefix = Regex(
        """(?:^|\s)(?:S\s*/?\s*N|SERIAL(?:\s*(?:NUMBER|NO\.?))?|序列[号號])(?:\s*[:：#=]\s*|\s+|$)""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Letter, one to seven alphanumerics, underscore, four to eight hex digits, e.g. Robot_A1B2.
     */
    private val wifiToken = Regex("""^[A-Za-z][A-Za-z0-9]{1,7}_[A-Fa-f0-9]{4,8}$""")
    /**
     * Both alternatives are anchored with ^, so containsMatchIn only tests the start of the value.
     */
    private val componentCode = Regex(
        """(?:^[A-Za-z]\d(?:HIP|KNEE|ANKLE|MOTOR|JOINT|ACTUATOR|DRIVER)|^(?:MAC|FCC|MODEL|VER|REV|PCB|BMS)[_-]?)""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Whole-name, case-insensitive match for JSON keys and URI query parameter names.
     */
    private val serialKey = Regex(
        """^(?:s/?n|serial[_-]?number|serial|device[_-]?id|remote[_-]?id)$""",
        RegexOption.IGNORE_CASE
    )
    private val whitespace = Regex("""\s+""")

    fun input(value: String): String? =
        value.trim().takeIf { it.isNotEmpty() && token.matches(it) && !ipv4.matches(it) && !labelOnly.matches(it) }

    fun isWifiToken(value: String): Boolean = wifiToken.matches(value)

    fun isComponentCode(value: String): Boolean = componentCode.containsMatchIn(value)

    /**
     * Tries the formats in order: JSON object, URI, Wi-Fi-paired line, plain token, leading label.
     * A JSON or URI payload that yields nothing returns null and never falls through to plain
     * parsing.
     */
    fun barcode(raw: String): RecognizedSerial? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        if (value.startsWith("{")) {
            val object_ = runCatching { JSONObject(value) }.getOrNull() ?: return null
            object_.keys().forEach { key ->
                if (serialKey.matches(key)) {
                    input(object_.optString(key))?.let {
                        return RecognizedSerial(it, RecognizedSerial.Source.Barcode)
                    }
                }
            }
            return null
        }
        if ("://" in value) {
            val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
            uri.queryParameterNames.forEach { key ->
                if (serialKey.matches(key)) {
                    input(uri.getQueryParameter(key).orEmpty())?.let {
                        return RecognizedSerial(it, RecognizedSerial.Source.Barcode)
                    }
                }
            }
            return null
        }
        pairedChassisLine(value, RecognizedSerial.Source.Barcode)?.let { return it }
        input(value)?.let {
            return RecognizedSerial(it, RecognizedSerial.Source.Barcode)
        }
        // The label must begin at index 0: "S/N: AB12" matches through the space at index 4, so
        // substring(5) gives AB12.
        val prefix = labelPrefix.find(value)?.takeIf { it.range.first == 0 } ?: return null
        return input(value.substring(prefix.range.last + 1).trim())?.let {
            RecognizedSerial(it, RecognizedSerial.Source.Barcode)
        }
    }

    fun fromBarcodes(rawValues: List<String>): RecognitionResult {
        val decoded = rawValues.mapNotNull(::barcode)
        if (decoded.isEmpty()) return RecognitionResult.Missing
        // If every decoded value is a component code, those are kept instead of reporting Missing.
        val chassis = decoded.filterNot { isComponentCode(it.value) }
        return resolve(chassis.ifEmpty { decoded })
    }

    fun fromText(rawLines: List<String>): RecognitionResult {
        val lines = rawLines.map { it.trim() }.filter { it.isNotEmpty() }
        val primary = mutableListOf<RecognizedSerial>()
        val labeled = mutableListOf<RecognizedSerial>()
        val isolated = mutableListOf<RecognizedSerial>()
        val components = mutableListOf<RecognizedSerial>()
        // Each line feeds at most one tier through the early returns, except the word scan, which
        // can add several values.
        lines.forEachIndexed { index, line ->
            pairedChassisLine(line, RecognizedSerial.Source.Text)?.let {
                primary += it
                return@forEachIndexed
            }
            // A Wi-Fi name alone on a line followed by a serial line, e.g. "Robot_A1B2" then
            // "XK2049", is paired. The next line is still scanned on its own later.
            if (isWifiToken(line) && index + 1 < lines.size) {
                isolatedToken(lines[index + 1])?.takeIf {
                    !isWifiToken(it) && !isComponentCode(it)
                }?.let {
                    primary += RecognizedSerial(it, RecognizedSerial.Source.Text, wifiName = line)
                    return@forEachIndexed
                }
            }
            // Unlike barcode, the label may appear anywhere. "Serial Number: XK2049 rev" yields
            // XK2049, and a label ending the line takes the whole next line. The line is skipped
            // even if the candidate fails.
            labelPrefix.find(line)?.let { match ->
                val suffix = line.substring(match.range.last + 1).trim()
                val candidate = when {
                    suffix.isNotEmpty() -> suffix.split(whitespace).firstOrNull().orEmpty()
                    else -> lines.getOrNull(index + 1).orEmpty()
                }
                input(candidate)?.let {
                    labeled += RecognizedSerial(it, RecognizedSerial.Source.Text)
                }
                return@forEachIndexed
            }
            line.split(whitespace).forEach { token ->
                val value = isolatedToken(token) ?: return@forEach
                when {
                    isComponentCode(value) ->
                        components += RecognizedSerial(value, RecognizedSerial.Source.Text)
                    !isWifiToken(value) -> isolated += RecognizedSerial(value, RecognizedSerial.Source.Text)
                }
            }
        }
        // Lower tiers are ignored whenever a higher tier has any candidate.
        return when {
            primary.isNotEmpty() -> resolve(primary)
            labeled.isNotEmpty() -> resolve(labeled)
            isolated.isNotEmpty() -> resolve(isolated)
            components.isNotEmpty() -> resolve(components)
            else -> RecognitionResult.Missing
        }
    }

    /**
     * Scans adjacent field pairs and keeps going past failed pairs. The first Wi-Fi field followed
     * by a usable non-Wi-Fi, non-component token wins.
     */
    private fun pairedChassisLine(
        line: String,
        source: RecognizedSerial.Source
    ): RecognizedSerial? {
        // Pairs a Wi-Fi name with the serial that directly follows it on the same line.
        val fields = line.split(whitespace)
        if (fields.size < 2) return null
        for (index in 0 until fields.lastIndex) {
            val wifi = fields[index]
            val serial = fields[index + 1]
            if (!isWifiToken(wifi)) continue
            isolatedToken(serial)
                ?.takeIf { !isWifiToken(it) && !isComponentCode(it) }
                ?.let { return RecognizedSerial(it, source, wifi) }
        }
        return null
    }

    /**
     * Needs at least four characters with a letter and a digit: ABCD and 1234 fail, and 5000mAh
     * passes these but fails the unit check.
     */
    private fun isolatedToken(raw: String): String? {
        val value = input(raw) ?: return null
        return value.takeIf {
            it.length >= 4 &&
                it.any(Char::isLetter) &&
                it.any(Char::isDigit) &&
                !unit.matches(it)
        }
    }

    /**
     * Dedupes by exact, case-sensitive value in first-seen order. A later duplicate replaces the
     * kept one only when it adds a wifiName.
     */
    private fun resolve(candidates: List<RecognizedSerial>): RecognitionResult {
        val deduped = candidates
            .fold(linkedMapOf<String, RecognizedSerial>()) { map, candidate ->
                val existing = map[candidate.value]
                if (existing == null || (existing.wifiName == null && candidate.wifiName != null)) {
                    map[candidate.value] = candidate
                }
                map
            }
            .values
            .toList()
        return when (deduped.size) {
            0 -> RecognitionResult.Missing
            1 -> RecognitionResult.Single(deduped.first())
            else -> RecognitionResult.Multiple(deduped)
        }
    }

}
