/*
 * Holds one device stored at a stock location, linked to it by stockLocationId. Only id, deviceNo,
 * deviceType and stockLocationId are non-null, so every other field may be absent.
 */
package de.norlerex.dev.wfc.model.responses

/**
 * As a data class, its equals, hashCode, copy and toString are built from all twenty-one
 * constructor properties.
 */
data class StockLocationDevice(
    val id: Long,
    val deviceNo: String,
    val deviceType: String,
    val deviceModel: String?,
    val stockLocationId: Int,
    val serverId: String?,
    val branch: Int?,
    val pwd: String?,
    val pin: String?,
    val firstConfigPin: String?,
    val transformerRatioVoltage: Double?,
    val transformerRatioCurrent: Double?,
    val manufacturer: String?,
    val constructionType: String?,
    val constructionClass: String?,
    val functionClass: String?,
    val nominalSize: String?,
    val energyDirection: String?,
    val tariffNumber: String?,
    val mountingType: String?,
    val obisCodes: List<ObisCode>?
)
