package com.melrazo.app.calls

/**
 * Derives a region label for the LiveKit SFU, parsed from the SFU host
 * (e.g. "https://livekit-de.sfu.example" → "de"), by matching the
 * `livekit-<region>.` subdomain pattern. Returns null if the host doesn't match.
 */
object SfuLabel {
    private val hostRegex = Regex("""livekit-([a-z]{2,4})\.""", RegexOption.IGNORE_CASE)

    /** Region-only parse (e.g. "de"). */
    fun regionFromUrl(url: String?): String? {
        if (url.isNullOrEmpty()) return null
        hostRegex.find(url)?.let { return it.groupValues[1].lowercase() }
        // A bare `//livekit.` host (no regional subdomain) is treated as "ash".
        if (url.contains("//livekit.")) return "ash"
        return null
    }

    /**
     * The display string for the active SFU: the matched edge's non-empty
     * label when the edge list covers that region, else null.
     */
    fun label(regionOrUrl: String?): String? {
        if (regionOrUrl.isNullOrEmpty()) return null
        // A bare region such as "de" matches no URL pattern, so it is used as-is for the edge
        // lookup.
        val region = regionFromUrl(regionOrUrl) ?: regionOrUrl
        return CallConfig.edges.firstOrNull { it.region == region }?.label
            ?.takeIf { it.isNotEmpty() }
    }
}
