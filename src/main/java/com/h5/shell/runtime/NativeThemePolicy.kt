/*
 * Turns an optional theme snapshot into a fully populated native theme. A snapshot that is
 * missing, has another schema version or has a negative revision yields the built-in dark palette.
 * Any single color that fails strict hex parsing falls back to that scheme's default. Every result
 * also gets a muted ink blended from ink and surface, and bar icon modes picked from luminance.
 * Passing the currently applied theme stops a lower revision from replacing it.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.NativeThemeSnapshot

object NativeThemePolicy {
    const val SUPPORTED_SCHEMA_VERSION = 1
    const val SAFE_DARK_STATUS_BAR_HEX = "#0B0B11"
    const val SAFE_DARK_NAVIGATION_BAR_HEX = "#0B0B11"
    const val SAFE_DARK_SURFACE_HEX = "#0B0B11"
    const val SAFE_DARK_INK_HEX = "#FFFFFF"
    const val SAFE_DARK_ACCENT_HEX = "#E93D82"

    private const val SAFE_LIGHT_STATUS_BAR_HEX = "#FFFFFF"
    private const val SAFE_LIGHT_NAVIGATION_BAR_HEX = "#FFFFFF"
    private const val SAFE_LIGHT_SURFACE_HEX = "#FFFFFF"
    private const val SAFE_LIGHT_INK_HEX = "#0B0B11"
    private const val SAFE_LIGHT_ACCENT_HEX = "#E93D82"

    private const val MUTED_INK_PERCENT = 68
    private const val ICON_CONTRAST_SWITCH_LUMINANCE = 0.179
    /**
     * This is a Long because 0xFF000000 does not fit an Int literal in Kotlin; ORing it in and
     * converting back gives an opaque ARGB Int with the sign bit set.
     */
    private const val OPAQUE_ALPHA = 0xFF000000L

    private data class PaletteDefaults(
        val statusBarColor: Int,
        val navigationBarColor: Int,
        val surfaceColor: Int,
        val inkColor: Int,
        val accentColor: Int,
    )

    /**
     * Object properties initialize in order, so both palettes must stay above SAFE_DARK, which
     * reads darkDefaults; a malformed built-in hex throws during object initialization.
     */
    private val darkDefaults = PaletteDefaults(
        statusBarColor = requiredColor(SAFE_DARK_STATUS_BAR_HEX),
        navigationBarColor = requiredColor(SAFE_DARK_NAVIGATION_BAR_HEX),
        surfaceColor = requiredColor(SAFE_DARK_SURFACE_HEX),
        inkColor = requiredColor(SAFE_DARK_INK_HEX),
        accentColor = requiredColor(SAFE_DARK_ACCENT_HEX),
    )

    private val lightDefaults = PaletteDefaults(
        statusBarColor = requiredColor(SAFE_LIGHT_STATUS_BAR_HEX),
        navigationBarColor = requiredColor(SAFE_LIGHT_NAVIGATION_BAR_HEX),
        surfaceColor = requiredColor(SAFE_LIGHT_SURFACE_HEX),
        inkColor = requiredColor(SAFE_LIGHT_INK_HEX),
        accentColor = requiredColor(SAFE_LIGHT_ACCENT_HEX),
    )

    val SAFE_DARK: ResolvedNativeTheme = resolvedFrom(
        revision = 0,
        colorScheme = NativeColorScheme.DARK,
        colors = darkDefaults,
    )

    fun resolve(
        snapshot: NativeThemeSnapshot?,
        currentlyApplied: ResolvedNativeTheme? = null,
    ): ResolvedNativeTheme {
        val candidate = resolveCandidate(snapshot)
        /**
         * Equal revisions let the candidate win. A lower revision keeps the current theme,
         * including the revision 0 fallback made for a null snapshot while revision 3 is applied.
         */
        if (currentlyApplied == null || candidate.revision >= currentlyApplied.revision) {
            return candidate
        }
        return currentlyApplied
    }

    /**
     * Strict 7-character `#RRGGBB` parsing; anything else yields null.
     */
    fun parseRgbColor(value: String?): Int? {
        // This rejects short forms such as "#FFF" and anything carrying alpha, so exactly six
        // digits reach the loop.
        if (value == null || value.length != 7 || value[0] != '#') return null
        var color = 0
        for (index in 1 until value.length) {
            val digit = when (value[index]) {
                in '0'..'9' -> value[index].code - '0'.code
                in 'A'..'F' -> value[index].code - 'A'.code + 10
                in 'a'..'f' -> value[index].code - 'a'.code + 10
                else -> return null
            }
            // Each digit adds four bits, so six digits fill the low 24 bits: "#102030" becomes
            // 0x102030.
            color = color shl 4 or digit
        }
        return (OPAQUE_ALPHA or color.toLong()).toInt()
    }

    private fun resolveCandidate(snapshot: NativeThemeSnapshot?): ResolvedNativeTheme {
        if (snapshot == null ||
            snapshot.schemaVersion != SUPPORTED_SCHEMA_VERSION ||
            snapshot.revision < 0
        ) {
            return SAFE_DARK
        }

        // An unknown scheme name still takes the snapshot's revision, so it supersedes older
        // themes while showing the dark defaults.
        val colorScheme = when (snapshot.colorScheme) {
            "dark" -> NativeColorScheme.DARK
            "light" -> NativeColorScheme.LIGHT
            else -> return SAFE_DARK.copy(revision = snapshot.revision)
        }

        val defaults = if (colorScheme == NativeColorScheme.DARK) darkDefaults else lightDefaults
        // Colors fall back one at a time: an invalid status bar value in a light snapshot becomes
        // white while the other valid colors are kept.
        val colors = PaletteDefaults(
            statusBarColor = parseRgbColor(snapshot.statusBarColor) ?: defaults.statusBarColor,
            navigationBarColor = parseRgbColor(snapshot.navigationBarColor) ?: defaults.navigationBarColor,
            surfaceColor = parseRgbColor(snapshot.surfaceColor) ?: defaults.surfaceColor,
            inkColor = parseRgbColor(snapshot.inkColor) ?: defaults.inkColor,
            accentColor = parseRgbColor(snapshot.accentColor) ?: defaults.accentColor,
        )
        return resolvedFrom(snapshot.revision, colorScheme, colors)
    }

    /**
     * The derived fields are computed here, so SAFE_DARK and parsed themes alike get muted ink and
     * matching icon modes.
     */
    private fun resolvedFrom(
        revision: Int,
        colorScheme: NativeColorScheme,
        colors: PaletteDefaults,
    ): ResolvedNativeTheme = ResolvedNativeTheme(
        schemaVersion = SUPPORTED_SCHEMA_VERSION,
        revision = revision,
        colorScheme = colorScheme,
        statusBarColor = colors.statusBarColor,
        navigationBarColor = colors.navigationBarColor,
        surfaceColor = colors.surfaceColor,
        inkColor = colors.inkColor,
        inkMutedColor = blendOpaque(
            foreground = colors.inkColor,
            background = colors.surfaceColor,
            foregroundPercent = MUTED_INK_PERCENT,
        ),
        accentColor = colors.accentColor,
        statusBarIconMode = iconModeForBackground(colors.statusBarColor),
        navigationBarIconMode = iconModeForBackground(colors.navigationBarColor),
    )

    private fun iconModeForBackground(backgroundColor: Int): SystemBarIconMode {
        // White has luminance 1.0 and gets DARK icons; the dark default bar color falls well below
        // the threshold and gets LIGHT icons.
        return if (relativeLuminance(backgroundColor) > ICON_CONTRAST_SWITCH_LUMINANCE) {
            SystemBarIconMode.DARK
        } else {
            SystemBarIconMode.LIGHT
        }
    }

    private fun relativeLuminance(color: Int): Double {
        // This linearizes a gamma-encoded channel, with a straight segment for very dark values,
        // before the green-heavy weighting.
        fun linear(channel: Int): Double {
            val normalized = channel / 255.0
            return if (normalized <= 0.04045) {
                normalized / 12.92
            } else {
                Math.pow((normalized + 0.055) / 1.055, 2.4)
            }
        }

        val red = linear((color ushr 16) and 0xFF)
        val green = linear((color ushr 8) and 0xFF)
        val blue = linear(color and 0xFF)
        return 0.2126 * red + 0.7152 * green + 0.0722 * blue
    }

    private fun blendOpaque(
        foreground: Int,
        background: Int,
        foregroundPercent: Int,
    ): Int {
        fun channel(shift: Int): Int {
            val foregroundChannel = (foreground ushr shift) and 0xFF
            val backgroundChannel = (background ushr shift) and 0xFF
            // Adding 50 rounds to the nearest integer. White ink over the dark surface at 68
            // percent gives red (255*68 + 11*32 + 50) / 100 = 177.
            return (foregroundChannel * foregroundPercent + backgroundChannel * (100 - foregroundPercent) + 50) / 100
        }

        // The alpha of both inputs is ignored, and the result is always opaque.
        return (OPAQUE_ALPHA.toInt() or
            (channel(16) shl 16) or
            (channel(8) shl 8) or
            channel(0))
    }

    private fun requiredColor(value: String): Int =
        parseRgbColor(value) ?: error("Invalid built-in native theme color: $value")
}
