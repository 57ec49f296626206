/*
 * Defines the fixed catalogs that the card UI chooses from: card styles, entry animations and
 * preset theme colors. Stored ids resolve to a CardStyle through cardStyleById, which does a
 * linear search of ALL_CARD_STYLES, so list order decides the fallback.
 */
package com.brivono.app.data.model

/**
 * Aurora comes first, so any unknown id resolves to it: cardStyleById("missing") returns Aurora
 * Wave. Ids must stay unique, because firstOrNull returns only the first match. The last five
 * entries pass an extra trailing true that the first five omit.
 */
val ALL_CARD_STYLES = listOf(
    CardStyle("aurora", "Aurora Wave", "Flowing northern lights", "\uD83C\uDF0C", "#00FF87", "#60EFFF", "#7B2FBE"),
    CardStyle("neon", "Neon Pulse", "Cyberpunk neon glow", "\u26A1", "#FF0080", "#00FFFF", "#6C63FF"),
    CardStyle("classic", "Classic", "Clean solid theme color", "\uD83D\uDCB3", "#6C63FF", "#4A3FFF", "#00D4FF"),
    CardStyle("aqua", "Aqua Glass", "Frosted glass ripples", "\uD83D\uDCA7", "#2193b0", "#6dd5ed", "#00FFFF"),
    CardStyle("cyber", "Cyber Grid", "Neon wireframe grid", "\uD83C\uDF10", "#00FFA3", "#00C2FF", "#7A00FF"),
    CardStyle("anime", "Anime Hero", "Bold sunset energy", "\uD83C\uDFB4", "#FF3CAC", "#784BA0", "#2B86C5", true),
    CardStyle("fire", "Lava Flow", "Molten fire sweep", "\uD83D\uDD25", "#FF512F", "#F09819", "#DD2476", true),
    CardStyle("galaxy", "Galaxy", "Deep-space starfield", "\uD83E\uDE90", "#7028E4", "#E5B2CA", "#1B1B3A", true),
    CardStyle("holographic", "Holographic", "Rainbow shimmer", "\uD83D\uDCBF", "#8338EC", "#3A86FF", "#06D6A0", true),
    CardStyle("gold", "Royal Gold", "Luxe gold shimmer", "\uD83D\uDC51", "#FFD700", "#FFA500", "#B8860B", true)
)

// Falls back to the first style when the id is unknown
fun cardStyleById(id: String): CardStyle = ALL_CARD_STYLES.firstOrNull { it.id == id } ?: ALL_CARD_STYLES.first()

/**
 * Each pair holds a key and a display label. ReceivedCard.entryStyle defaults to "slide", which is
 * the first key.
 */
val ENTRY_STYLES = listOf(
    "slide" to "Slide Up",
    "drop" to "Drop Down",
    "bounce" to "Bounce In",
    "zoom" to "Zoom In",
    "fade" to "Fade In",
    "flip" to "Flip In",
    "rotate" to "Rotate In",
    "left" to "From Left",
    "right" to "From Right",
    "expand" to "Unfold"
)

/**
 * The colors are #RRGGBB hex strings. The first one, "#6C63FF", equals the default
 * ReceivedCard.themeColorHex.
 */
val PRESET_COLORS = listOf(
    "#6C63FF", "#00D4FF", "#FF6584", "#00E676", "#FFD700", "#FF512F",
    "#E1306C", "#2CA5E0", "#8338EC", "#06D6A0", "#FF0080", "#F09819"
)
