/*
 * Lists the category settings that an action can belong to, and pairs each one with a fixed
 * numeric catId.
 */
package de.norlerex.dev.wfc.settings.model

enum class CatSettingID(val catId: Int) {
    AutomaticAddCode(1),
    ZeroSafety(2),
    ShowLastMeterValue(3),
    IgnoreImageValidationWithOpto(4),
    ObisRecoding(5),
    DownloadNotification(6),
    UploadNotification(7),
    SyncIntervall(8),
    ImageUploadOnlyWiFi(9),
    CalendarSync(10),
    DeleteBackupAfter(11),
    FunkReadingWithOverview(12),
    UseFingerprint(13),
    DynamicOrderView(14),
    OrderSummaryOnFinish(15),
    SyncHint(16),
    ArityDeviceNumber2(17),
    ArityDeviceNumber(18),
    CreateFreeOrder(19),
    /**
     * Up to here each catId equals the ordinal plus one. This entry and the next break that
     * pattern, so code must read catId rather than derive it from the ordinal.
     */
    RequireImageUnplausibleCodeValue(21),
    ImageCaptureRequired(20),
    ObisPlusDeactivation(22),
    CheckDeviceNoList(23),
    LevelMeasurement(24),
    FunkWithUsername(25),
    WarningIfNoPluginUsed(26),
    PrintLayouts(27)
}
