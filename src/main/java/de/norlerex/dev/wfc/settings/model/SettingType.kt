/*
 * Lists the settings a StringSetting can carry. Each entry pairs a numeric id, which
 * SettingTypeSerializer writes instead of the name, with a German label for display.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

/**
 * Only the id travels, so ids must stay unique and unchanged; reading an id with no entry throws.
 */
@Serializable(with = SettingTypeSerializer::class)
enum class SettingType(val id: Int, val displayName: String) {
    OrderSummary(1, "Auftragszusammenfassung"),
    ObisSelectionApply(2, "OBIS-Auswahl übernehmen"),
    NoticeForNullCodes(3, "Hinweis, wenn Zählwerk einen '0'-Wert enthält"),
    LastKnownMeterReadingValue(4, "Zeige zuletzt bekannten Zählerstand"),
    PhotoRequiredIfPresentOptoOrRadio(
        5,
        "Fotopflicht deaktivieren bei vorhandener Funk-/Opto-Auslesung"
    ),
    DoubleDeviceNumberCheck(6, "Überprüfung doppelte Gerätenummer"),
    WarningForLongerSyncPause(7, "Warnhinweis bei längerer Syncpause"),
    AutomaticallyApplyMissingObis(8, "Fehlende OBIS-Codes automatisch hinzufügen"),
    MultiFunk(9, "Funkauslesung mit Übersicht"),
    RadioReadingWithUsername(10, "Funkauslesung mit Benutzername"),
    WarningIfNoReadingInPlugin(11, "Warnung, falls keine Auslesung im Plugin erfolgt ist"),
    DeviceNumberCheckPlugin(12, "Prüfung Gerätenummer deaktivieren"),
    SyncInterval(13, "Sync-Intervall"),
    DeleteBackupsAfter(14, "Backups löschen nach"),
    ImageSyncWifiOnly(15, "Bilderupload nur bei WiFi"),
    ShortHintToTechnician(16, "Hinweis an Monteur kürzen"),
    /**
     * The ids currently run from 1 to 17 with no gaps; a new entry needs an unused id.
     */
    AlternativeLayout(17, "Alternative Layout")
}
