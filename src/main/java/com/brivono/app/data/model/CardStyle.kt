/*
 * Describes a card look with display text, an emoji, three hex colours and a premium flag that
 * defaults to false.
 */
package com.brivono.app.data.model

data class CardStyle(
    val id        : String,
    val name      : String,
    val description: String,
    val emoji     : String,
    val colorAHex : String,
    val colorBHex : String,
    val colorCHex : String,
    val premium   : Boolean = false
)
