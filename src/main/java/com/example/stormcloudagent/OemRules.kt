/*
 * Maps a Wi-Fi network name to a vehicle maker by trying an ordered list of case-insensitive text
 * checks, each returning a maker or null. The first non-null answer wins. Any name that no rule
 * matches, including a blank one, gives "unknown".
 */
package com.example.stormcloudagent

object OemRules {
    // Order matters: earlier rules win.
    private val rules: List<(String) -> String?> = listOf(
        // Ford
        { ssid: String -> if (Regex("^hotspot\\s*[0-9a-f]{4}$", RegexOption.IGNORE_CASE).containsMatchIn(ssid)) "Ford" else null },
        { ssid: String -> if (ssid.contains("sync", true)) "Ford" else null },
        // GM
        { ssid: String -> if (ssid.contains("onstar", true)) "GM" else null },
        { ssid: String -> if (ssid.contains("chevy mylink", true) || ssid.contains("mylink", true)) "Chevrolet" else null },
        // Stellantis
        { ssid: String -> if (ssid.contains("uconnect", true)) "Chrysler/Dodge/Jeep/Ram" else null },
        // Luxury/others
        { ssid: String -> if (ssid.contains("audi wifi", true)) "Audi" else null },
        { ssid: String -> if (ssid.contains("mbux", true) || ssid.contains("mercedes", true)) "Mercedes-Benz" else null },
        { ssid: String -> if (ssid.contains("bmw wifi", true) || ssid.startsWith("bmw", true)) "BMW" else null },
        { ssid: String -> if (ssid.contains("porsche", true)) "Porsche" else null },
        { ssid: String -> if (ssid.contains("vw", true) || ssid.contains("volkswagen", true)) "Volkswagen" else null },
        // Tesla / Nissan / Toyota / Hyundai / Kia / Volvo
        { ssid: String -> if (ssid.contains("tesla", true)) "Tesla" else null },
        { ssid: String -> if (ssid.contains("nissanconnect", true)) "Nissan" else null },
        { ssid: String -> if (ssid.contains("toyota", true) || ssid.contains("entune", true)) "Toyota" else null },
        { ssid: String -> if (ssid.contains("hyundai", true)) "Hyundai" else null },
        { ssid: String -> if (ssid.contains("kia", true)) "Kia" else null },
        { ssid: String -> if (ssid.contains("volvo", true)) "Volvo" else null },
    )

    fun inferFromSsid(ssid: String?): String {
        // Trimming before the checks lets " hotspot 1a2b " still satisfy the anchored Ford
        // pattern, and it turns null or all-whitespace input into "unknown".
        val s = ssid?.trim().orEmpty()
        if (s.isEmpty()) return "unknown"
        for (rule in rules) rule(s)?.let { return it }
        return "unknown"
    }
}
