/*
 * Turns a JSON object holding a "settings" array into a Configuration for Gson and, in the same
 * call, writes the parsed values into SettingsService and saves them. deserialize reads each entry
 * and chooses a Config subtype from its type and display type, then dispatches each finished
 * Config to addNewValidation or storeWithCatId. The first-sync flag is read before anything is
 * stored, and it decides whether editable values are overwritten; it is set to true only after
 * every entry has been handled, and then SettingsService.save runs. handleAllowedPrinterLayoutIDs
 * is reached from two paths, parsing and storing, and it writes straight to SettingsService.
 */
package de.norlerex.dev.wfc.settings

import com.bugfender.sdk.Bugfender
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import de.norlerex.dev.wfc.enums.BackupTimes
import de.norlerex.dev.wfc.enums.CatalogType
import de.norlerex.dev.wfc.kotlin.measureTimeMillisAndReturn
import de.norlerex.dev.wfc.model.Branch
import de.norlerex.dev.wfc.model.BranchObisRecoding
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.CatalogService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.settings.model.Action
import de.norlerex.dev.wfc.settings.model.CatSettingID
import de.norlerex.dev.wfc.settings.model.Condition
import de.norlerex.dev.wfc.settings.model.Config
import de.norlerex.dev.wfc.settings.model.Configuration
import de.norlerex.dev.wfc.settings.model.DataType
import de.norlerex.dev.wfc.settings.model.DataTypeValues
import de.norlerex.dev.wfc.settings.model.DisplayType
import de.norlerex.dev.wfc.settings.model.Entries
import de.norlerex.dev.wfc.settings.model.ObisConfig
import de.norlerex.dev.wfc.settings.model.ObisTransformation
import de.norlerex.dev.wfc.settings.model.Parameter
import de.norlerex.dev.wfc.settings.model.SettingsType
import de.norlerex.dev.wfc.settings.model.getAsCatSettingID
import de.norlerex.dev.wfc.settings.model.getAsDataType
import de.norlerex.dev.wfc.settings.model.getAsDisplayType
import de.norlerex.dev.wfc.settings.model.getAsOperator
import de.norlerex.dev.wfc.settings.model.getAsSettingsType
import de.norlerex.dev.wfc.settings.model.getAsStringOrToString
import java.lang.reflect.Type
import java.util.Date

class ConfigurationConverter : JsonDeserializer<Configuration> {

    /**
     * Parsing and storing both happen inside the measured block, so the logged time covers both;
     * the returned value is the block's result, the Configuration built from the JSON.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Configuration {

        // The returned object carries both the elapsed milliseconds and the block's result, which
        // are read separately at the end.
        val measure = measureTimeMillisAndReturn {

            val configObjList : MutableList<Config> = mutableListOf()

            val settings = json.asJsonObject.getAsJsonArray("settings")

            settings.forEach{

                val config = it.asJsonObject

                // nullability relevante werte
                val settingsType = config["type"].getAsSettingsType()
                val dataType = config["dataType"].getAsDataType()
                val displayType = config["displayType"].getAsDisplayType()
                // A missing "editable" key counts as editable, so {"editable": false} is the only
                // way to mark a setting as not editable.
                val editable = config["editable"]?.asBoolean ?: true

                val name = config["name"].asString

                // kann null sein
                val description = config["description"]?.asString

                // Only SETTING and VALIDATION entries produce Config objects; other values of the
                // type fall through with nothing added.
                when(settingsType){

                    SettingsType.SETTING -> {

                        val catId = config["catId"].getAsCatSettingID()

                        when(displayType){

                            DisplayType.Text -> configObjList.add(Config.Text(catId, config["value"].getAsStringOrToString(), editable))
                            // Number settings become Config.Number, except PrintLayouts, which is
                            // handled right away.
                            DisplayType.Number -> {

                                when(catId){

                                    // PrintLayouts is applied at parse time and never added to the
                                    // list, so it does not pass through storeWithCatId and its
                                    // editable state is not recorded.
                                    CatSettingID.PrintLayouts -> {

                                        val ids = config["value"].getAsStringOrToString()
                                        handleAllowedPrinterLayoutIDs(ids)
                                    }

                                    else -> {

                                        // The value must be readable as an int here;
                                        // storeWithCatId later casts it back to Int for
                                        // SyncIntervall.
                                        configObjList.add(Config.Number(catId, config["value"].asInt, editable))

                                    }

                                }

                            }
                            // Radio buttons and dropdowns share one representation: the selected
                            // value is stringified and the option list defaults to empty when
                            // "options" is absent.
                            DisplayType.Radiobutton, DisplayType.Dropdown -> {

                                val selected = config["value"].getAsStringOrToString()
                                val options = config["options"]?.asJsonArray?.map { option ->

                                    Entries(
                                        option.asJsonObject["value"].getAsStringOrToString(),
                                        option.asJsonObject["label"].asString
                                    )

                                } ?: listOf()

                                configObjList.add(Config.DropDown(
                                    catId,
                                    selected,
                                    options,
                                    editable
                                ))
                            }
                            // Calendar and Image settings are only logged; nothing is added, so
                            // they are never stored.
                            DisplayType.Calendar -> {

                                // CalendarSync wird noch nicht umgesetzt.

                                Bugfender.d(getTAG(this), "Kalender-Einstellung wird noch nicht umgesetzt und ignoriert: $name")
                            }
                            DisplayType.Image -> Bugfender.d(getTAG(this), "Bild-Einstellung wird noch nicht umgesetzt und ignoriert: $name")
                            DisplayType.Checkbox -> {

                                // A Checkbox without Boolean data type throws out of deserialize
                                // before the storing loop runs, so none of the entries get stored.
                                require(dataType == DataType.Boolean){"Datentyp muss bei Checkbox ein Boolean sein!"}

                                val state = config["value"].asBoolean
                                configObjList.add(Config.CheckBox(catId, state, editable ))
                            }
                            // Builds one ObisConfig per branch id and collects every
                            // transformation whose condition points at that branch.
                            DisplayType.Mapping -> {

                                val mappings = config.getAsJsonArray("mappings")
                                val allMappings = mutableListOf<ObisConfig>()

                                mappings.forEach { mapping ->

                                    val mappingObj = mapping.asJsonObject
                                    val currentValue = mappingObj["currentValue"].asString
                                    val newValue = mappingObj["newValue"].asString

                                    val components = mappingObj["components"]?.asJsonArray?.map { componentId ->

                                        componentId.anyToIntOrNull()

                                    }

                                    val conditions = mappingObj["conditions"]?.asJsonArray?.map{ condition ->

                                        condition.asJsonObject

                                    }

                                    // A mapping without conditions contributes nothing; a mapping
                                    // with two conditions adds its transformation once for each
                                    // condition. Example: mappings A and B both with condition
                                    // value [5] and mapping C with [7] give two groups, 5 -> [A,
                                    // B] and 7 -> [C].
                                    conditions?.let { conditionList ->

                                        conditionList.forEach { condition ->

                                            val conditionCatId = condition["catId"].asInt
                                            val name = condition["name"].asString
                                            val conDataType = condition["dataType"].getAsDataType()
                                            val operator = condition["operator"].getAsOperator()
                                            // Elements that anyToIntOrNull maps to null are
                                            // dropped, so the branch id is taken from the first
                                            // element that does convert.
                                            val value = condition.getAsJsonArray("value").mapNotNull { jsonVal ->

                                                jsonVal.anyToIntOrNull()
                                            }

                                            val obisConfig = ObisTransformation(currentValue, newValue)

                                            // Der erste Wert der Bedingung wird als Branch-ID angenommen.

                                            val foundBranch = allMappings.firstOrNull{ obis ->

                                                 obis.branchId == value[0]
                                            }

                                            // When a group for the branch exists, the
                                            // transformation is appended to it; only when none
                                            // exists does run create a new group that starts with
                                            // this transformation.
                                            foundBranch?.assignments?.add(obisConfig) ?: run {

                                                allMappings.add(ObisConfig(
                                                    branchId = value[0],
                                                    mutableListOf(obisConfig)
                                                ))
                                            }

                                        }

                                    }

                                }

                                configObjList.add(
                                    Config.Mapping(
                                        catId,
                                        allMappings,
                                        editable
                                    )
                                )
                            }
                        }
                    }
                    // Validation entries keep their actions, which may be null when "actions" is
                    // absent; they are stored later without the editable check that settings pass
                    // through.
                    SettingsType.VALIDATION -> {

                        val catId = config["catId"].getAsCatSettingID()

                        val actions = config["actions"]?.asJsonArray?.map { action ->

                            val catId = action.asJsonObject["catId"].getAsCatSettingID()
                            val position = action.asJsonObject["position"].asInt
                            val name = action.asJsonObject["name"].asString
                            // Return data type and, below, the condition operator are kept as raw
                            // ints, unlike mapping conditions, which go through getAsOperator.
                            val returnDataType = action.asJsonObject["returnDataType"].asInt

                            // Fehler-Text. Fallback, falls keiner gegeben ist.
                            // Dem Text den Namen der Action anhängen.
                            val hint = action.asJsonObject["hint"]?.asString ?: "Fehler. Bitte prüfen Sie die Eingaben. (${action.asJsonObject["name"].asString})"

                            // Parameters stay null when the key is absent; each one converts its
                            // typed value array through convertDataTypeAndValuesToDataTypeValues.
                            val parameters = action.asJsonObject["parameters"]?.asJsonArray?.map { parameter ->

                                parameter.asJsonObject

                            }?.map { param ->

                                Parameter(
                                    catId = param["catId"].getAsCatSettingID(),
                                    name = param["name"].asString,
                                    values = convertDataTypeAndValuesToDataTypeValues(param)
                                )

                            }

                            val conditions = action.asJsonObject["conditions"]?.asJsonArray?.map { condition ->

                                condition.asJsonObject

                            }?.map{

                                Condition(
                                    catId = it["catId"].getAsCatSettingID(),
                                    name = it["name"].asString,
                                    operator = it["operator"].asInt,
                                    values = convertDataTypeAndValuesToDataTypeValues(it)
                                )
                            }

                            // IDs der Components, leer falls keine angegeben sind.
                            val components = action.asJsonObject["components"]?.asJsonArray?.map { componentId ->

                                componentId.asInt

                            } ?: listOf()

                            // The action's catId is the one read from the action itself, not the
                            // validation entry's catId.
                            Action(
                               catId = catId,
                                position = position,
                                name = name,
                                returnDataType = returnDataType,
                                hint = hint,
                                parameters = parameters,
                                components = components,
                                conditions = conditions
                            )
                        }
                        // A Validation is added once per VALIDATION entry, even when it has no
                        // actions.
                        configObjList.add(Config.Validation(catId,actions))

                    }
                }
            }

            // toList copies the collected entries into a read-only list for the returned
            // Configuration.
            val configuration = Configuration(configObjList.toList())

            val settingsService = SettingsService

            // für Meldungen gegen manuelle Änderungen, die nur beim ersten Mal gilt.
            val ignoreNotEditable = !SettingsService.settings.isFirstSettingsSyncCompleted

            // clear des editable states für die Speicherung
            settingsService.clearEditableSettingsAndValidations()

            // Speicherung der Konfiguration
            configuration.settings.forEach { config ->

                 when(config){

                     is Config.Validation -> {

                         // Validations are always added, whatever the first-sync state.
                         settingsService.settings.addNewValidation(config)

                     }
                     is Config.CheckBox -> {

                         // Each settings subtype hands its catId, value and editable flag to
                         // storeWithCatId; only the value field differs between them.
                         val catId = config.catId
                         val value = config.state
                         val editable = config.editable

                         storeWithCatId(settingsService, catId, value, editable, ignoreNotEditable)

                     }
                     is Config.DropDown -> {

                         val catId = config.catId
                         val value = config.selected
                         val editable = config.editable

                         storeWithCatId(settingsService, catId, value, editable, ignoreNotEditable)

                     }

                     is Config.Mapping -> {

                         val catId = config.catId
                         // For mappings the stored value is the list of ObisConfig groups, which
                         // storeWithCatId reads as ObisRecoding.
                         val value = config.config
                         val editable = config.editable

                         storeWithCatId(settingsService, catId, value, editable, ignoreNotEditable)

                     }
                     is Config.Text -> storeWithCatId(settingsService, config.catId, config.value, config.editable, ignoreNotEditable)
                     is Config.Number -> storeWithCatId(settingsService, config.catId, config.value, config.editable, ignoreNotEditable)
                 }

            }
            // The flag is set only after the loop, so every entry in the first sync is written.
            // Later syncs pass false and overwrite only settings that are not editable.
            SettingsService.settings.isFirstSettingsSyncCompleted = true

            // Persists the values, the editable states and the flag written above in one save.
            SettingsService.save()


           configuration

        }

        // Logs once per deserialize; the time is taken from the measured block, which covers
        // parsing and storing.
        Bugfender.d(getTAG(this), "Zeit bis die Einstellungen geparst und gespeichert wurden: " + "${measure.timeMillis}ms")

        return measure.result
    }

    /**
     * Writes a value only if this is the first sync (forceOverride) or the server marks it as not
     * editable, so values a user may edit are kept after the first sync. Any exception, such as a
     * failed cast, is logged and the setting is skipped, including its editable registration.
     */
    private fun <T> storeWithCatId(settingsService: SettingsService, catId: CatSettingID, value: T, editable: Boolean, forceOverride: Boolean){

        try {

            if(forceOverride || !editable) {

                // The entry is looked up by its numeric catId; if two entries share a number, the
                // first entry wins. null means no entry matches.
                when (CatSettingID.entries.firstOrNull { it.catId == catId.catId }) {

                    // Each `as` cast throws if the JSON produced another type, for example a Text
                    // value for a Boolean setting, and the catch block turns that into a skipped
                    // setting.
                    CatSettingID.AutomaticAddCode ->
                        settingsService.settings.isAutomaticAddCodeForFunk = value as Boolean

                    CatSettingID.ZeroSafety ->
                        settingsService.settings.isCbZeroSafety = value as Boolean

                    CatSettingID.ShowLastMeterValue ->
                        settingsService.settings.isCbLastMeterValue = value as Boolean

                    CatSettingID.IgnoreImageValidationWithOpto ->
                        settingsService.settings.isCbIgnoreImageValidationWithOpto = value as Boolean

                    CatSettingID.DownloadNotification ->
                        settingsService.settings.downloadNotification = value as Boolean

                    CatSettingID.UploadNotification ->
                        settingsService.settings.uploadNotification = value as Boolean

                    CatSettingID.SyncIntervall -> {

                        // The server sends minutes and settings store milliseconds: 15 becomes 60
                        // * 1000 * 15 = 900000.
                        val mins = (value as Int).toLong()
                        val milis = 60 * 1000 * mins

                        // min to mil sec
                        settingsService.settings.syncInterval = milis

                    }

                    CatSettingID.ImageUploadOnlyWiFi ->
                        settingsService.settings.isSyncImagesWithoutWiFi = value as Boolean

                    // CalendarSync, UseFingerprint, DynamicOrderView, CreateFreeOrder and
                    // RequireImageUnplausibleCodeValue are only logged; nothing is written, but
                    // their editable state is still recorded below.
                    CatSettingID.CalendarSync -> {

                        Bugfender.d(getTAG(settingsService), "Nicht so einfach möglich. Welches Format kommt das an? In welchen Kalender schreiben? Kalender Sync müsste dann auch noch angestoßen werden.")

                    }
                    CatSettingID.DeleteBackupAfter -> {

                        // Accepts an Int or a numeric string through toString. A day count with no
                        // matching BackupTimes entry, for example 45, falls back to DAYS_30; a
                        // non-numeric value throws and the setting is skipped.
                        val time =
                            BackupTimes.values().find { it.days == (value.toString().toInt()) }
                                ?: BackupTimes.DAYS_30
                        settingsService.settings.backupTimes = time

                    }
                    CatSettingID.FunkReadingWithOverview ->
                        settingsService.settings.cbUseMultiFunk = value as Boolean

                    CatSettingID.UseFingerprint -> {

                        Bugfender.d(getTAG(settingsService), "Wie soll man das angehen? Was wenn es keinen Fingerabdruck-Scanner gibt? Keiner hinterlegt? Geht so nicht!")

                    }

                    CatSettingID.DynamicOrderView -> {

                        Bugfender.d(getTAG(settingsService), "Wird erstmal nicht gemacht. Nicht ohne weiteres möglich.")

                    }

                    CatSettingID.OrderSummaryOnFinish ->

                        settingsService.settings.isShowOrderSummary = value as Boolean


                    CatSettingID.SyncHint ->

                        settingsService.settings.isShowSyncHint = value as Boolean

                    CatSettingID.CreateFreeOrder -> {

                        Bugfender.d(getTAG(settingsService), "Diese Einstellung gibt es noch nicht...")

                    }

                    CatSettingID.RequireImageUnplausibleCodeValue -> {

                        Bugfender.d(getTAG(settingsService), "Diese Einstellung gibt es noch nicht und kann erst mit ProzKon umgesetzt werden. 2")

                    }

                    // Entries that belong to validations are only printed here and store no value.
                    CatSettingID.ArityDeviceNumber -> {
                        println("Ist keine Einstellung und daher hier nicht relevant --> Validierung")
                    }
                    CatSettingID.ArityDeviceNumber2 -> {
                        println("Ist keine Einstellung und daher hier nicht relevant --> Validierung")
                    }
                    CatSettingID.ImageCaptureRequired -> {
                        println("Ist keine Einstellung und daher hier nicht relevant --> Validierung")
                    }

                    CatSettingID.ObisPlusDeactivation -> {
                        println("Ist keine Einstellung und daher hier nicht relevant --> Validierung")
                    }

                    CatSettingID.CheckDeviceNoList -> {

                        settingsService.settings.isCheckForDoubleUsedDevices = value as Boolean

                    }
                    CatSettingID.LevelMeasurement -> {
                        println("Ist keine Einstellung und daher hier nicht relevant --> Validierung")
                    }
                    CatSettingID.FunkWithUsername -> {

                        settingsService.settings.useUsernameForFunkSearch = value as Boolean

                    }

                    CatSettingID.WarningIfNoPluginUsed -> {

                        settingsService.settings.isShowPluginWarning = value as Boolean

                    }
                    // Only reached when PrintLayouts arrives with a display type other than
                    // Number; a value that is not a String becomes null, and the handler then just
                    // logs.
                    CatSettingID.PrintLayouts -> {

                       handleAllowedPrinterLayoutIDs(value as? String)

                    }
                    CatSettingID.ObisRecoding -> {

                        // A value that is not a List gives null, and then nothing is stored.
                        val obisRecodings = value as? List<ObisConfig>

                        obisRecodings?.let {

                            // Branch objects are rebuilt from the branch catalog so that each
                            // mapping's branch id can be resolved to a full Branch.
                            val branches = CatalogService.getInstance().getCatalogByType(CatalogType.BRANCH).elements.map {
                                Branch(it)
                            }.toList()

                            // Übernahme der Json Eintragung.
                            val ownObisRecoding = it.map{

                                // An id that is missing from the catalog throws; the catch skips
                                // the whole ObisRecoding setting, not just that branch.
                                val branch = requireNotNull(branches.firstOrNull { branch -> branch.id == it.branchId })

                                // Duplicate source codes keep the last target: [(A, B), (A, C)]
                                // gives {A: C}.
                                val assignments = it.assignments.associate { assignment ->

                                    Pair(assignment.from, assignment.to)

                                }.toMutableMap()

                                BranchObisRecoding(
                                    branch = branch,
                                    obisTable = assignments
                                )

                            }

                            // Replaces the whole recoding list rather than merging it with entries
                            // already stored.
                            settingsService.settings.branchObisRecodingList = ownObisRecoding.toMutableList()

                        }

                    }

                    // An unknown catId is logged, and its editable state is still recorded below.
                    null -> {
                        Bugfender.e(getTAG(settingsService), "Unbekannte CatId. Einstellung wird ignoriert. CatID == $catId" )
                    }
                }

            }

           // Runs for every catId that got through the when without an exception, whether or not a
           // value was written; it is also the only step done for editable settings after the
           // first sync.
           settingsService.settings.addNewEditabelSettings(catId, editable)

        } catch (e: Exception) {

            Bugfender.e(getTAG(settingsService), "Einstellung wird ignoriert wegen Fehler!"  +
                    "\nException: ${e.message}"
            )

        }
    }

    /**
     * Reads "value" as an array and converts every element to the type named by "dataType".
     * Example: Number with [1, "2.5"] gives [1.0, 2.5]; Datetime treats each element as epoch
     * milliseconds.
     */
    private fun convertDataTypeAndValuesToDataTypeValues(json: JsonObject): DataTypeValues {

        val valuesElements = json["value"].asJsonArray
        // The when is an expression, so each DataType needs its own branch.
        return when(val dataType = json["dataType"].getAsDataType()) {

            DataType.String -> DataTypeValues.TypeString(valuesElements.map { it.asString })
            DataType.Number -> DataTypeValues.TypeNumber(valuesElements.map { it.asDouble })
            DataType.Boolean -> DataTypeValues.TypeBoolean(valuesElements.map { it.asBoolean })
            DataType.Datetime -> DataTypeValues.TypeDate(valuesElements.map { Date(it.asLong) })

        }

    }

    // Ermöglicht es viele PrinterLayout IDs mit Komma separiert mitzugeben.
    // So kann man mehrere erlauben.
    private fun handleAllowedPrinterLayoutIDs(value: String?){

        // On null or empty input, setAllowedPrinterLayoutIDs is not called, so nothing changes in
        // SettingsService.
        if(value.isNullOrEmpty()){

            Bugfender.e(getTAG(this), "PrintLayouts ist null/leer. Es wurde also falsch angegeben und somit ist nur das Default-Layout verfügbar.")
            return
        }

        // Parts are trimmed and parts that do not parse are dropped: "3, 5,x,,7" gives [3, 5, 7],
        // and "x" gives an empty list, which is still passed on.
        val layoutIDs = value.split(",").mapNotNull {

                intVal -> intVal.trim().toIntOrNull()

        }


        // The parsed list is passed to SettingsService directly, without going through the
        // editable check in storeWithCatId.
        SettingsService.setAllowedPrinterLayoutIDs(layoutIDs)

    }

}
