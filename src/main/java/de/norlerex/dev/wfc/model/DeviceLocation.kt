package de.norlerex.dev.wfc.model

/**
 * Every field except id and name is nullable, so values that were never set stay null rather than
 * empty.
 */
class DeviceLocation {
    /**
     * Defaults to 0 until it is assigned.
     */
    var id: Int = 0

    // Zählpunkt
    var meteringPointPosition: String? = null

    // Anschlussnummer
    var no: String? = null

    // Betriebsnummer
    var baNo: String? = null

    // Standortname
    var name: String = ""

    /**
     * Building name, next to floor and position below.
     */
    var building: String? = null

    // Standort im geb
    var floor: String? = null

    // Zählerausrichtung
    var orientation: String? = null

    // Position
    var position: String? = null

    // Schlüsselnummer -- Objekt nummer
    var keyNo: String? = null

    // Schlüsselinformation
    var keyInfo: String? = null

    // Standortbeschreibung
    var description: String? = null

    // Sicherungswert
    var meterFuseProtectionMaxValue: String? = null

    // Sicherungseinstellung
    var meterFuseProtectionValue: String? = null

    // Anschlusstyp
    var type: String? = null

    // Zugrundelegung Prognose
    var forecastBasis: String? = null

    // Lastgang
    var loadProfile: String? = null

    // Anschlussleistung (KW)
    var connectionPower: Double? = null

    // Absicherung (Leistungsschalter / Leitungsschutzschalter)
    var serviceSecurity: String? = null

    // Ablesestelle
    var meterReadingInfo: String? = null

    //Zählpunkt Verbrauchsstelle
    var pointOfConsumption: PointOfConsumption? = null
}
