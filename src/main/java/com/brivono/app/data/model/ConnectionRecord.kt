/*
 * Records one connection to a device; timestamp defaults to creation time and method to "QR".
 */
package com.brivono.app.data.model

data class ConnectionRecord(
    val deviceId  : String = "",
    val name      : String = "",
    val timestamp : Long   = System.currentTimeMillis(),
    val method    : String = "QR"
)
