/*
 * Supplies the time zone choices for a robot picker: a fixed, hand-sorted list of zones with
 * Chinese city and region labels and romanised search keywords, plus lookups over it. The list
 * feeds both the lazily built indexed sections (a popular group followed by one group per index
 * letter) and free-text search, which adds matching system zone ids after the curated hits.
 * Display helpers first pass raw ids through canonicalId so that alias ids resolve to curated
 * entries. A per-robot serial keys a stored flag, which defaults to true.
 */
package com.evnevik.blackpanther

import android.content.Context
import java.util.Locale
import java.util.TimeZone

object RobotTimezoneCatalog {
    /**
     * Index letters are written by hand, not derived, and sections and search both keep this
     * list's order, so a new entry should go beside others with the same letter. Search keywords
     * are already lowercase because the query is matched against them without lowercasing them.
     */
    private val curated: List<RobotTimezoneOption> = listOf(
        RobotTimezoneOption("Asia/Macau", "澳门", "中国澳门", "A", "MO", "aomen macau macao mo"),
        RobotTimezoneOption("Europe/Amsterdam", "阿姆斯特丹", "荷兰", "A", "NL", "amusitedan amsterdam netherlands nl"),
        RobotTimezoneOption("America/Anchorage", "安克雷奇", "美国阿拉斯加", "A", "US", "ankeleiqi anchorage alaska us"),
        RobotTimezoneOption("Pacific/Auckland", "奥克兰", "新西兰", "A", "NZ", "aokelan auckland new zealand nz"),
        RobotTimezoneOption("Asia/Shanghai", "北京 / 上海", "中国", "B", "CN", "beijing shanghai china zhongguo bj sh cst"),
        RobotTimezoneOption("Europe/Paris", "巴黎", "法国", "B", "FR", "bali paris france fr cet"),
        RobotTimezoneOption("Europe/Berlin", "柏林", "德国", "B", "DE", "bolin berlin germany de cet"),
        RobotTimezoneOption("Australia/Brisbane", "布里斯班", "澳大利亚", "B", "AU", "bulisiban brisbane australia au"),
        RobotTimezoneOption("America/Argentina/Buenos_Aires", "布宜诺斯艾利斯", "阿根廷", "B", "AR", "buyinuosiailisi buenos aires argentina ar"),
        RobotTimezoneOption("Asia/Tokyo", "东京", "日本", "D", "JP", "dongjing tokyo japan riben jst jp"),
        RobotTimezoneOption("Asia/Dubai", "迪拜", "阿联酋", "D", "AE", "dibai dubai uae ae"),
        RobotTimezoneOption("America/Toronto", "多伦多", "加拿大", "D", "CA", "duolunduo toronto canada ca"),
        RobotTimezoneOption("America/Denver", "丹佛", "美国山地", "D", "US", "danfo denver us usa mst mdt"),
        RobotTimezoneOption("Asia/Ho_Chi_Minh", "胡志明市 / 河内", "越南", "H", "VN", "huzhiming henei ho chi minh hanoi vietnam vn"),
        RobotTimezoneOption("Europe/Warsaw", "华沙", "波兰", "H", "PL", "huasha warsaw poland pl"),
        RobotTimezoneOption("Asia/Kuala_Lumpur", "吉隆坡", "马来西亚", "J", "MY", "jilongpo kuala lumpur malaysia my"),
        RobotTimezoneOption("Africa/Cairo", "开罗", "埃及", "K", "EG", "kailuo cairo egypt eg"),
        RobotTimezoneOption("Europe/London", "伦敦", "英国", "L", "GB", "lundun london uk england britain gmt bst gb"),
        RobotTimezoneOption("America/Los_Angeles", "洛杉矶 / 旧金山", "美国西部", "L", "US", "luoshanji jiujinshan los angeles san francisco la sf us usa pst pdt"),
        RobotTimezoneOption("Europe/Rome", "罗马", "意大利", "L", "IT", "luoma rome italy it"),
        RobotTimezoneOption("Asia/Riyadh", "利雅得", "沙特阿拉伯", "L", "SA", "liyade riyadh saudi arabia sa"),
        RobotTimezoneOption("Africa/Lagos", "拉各斯", "尼日利亚", "L", "NG", "lagesi lagos nigeria ng"),
        RobotTimezoneOption("Asia/Bangkok", "曼谷", "泰国", "M", "TH", "mangu bangkok thailand th"),
        RobotTimezoneOption("Asia/Manila", "马尼拉", "菲律宾", "M", "PH", "manila philippines ph"),
        RobotTimezoneOption("Europe/Madrid", "马德里", "西班牙", "M", "ES", "madeli madrid spain es"),
        RobotTimezoneOption("Europe/Moscow", "莫斯科", "俄罗斯", "M", "RU", "mosike moscow russia ru msk"),
        RobotTimezoneOption("Australia/Melbourne", "墨尔本", "澳大利亚", "M", "AU", "moerben melbourne australia au"),
        RobotTimezoneOption("America/Mexico_City", "墨西哥城", "墨西哥", "M", "MX", "moxigecheng mexico city mx"),
        RobotTimezoneOption("America/New_York", "纽约", "美国东部", "N", "US", "niuyue new york nyc us usa est edt"),
        RobotTimezoneOption("Australia/Perth", "珀斯", "澳大利亚", "P", "AU", "posi perth australia au"),
        RobotTimezoneOption("Asia/Seoul", "首尔", "韩国", "S", "KR", "shouer seoul korea hanguo kst kr"),
        RobotTimezoneOption("Europe/Zurich", "苏黎世", "瑞士", "S", "CH", "sulishi zurich switzerland ch"),
        RobotTimezoneOption("Europe/Stockholm", "斯德哥尔摩", "瑞典", "S", "SE", "sidegeermo stockholm sweden se"),
        RobotTimezoneOption("America/Sao_Paulo", "圣保罗", "巴西", "S", "BR", "shengbaoluo sao paulo brazil br"),
        RobotTimezoneOption("Asia/Taipei", "台北", "中国台湾", "T", "TW", "taibei taipei taiwan tw"),
        RobotTimezoneOption("Pacific/Honolulu", "檀香山", "美国夏威夷", "T", "US", "tanxiangshan honolulu hawaii us hst"),
        RobotTimezoneOption("UTC", "协调世界时（UTC）", "国际标准时间", "U", null, "utc gmt zero greenwich 0 xietiao"),
        RobotTimezoneOption("Asia/Urumqi", "乌鲁木齐", "中国新疆", "W", "CN", "wulumuqi urumqi xinjiang china"),
        RobotTimezoneOption("America/Vancouver", "温哥华", "加拿大", "W", "CA", "wengehua vancouver canada ca"),
        RobotTimezoneOption("Asia/Hong_Kong", "香港", "中国香港", "X", "HK", "xianggang hong kong hongkong hk"),
        RobotTimezoneOption("Asia/Singapore", "新加坡", "新加坡", "X", "SG", "xinjiapo singapore sg sgt"),
        RobotTimezoneOption("Australia/Sydney", "悉尼", "澳大利亚", "X", "AU", "xini sydney australia au aest"),
        RobotTimezoneOption("Asia/Kolkata", "新德里 / 孟买", "印度", "X", "IN", "xindeli mengmai kolkata delhi mumbai india ist"),
        RobotTimezoneOption("Asia/Jakarta", "雅加达", "印度尼西亚", "Y", "ID", "yajiada jakarta indonesia id"),
        RobotTimezoneOption("Europe/Athens", "雅典", "希腊", "Y", "GR", "yadian athens greece gr"),
        RobotTimezoneOption("Europe/Istanbul", "伊斯坦布尔", "土耳其", "Y", "TR", "yisitanbuer istanbul turkey tr"),
        RobotTimezoneOption("Asia/Jerusalem", "耶路撒冷", "以色列", "Y", "IL", "yelusaleng jerusalem israel il"),
        RobotTimezoneOption("Africa/Johannesburg", "约翰内斯堡", "南非", "Y", "ZA", "yuehanneisibao johannesburg south africa za"),
        RobotTimezoneOption("America/Chicago", "芝加哥", "美国中部", "Z", "US", "zhijiage chicago us usa cst cdt"),
    )

    /**
     * Ids missing from curated are dropped silently when the popular section is built, and the
     * listed order is the order shown.
     */
    private val popularIds =
        listOf(
            "Asia/Shanghai",
            "Asia/Hong_Kong",
            "Asia/Taipei",
            "Asia/Tokyo",
            "Asia/Seoul",
            "Asia/Singapore",
            "Europe/London",
            "Europe/Paris",
            "Europe/Berlin",
            "America/New_York",
            "America/Los_Angeles",
            "Australia/Sydney",
        )

    /**
     * Used both for label lookups and to keep system zones that duplicate a curated entry out of
     * search results.
     */
    private val curatedById: Map<String, RobotTimezoneOption> = curated.associateBy { it.id }

    /**
     * Built on first access and then kept. For example, the popular section gets id
     * "section_popular" and header "★", and the "A" group gets id "section_A".
     */
    val indexedSections: List<RobotTimezoneSection> by lazy {
        buildList {
            // If none of the popular ids resolve, the popular section is left out entirely.
            val popular = popularIds.mapNotNull { curatedById[it] }
            if (popular.isNotEmpty()) {
                add(RobotTimezoneSection("section_popular", "★", "常用", popular))
            }
            // toSortedMap orders the groups by letter. Within a letter, entries keep curated
            // order, so Amsterdam appears after Macau.
            curated.groupBy { it.indexLetter }
                .toSortedMap()
                .forEach { (letter, items) ->
                    if (items.isNotEmpty()) {
                        add(RobotTimezoneSection("section_$letter", letter, letter, items))
                    }
                }
        }
    }

    // Maps legacy and alias zone ids onto the ids used by the catalog.
    fun canonicalId(raw: String?): String? {
        // Null, empty or whitespace-only input all become empty here and yield null. Other ids are
        // only trimmed, so " PRC " maps to "Asia/Shanghai".
        val id = raw?.trim().orEmpty()
        if (id.isEmpty()) return null
        return when (id) {
            "Asia/Chongqing", "Asia/Beijing", "Asia/Harbin", "PRC" -> "Asia/Shanghai"
            "GMT", "Etc/GMT", "Etc/UTC" -> "UTC"
            else -> id
        }
    }

    /**
     * Prefers the curated Chinese city name, so "PRC" gives "北京 / 上海". Otherwise it uses the last
     * path segment, so "America/Argentina/Cordoba" gives "Cordoba". An uncurated id with no slash
     * is returned whole.
     */
    fun shortDisplayName(rawId: String?): String? {
        val id = canonicalId(rawId) ?: return null
        curatedById[id]?.let { return it.cityName }
        return id.substringAfterLast('/').replace('_', ' ')
    }

    fun gmtOffsetString(id: String): String {
        // An unknown id makes TimeZone fall back to GMT, so it is labelled "UTC" below.
        val tz = TimeZone.getTimeZone(id)
        // The offset is taken for the current moment, so daylight saving shifts the label, for
        // example New York reads GMT-4 in summer and GMT-5 in winter.
        val offsetMs = tz.getOffset(System.currentTimeMillis())
        if (offsetMs == 0) return "UTC"
        val sign = if (offsetMs >= 0) "+" else "-"
        // Worked example: Asia/Kolkata gives 19,800,000 ms, which is 330 minutes, or 5 h 30 min,
        // so the label is "GMT+5:30". Asia/Tokyo gives 540 minutes, so the label is "GMT+9".
        val absMin = kotlin.math.abs(offsetMs) / 60_000
        val hours = absMin / 60
        val minutes = absMin % 60
        return if (minutes == 0) "GMT$sign$hours" else String.format(Locale.US, "GMT%s%d:%02d", sign, hours, minutes)
    }

    /**
     * Curated matches always come first, in list order, followed by at most 35 system zones.
     */
    fun searchOptions(query: String): List<RobotTimezoneOption> {
        val q = query.trim().lowercase(Locale.ROOT)
        // A blank query returns the whole curated list and no system zones.
        if (q.isEmpty()) return curated
        val curatedHits =
            curated.filter { option ->
                option.cityName.lowercase(Locale.ROOT).contains(q) ||
                    option.regionLabel.lowercase(Locale.ROOT).contains(q) ||
                    option.id.lowercase(Locale.ROOT).contains(q) ||
                    option.searchTerms.contains(q) ||
                    option.offsetLabel.lowercase(Locale.ROOT).contains(q)
            }
        val seen = curatedHits.map { it.id }.toHashSet()
        // Only region-style ids containing '/' are considered, which skips bare aliases such as
        // "EST".
        val extra = TimeZone.getAvailableIDs()
            .asSequence()
            .filter { it.contains('/') && it !in seen && it !in curatedById }
            .mapNotNull { id ->
                val city = id.substringAfterLast('/').replace('_', ' ')
                // The offset is computed for every candidate, but because the sequence is lazy,
                // work stops once 35 matches have been collected.
                val offset = gmtOffsetString(id)
                val match =
                    id.lowercase(Locale.ROOT).contains(q) ||
                        city.lowercase(Locale.ROOT).contains(q) ||
                        offset.lowercase(Locale.ROOT).contains(q)
                if (!match) return@mapNotNull null
                // An empty last segment gives the index letter "#".
                val letter = city.firstOrNull()?.uppercaseChar()?.toString() ?: "#"
                // The region label is the text before the first slash, so
                // "America/Argentina/Cordoba" gets the region "America". Search keywords stay
                // empty, so these entries match later searches only by id, city or offset label.
                RobotTimezoneOption(id, city, id.substringBefore('/'), letter, null, "")
            }
            .take(35)
            .toList()
        return curatedHits + extra
    }

    private const val PREFS_NAME = "robot_timezone_prefs"

    /**
     * When nothing has been stored for a serial, automatic time zone counts as enabled.
     */
    fun isAutoEnabled(context: Context, serial: String): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(prefKey(serial), true)
    }

    /**
     * apply() commits the change in memory at once and writes it to disk in the background.
     */
    fun setAutoEnabled(context: Context, serial: String, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(prefKey(serial), enabled)
            .apply()
    }

    /**
     * Each robot serial gets its own key, for example "auto_tz_ABC".
     */
    private fun prefKey(serial: String): String = "auto_tz_$serial"
}
