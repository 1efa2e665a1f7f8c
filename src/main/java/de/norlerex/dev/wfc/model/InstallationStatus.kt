package de.norlerex.dev.wfc.model

/**
 * Both flags below compare forecastBasis exactly and case-sensitively. A null basis makes both
 * false.
 */
class InstallationStatus {
    var id: Int = 0
    var meteringPoint: String? = null
    var meteringPointPosition: String? = null
    var meterReadingInfo: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var description: String? = null
    var forecastBasis: String? = null
    var loadProfile: String? = null
    var connectionPower: Double? = null
    var serviceSecurity: String? = null

    // Forecast basis code ZC0 marks an RLM installation
    val isRLM: Boolean
        get() = forecastBasis == "ZC0"

    // Forecast basis code ZA6 marks an SLP or TLP installation
    val isSLPOrTLP: Boolean
        get() = forecastBasis == "ZA6"
}
