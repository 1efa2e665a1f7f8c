/*
 * Builds a form for one DeviceLocation: it reads settings from a databinding map, takes the
 * DeviceLocation from the object stack, and fills a DeviceLocationView once, during construction.
 * There are eight settings, one naming fields to hide and seven giving drop-down option lists.
 * Each raw string is either used as written or resolved as a path against objects on the stack,
 * then split into entries. An option list that yields nothing goes through default_ together with
 * a built-in German list. After that, the hidden field IDs are applied through the view's viewMap,
 * and every text field and drop-down receives the matching DeviceLocation value.
 */
package de.norlerex.dev.wfc.gui.components.util

import com.bugfender.sdk.Bugfender

import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.model.DeviceLocation
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

/**
 * All work happens in the constructor, so building an instance fills the view. Construction throws
 * ProcessConfigException when no DeviceLocation is on the stack or when a binding resolves to
 * something other than a String. It throws DatabindingException when a binding names a class that
 * no stack object has. The view is kept as a property, and deviceLocation stays public afterwards.
 */
class DeviceLocationDatabinding @Throws(ProcessConfigException::class) constructor(
    data: DatabindingMap,
    stack: PcObjStack,
    private val view: DeviceLocationView
) {

    /**
     * Keys looked up in the databinding map. They are instance properties placed above init.
     * Kotlin runs property initializers and init blocks in declaration order, so these keys
     * already hold their values when init reads them.
     */
    private val DATABINDING_KEY_HIDE_FIELDS = "hide"
    private val DATABINDING_KEY_DATA = "data"
    /**
     * Sets the options for the serviceSecurity drop-down. A value of "Hauslicht|sonstiges" gives
     * two entries.
     */
    private val DATABINDING_KEY_SERVICE_SECURITY_VALUES = "serviceSecurityValues"
    private val DATABINDING_KEY_BUILDING_VALUES = "buildingValues"
    private val DATABINDING_KEY_FLOOR_VALUES = "floorValues"
    private val DATABINDING_KEY_ORIENTATION_VALUES = "orientationValues"
    /**
     * The max and min fuse keys are read separately but share one default list.
     */
    private val DATABINDING_KEY_METER_FUSE_MAX_VALUES = "meterFuseMaxValues"
    private val DATABINDING_KEY_METER_FUSE_MIN_VALUES = "meterFuseMinValues"
    /**
     * Despite its name, this key supplies typeValues, which feeds the type drop-down, not the
     * service security list.
     */
    private val DATABINDING_KEY_TYPE_SECURITY_VALUES = "typeSecurityValues"

    /**
     * Fallback option lists handed to default_ when a binding gives no list. They must stay above
     * init for the same reason as the keys: otherwise they would still be unset when init reads
     * them.
     */
    private val orientationValuesDefault = listOf("mitte", "links", "rechts")
    /**
     * Default entries for the type drop-down.
     */
    private val typeValuesDefault = listOf("DIN", "TGL", "eHZ")
    /**
     * Default entries for the serviceSecurity drop-down.
     */
    private val serviceSecurityValuesDefault = listOf("Hauslicht", "sonstiges", "öffentliche Einrichtungen", "Sammelheizung")
    /**
     * Default entries for the building drop-down.
     */
    private val buildingValuesDefault = listOf("Einfamilienhaus", "Mehrfamilienhaus", "Zählersäule", "Oberflurverteiler", "Umspannwerk", "GUW", "Bungalow")
    /**
     * Used as the default for both meterFuseMaxValues and meterFuseMinValues.
     */
    private val meterFuseValuesDefault = listOf("6 A","10 A","16 A","20 A","25 A","32 A","35 A","40 A","50 A","63 A","80 A","100 A","125 A","160 A","200 A","224 A","250 A","315 A","355 A")
    /**
     * Default entries for the floor drop-down. Several entries appear twice with different
     * spelling, such as "Erdgeschoß" and "Erdgeschoss". They are kept as separate options.
     */
    private val floorValuesDefault = listOf("Hausanschluss - Raum","Info s.a. unter TXT","Hausanschlusskasten","Keller rechts",
        "Durchf. (aus Übern.)","Gew., Büro, Werkst.","Station","Baust. Zählerschr.","Erdgeschoß","Trafost. Sondvtrknd.",
        "Keller links","Bad Schacht Neubau","Trafost. Bezirksabl.","Elektro-Raum","Trafostation EVH","Lager","Boden",
        "Zählerschrank","Dachgeschoß","Straßenbel.schrank","Keller Hinterhaus","Unter Kellertreppe",
        "Zähleranschlussschr.","Treppe","Fünfte Etage","Nebengebäude","Toreinfahrt","Erste Etage","Keller Mittelbau",
        "Toilette","Zlrhaus (aus Übern.)","Elektrotanksäule","Zweite Etage","Seitengebäude","Etage","Treppe Vorderhaus",
        "Waschküche","Treppe Hinterhaus","Wohnhaus","Zlrschr. Bezirksabl.","Vierte Etage","Im Haus (aus Übern.)",
        "Keller Seitenbau","Untergeschoß","Wärmekraftstation","Dritte Etage","Pförtnerhaus","Dachg. Zählerschr.",
        "Nebeng. (aus Übern.)","Scheune (aus Übern.)","Keller","Erdgeschoss","1.OG","2.OG","3.OG","4.OG","5.OG","6.OG",
        "7.OG","8.OG","9.OG","10.OG","Flur","Garage","Gartenhaus","Werkstatt","Hausanschlussraum","Baustellenzählerwerk",
        "Heizungsraum","Hinterhaus","Laden","Dachgeschoss","Trafostation","Treppenhaus","Umspannwerk","Wohnung","Zählerraum",
        "Zählersäule","Elektrokantsäule","Elektroraum","Gasregelstation")

    /**
     * Option lists handed to setDropDownData at the end of init. Each is assigned exactly once:
     * from the split binding value, combined with its default through default_.
     */
    private val orientationValues: List<String>
    private val floorValues: List<String>
    private val buildingValues: List<String>
    private val serviceSecurityValues: List<String>
    private val meterFuseMaxValues: List<String>
    private val meterFuseMinValues: List<String>
    private val typeValues: List<String>
    /**
     * Stays null when the hide key is absent or its binding resolves to null. Unlike the option
     * lists, it has no default, and null means nothing is hidden.
     */
    private val fieldsToHide: List<String>?

    val deviceLocation: DeviceLocation
    /**
     * Runs in four steps, and the order matters: find the DeviceLocation, resolve the hide
     * binding, resolve the seven option lists, then hide fields and fill the view. Any exception
     * in the first three steps aborts construction before the view is touched.
     */
    init {
        //Objekt suchen
        deviceLocation = stack.stack.lastOrNull { it.javaClass.simpleName == "DeviceLocation" } as? DeviceLocation
            ?: throw ProcessConfigException("Class (DeviceLocation) nicht auf Stack gefunden! Stack: $stack")

        //start DATABINDINGS
        var hideFieldsRaw = data.get(DATABINDING_KEY_HIDE_FIELDS)
        // The let block runs only when the key is present. Whatever it returns is cast with as?
        // String, so a non-String result becomes null rather than a crash.
        hideFieldsRaw = hideFieldsRaw?.let {
            // Decides whether the value is taken as written or treated as a path. A value with a
            // space, or with no dot, is kept as written: "3,5" has no dot and "a b.c" has a space,
            // so both are literal. A value like "Order.hideIds" is resolved.
            if (it.contains(" ") || !it.contains(".")) {
                // Returns the variable captured before the let, which here still holds the same
                // string as it.
                hideFieldsRaw
            } else {
                // The result can be any type or null. Only the check below restricts it to String.
                val resolvedObject = when {
                    // A leading dot hands the whole path to stack.getFromObject without a start
                    // object, for example ".hideIds".
                    it.startsWith(".") ->stack.getFromObject(it)
                    else -> {
                        if(it.first().isUpperCase() && !it.contains(".")) {
                            // 1. gesuchte Objekt suchen oberstes!
                            val hidingObject = stack.stack.lastOrNull{obj -> obj.javaClass.simpleName.equals(it, ignoreCase = true) }
                                ?: run {
                                    val errorMessage =
                                        "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig?" +
                                                " Databinding = $it. Stack = $stack"
                                    Bugfender.e(stack.TAG,  "$errorMessage")
                                    throw DatabindingException("Databinding falsch. #1")
                                }
                            return@let hidingObject as? String
                        }
                        //1. gesuchten Klassenname ermitteln
                        val className = it.substringBefore(".")
                        //2. gesuchte Objekt suchen, von unten startend
                        val hidingObject = stack.stack.asReversed().find{obj -> obj.javaClass.simpleName.equals(className, ignoreCase = true) } ?: run {
                            // Reached when no object on the stack has a simple class name equal to
                            // the text before the first dot, ignoring case. Walking the reversed
                            // list with find returns the last-added match, the same element
                            // lastOrNull would return. For "Order.hideIds", the class name is
                            // "Order", and the remainder ".hideIds" is then looked up on that
                            // object through getFromObject.
                            val errorMessage =
                                "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig?" +
                                        " Databinding = $it. Stack = $stack"
                            // Logs the full binding and the stack to Bugfender under stack.TAG
                            // before throwing. The thrown message itself names only the class.
                            Bugfender.e(stack.TAG,  "$errorMessage")
                            // DatabindingException ends the constructor, so one wrong binding
                            // leaves the view unfilled.
                            throw DatabindingException("Databinding falsch. $className nicht gefunden.  #2")
                        }
                        //3. von gefundenen Objekt nun entsprechendes Objekt zurückgeben
                        stack.getFromObject(it.replaceFirst(className,""), hidingObject)
                    }
                }
                // A null result passes this check and ends up as a missing value. Any other
                // non-String value, such as a number or a list, stops construction with
                // ProcessConfigException.
                if (resolvedObject != null && resolvedObject !is String) {
                    val errorMessage =
                        "Databinding: Geforderter Typ nicht gefunden! Databinding = $it. Stack = $stack"
                    // As in the lookup failures, the details are sent to Bugfender first, and then
                    // the same text is thrown.
                    Bugfender.e(stack.TAG,  "$errorMessage")
                    throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $it. Stack = $stack")
                }
                // This becomes the result of let and then goes through the outer as? String cast.
                resolvedObject
            }
        } as? String

        // Splits on commas and trims each part. For example, "3, 5 ,x" becomes ["3","5","x"].
        // Entries that are not numbers are dropped later, when hiding.
        fieldsToHide = hideFieldsRaw?.split(",")?.map { it.trim() }

        // Resolved with exactly the same literal-or-path rules, error paths and String check as
        // the hide binding. Only the key and the separator used afterwards differ.
        var serviceSecurityValuesRaw = data.get(DATABINDING_KEY_SERVICE_SECURITY_VALUES)
        // The repeated let block differs from the hide block only in the variable it writes back
        // to.
        serviceSecurityValuesRaw = serviceSecurityValuesRaw?.let {
            if (it.contains(" ") || !it.contains(".")) {
                serviceSecurityValuesRaw
            } else {
                val resolvedObject = when {
                    it.startsWith(".") ->stack.getFromObject(it)
                    else -> {
                        if(it.first().isUpperCase() && !it.contains(".")) {
                            // 1. gesuchte Objekt suchen oberstes!
                            val hidingObject = stack.stack.lastOrNull{obj -> obj.javaClass.simpleName.equals(it, ignoreCase = true) }
                                ?: run {
                                    val errorMessage =
                                        "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig?" +
                                                " Databinding = $it. Stack = $stack"
                                    Bugfender.e(stack.TAG,  "$errorMessage")
                                    throw DatabindingException("Databinding falsch. #1")
                                }
                            return@let hidingObject as? String
                        }
                        //1. gesuchten Klassenname ermitteln
                        val className = it.substringBefore(".")
                        //2. gesuchte Objekt suchen, von unten startend
                        val hidingObject = stack.stack.asReversed().find{obj -> obj.javaClass.simpleName.equals(className, ignoreCase = true) } ?: run {
                            val errorMessage =
                                "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig?" +
                                        " Databinding = $it. Stack = $stack"
                            Bugfender.e(stack.TAG,  "$errorMessage")
                            throw DatabindingException("Databinding falsch. $className nicht gefunden.  #2")
                        }
                        //3. von gefundenen Objekt nun entsprechendes Objekt zurückgeben
                        stack.getFromObject(it.replaceFirst(className,""), hidingObject)
                    }
                }
                if (resolvedObject != null && resolvedObject !is String) {
                    val errorMessage =
                        "Databinding: Geforderter Typ nicht gefunden! Databinding = $it. Stack = $stack"
                    Bugfender.e(stack.TAG,  "$errorMessage")
                    throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $it. Stack = $stack")
                }
                resolvedObject
            }
        } as? String
        // Option lists split on "|" instead of a comma. For example, "Hauslicht | sonstiges"
        // becomes ["Hauslicht","sonstiges"]. Because of the space, that value also counts as
        // literal. The split result, or null, goes through default_ with the service security
        // defaults.
        serviceSecurityValues =
            (serviceSecurityValuesRaw?.split("|")?.map { it.trim() }).default_(serviceSecurityValuesDefault)

        // Same resolution as the hide binding, applied to the building options.
        var buildingValuesRaw = data.get(DATABINDING_KEY_BUILDING_VALUES)
        buildingValuesRaw = buildingValuesRaw?.let {
            if (it.contains(" ") || !it.contains(".")) {
                buildingValuesRaw
            } else {
                val resolvedObject = when {
                    it.startsWith(".") ->stack.getFromObject(it)
                    else -> {
                        if(it.first().isUpperCase() && !it.contains(".")) {
                            // 1. gesuchte Objekt suchen oberstes!
                            val hidingObject = stack.stack.lastOrNull{obj -> obj.javaClass.simpleName.equals(it, ignoreCase = true) }
                                ?: run {
                                    val errorMessage =
                                        "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig?" +
                                                " Databinding = $it. Stack = $stack"
                                    Bugfender.e(stack.TAG,  "$errorMessage")
                                    throw DatabindingException("Databinding falsch. #1")
                                }
                            return@let hidingObject as? String
                        }
                        //1. gesuchten Klassenname ermitteln
                        val className = it.substringBefore(".")
                        //2. gesuchte Objekt suchen, von unten startend
                        val hidingObject = stack.stack.asReversed().find{obj -> obj.javaClass.simpleName.equals(className, ignoreCase = true) } ?: run {
                            val errorMessage =
                                "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig?" +
                                        " Databinding = $it. Stack = $stack"
                            Bugfender.e(stack.TAG,  "$errorMessage")
                            throw DatabindingException("Databinding falsch. $className nicht gefunden.  #2")
                        }
                        //3. von gefundenen Objekt nun entsprechendes Objekt zurückgeben
                        stack.getFromObject(it.replaceFirst(className,""), hidingObject)
                    }
                }
                if (resolvedObject != null && resolvedObject !is String) {
                    val errorMessage =
                        "Databinding: Geforderter Typ nicht gefunden! Databinding = $it. Stack = $stack"
                    Bugfender.e(stack.TAG,  "$errorMessage")
                    throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $it. Stack = $stack")
                }
                resolvedObject
            }
        } as? String
        // Split on "|", trimmed and combined with buildingValuesDefault through default_.
        buildingValues =
            (buildingValuesRaw?.split("|")?.map { it.trim() }).default_(buildingValuesDefault)

        // Same resolution as the hide binding, applied to the floor options.
        var floorValuesRaw = data.get(DATABINDING_KEY_FLOOR_VALUES)
        floorValuesRaw = floorValuesRaw?.let {
            if (it.contains(" ") || !it.contains(".")) {
                floorValuesRaw
            } else {
                val resolvedObject = when {
                    it.startsWith(".") ->stack.getFromObject(it)
                    else -> {
                        if(it.first().isUpperCase() && !it.contains(".")) {
                            // 1. gesuchte Objekt suchen oberstes!
                            val hidingObject = stack.stack.lastOrNull{obj -> obj.javaClass.simpleName.equals(it, ignoreCase = true) }
                                ?: run {
                                    val errorMessage =
                                        "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig?" +
                                                " Databinding = $it. Stack = $stack"
                                    Bugfender.e(stack.TAG,  "$errorMessage")
                                    throw DatabindingException("Databinding falsch. #1")
                                }
                            return@let hidingObject as? String
                        }
                        //1. gesuchten Klassenname ermitteln
                        val className = it.substringBefore(".")
                        //2. gesuchte Objekt suchen, von unten startend
                        val hidingObject = stack.stack.asReversed().find{obj -> obj.javaClass.simpleName.equals(className, ignoreCase = true) } ?: run {
                            val errorMessage =
                                "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig?" +
                                        " Databinding = $it. Stack = $stack"
                            Bugfender.e(stack.TAG,  "$errorMessage")
                            throw DatabindingException("Databinding falsch. $className nicht gefunden.  #2")
                        }
                        //3. von gefundenen Objekt nun entsprechendes Objekt zurückgeben
                        stack.getFromObject(it.replaceFirst(className,""), hidingObject)
                    }
                }
                if (resolvedObject != null && resolvedObject !is String) {
                    val errorMessage =
                        "Databinding: Geforderter Typ nicht gefunden! Databinding = $it. Stack = $stack"
                    Bugfender.e(stack.TAG,  "$errorMessage")
                    throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $it. Stack = $stack")
                }
                resolvedObject
            }
        } as? String
        // Split on "|" and trimmed, then combined with the long floor default list.
        floorValues = (floorValuesRaw?.split("|")?.map { it.trim() }).default_(floorValuesDefault)

        // Same resolution as the hide binding, applied to the orientation options.
        var orientationValuesRaw = data.get(DATABINDING_KEY_ORIENTATION_VALUES)
        orientationValuesRaw = orientationValuesRaw?.let {
            if (it.contains(" ") || !it.contains(".")) {
                orientationValuesRaw
            } else {
                val resolvedObject = when {
                    it.startsWith(".") ->stack.getFromObject(it)
                    else -> {
                        if(it.first().isUpperCase() && !it.contains(".")) {
                            // 1. gesuchte Objekt suchen oberstes!
                            val hidingObject = stack.stack.lastOrNull{obj -> obj.javaClass.simpleName.equals(it, ignoreCase = true) }
                                ?: run {
                                    val errorMessage =
                                        "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig?" +
                                                " Databinding = $it. Stack = $stack"
                                    Bugfender.e(stack.TAG,  "$errorMessage")
                                    throw DatabindingException("Databinding falsch. #1")
                                }
                            return@let hidingObject as? String
                        }
                        //1. gesuchten Klassenname ermitteln
                        val className = it.substringBefore(".")
                        //2. gesuchte Objekt suchen, von unten startend
                        val hidingObject = stack.stack.asReversed().find{obj -> obj.javaClass.simpleName.equals(className, ignoreCase = true) } ?: run {
                            val errorMessage =
                                "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig?" +
                                        " Databinding = $it. Stack = $stack"
                            Bugfender.e(stack.TAG,  "$errorMessage")
                            throw DatabindingException("Databinding falsch. $className nicht gefunden.  #2")
                        }
                        //3. von gefundenen Objekt nun entsprechendes Objekt zurückgeben
                        stack.getFromObject(it.replaceFirst(className,""), hidingObject)
                    }
                }
                if (resolvedObject != null && resolvedObject !is String) {
                    val errorMessage =
                        "Databinding: Geforderter Typ nicht gefunden! Databinding = $it. Stack = $stack"
                    Bugfender.e(stack.TAG,  "$errorMessage")
                    throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $it. Stack = $stack")
                }
                resolvedObject
            }
        } as? String
        // For example, "mitte|links" becomes ["mitte","links"], then goes through default_ with
        // the three default orientations.
        orientationValues =
            (orientationValuesRaw?.split("|")?.map { it.trim() }).default_(orientationValuesDefault)

        // Same resolution as the hide binding, applied to the upper fuse options.
        var meterFuseMaxValuesRaw = data.get(DATABINDING_KEY_METER_FUSE_MAX_VALUES)
        meterFuseMaxValuesRaw = meterFuseMaxValuesRaw?.let {
            if (it.contains(" ") || !it.contains(".")) {
                meterFuseMaxValuesRaw
            } else {
                val resolvedObject = when {
                    it.startsWith(".") ->stack.getFromObject(it)
                    else -> {
                        if(it.first().isUpperCase() && !it.contains(".")) {
                            // 1. gesuchte Objekt suchen oberstes!
                            val hidingObject = stack.stack.lastOrNull{obj -> obj.javaClass.simpleName.equals(it, ignoreCase = true) }
                                ?: run {
                                    val errorMessage =
                                        "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig?" +
                                                " Databinding = $it. Stack = $stack"
                                    Bugfender.e(stack.TAG,  "$errorMessage")
                                    throw DatabindingException("Databinding falsch. #1")
                                }
                            return@let hidingObject as? String
                        }
                        //1. gesuchten Klassenname ermitteln
                        val className = it.substringBefore(".")
                        //2. gesuchte Objekt suchen, von unten startend
                        val hidingObject = stack.stack.asReversed().find{obj -> obj.javaClass.simpleName.equals(className, ignoreCase = true) } ?: run {
                            val errorMessage =
                                "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig?" +
                                        " Databinding = $it. Stack = $stack"
                            Bugfender.e(stack.TAG,  "$errorMessage")
                            throw DatabindingException("Databinding falsch. $className nicht gefunden.  #2")
                        }
                        //3. von gefundenen Objekt nun entsprechendes Objekt zurückgeben
                        stack.getFromObject(it.replaceFirst(className,""), hidingObject)
                    }
                }
                if (resolvedObject != null && resolvedObject !is String) {
                    val errorMessage =
                        "Databinding: Geforderter Typ nicht gefunden! Databinding = $it. Stack = $stack"
                    Bugfender.e(stack.TAG,  "$errorMessage")
                    throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $it. Stack = $stack")
                }
                resolvedObject
            }
        } as? String
        // Uses meterFuseValuesDefault, the same fallback as the min list.
        meterFuseMaxValues =
            (meterFuseMaxValuesRaw?.split("|")?.map { it.trim() }).default_(meterFuseValuesDefault)

        // Same resolution as the hide binding, applied to the lower fuse options.
        var meterFuseMinValuesRaw = data.get(DATABINDING_KEY_METER_FUSE_MIN_VALUES)
        meterFuseMinValuesRaw = meterFuseMinValuesRaw?.let {
            if (it.contains(" ") || !it.contains(".")) {
                meterFuseMinValuesRaw
            } else {
                val resolvedObject = when {
                    it.startsWith(".") ->stack.getFromObject(it)
                    else -> {
                        if(it.first().isUpperCase() && !it.contains(".")) {
                            // 1. gesuchte Objekt suchen oberstes!
                            val hidingObject = stack.stack.lastOrNull{obj -> obj.javaClass.simpleName.equals(it, ignoreCase = true) }
                                ?: run {
                                    val errorMessage =
                                        "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig?" +
                                                " Databinding = $it. Stack = $stack"
                                    Bugfender.e(stack.TAG,  "$errorMessage")
                                    throw DatabindingException("Databinding falsch. #1")
                                }
                            return@let hidingObject as? String
                        }
                        //1. gesuchten Klassenname ermitteln
                        val className = it.substringBefore(".")
                        //2. gesuchte Objekt suchen, von unten startend
                        val hidingObject = stack.stack.asReversed().find{obj -> obj.javaClass.simpleName.equals(className, ignoreCase = true) } ?: run {
                            val errorMessage =
                                "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig?" +
                                        " Databinding = $it. Stack = $stack"
                            Bugfender.e(stack.TAG,  "$errorMessage")
                            throw DatabindingException("Databinding falsch. $className nicht gefunden.  #2")
                        }
                        //3. von gefundenen Objekt nun entsprechendes Objekt zurückgeben
                        stack.getFromObject(it.replaceFirst(className,""), hidingObject)
                    }
                }
                if (resolvedObject != null && resolvedObject !is String) {
                    val errorMessage =
                        "Databinding: Geforderter Typ nicht gefunden! Databinding = $it. Stack = $stack"
                    Bugfender.e(stack.TAG,  "$errorMessage")
                    throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $it. Stack = $stack")
                }
                resolvedObject
            }
        } as? String
        // Shares the default with meterFuseMaxValues, so without bindings both drop-downs offer "6
        // A" through "355 A".
        meterFuseMinValues =
            (meterFuseMinValuesRaw?.split("|")?.map { it.trim() }).default_(meterFuseValuesDefault)

        // Reads the typeSecurityValues key, but the result feeds typeValues.
        var typeValuesRaw = data.get(DATABINDING_KEY_TYPE_SECURITY_VALUES)
        typeValuesRaw = typeValuesRaw?.let {
            if (it.contains(" ") || !it.contains(".")) {
                typeValuesRaw
            } else {
                val resolvedObject = when {
                    it.startsWith(".") ->stack.getFromObject(it)
                    else -> {
                        if(it.first().isUpperCase() && !it.contains(".")) {
                            // 1. gesuchte Objekt suchen oberstes!
                            val hidingObject = stack.stack.lastOrNull{obj -> obj.javaClass.simpleName.equals(it, ignoreCase = true) }
                                ?: run {
                                    val errorMessage =
                                        "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig?" +
                                                " Databinding = $it. Stack = $stack"
                                    Bugfender.e(stack.TAG,  "$errorMessage")
                                    throw DatabindingException("Databinding falsch. #1")
                                }
                            return@let hidingObject as? String
                        }
                        //1. gesuchten Klassenname ermitteln
                        val className = it.substringBefore(".")
                        //2. gesuchte Objekt suchen, von unten startend
                        val hidingObject = stack.stack.asReversed().find{obj -> obj.javaClass.simpleName.equals(className, ignoreCase = true) } ?: run {
                            val errorMessage =
                                "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig?" +
                                        " Databinding = $it. Stack = $stack"
                            Bugfender.e(stack.TAG,  "$errorMessage")
                            throw DatabindingException("Databinding falsch. $className nicht gefunden.  #2")
                        }
                        //3. von gefundenen Objekt nun entsprechendes Objekt zurückgeben
                        stack.getFromObject(it.replaceFirst(className,""), hidingObject)
                    }
                }
                if (resolvedObject != null && resolvedObject !is String) {
                    val errorMessage =
                        "Databinding: Geforderter Typ nicht gefunden! Databinding = $it. Stack = $stack"
                    Bugfender.e(stack.TAG,  "$errorMessage")
                    throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $it. Stack = $stack")
                }
                resolvedObject
            }
        } as? String
        // Split on "|" and combined with the three type defaults through default_.
        typeValues =
            (typeValuesRaw?.split("|")?.map { it.trim() }).default_(typeValuesDefault)

        //auszublendende Felder (per ID) verstecken
        fieldsToHide?.let {
            // Hiding runs before any values are written, and the fields still receive their values
            // below. An empty or null fieldsToHide skips this loop.
            for(fieldId in it)
                // Each entry must parse as an Int. "x" gives null and is skipped, and an ID
                // missing from viewMap is skipped by the safe call. Only matching views get
                // changeVisibility(false).
                fieldId.toIntOrNull()?.let { fieldIdInt -> view.viewMap[fieldIdInt]?.changeVisibility(false)}
        }

        // From here on, each text field gets its matching DeviceLocation property, with no further
        // checks.
        view.meteringPointPosition.etInput.setText(deviceLocation.meteringPointPosition)
        view.meterReadingInfo.etInput.setText(deviceLocation.meterReadingInfo)
        view.forecastBasis.etInput.setText(deviceLocation.forecastBasis)
        view.loadProfile.etInput.setText(deviceLocation.loadProfile)
        // connectionPower is turned into text with toString before it is set.
        view.connectionPower.etInput.setText(deviceLocation.connectionPower.toString())

        // The drop-down receives the resolved option list together with the value currently stored
        // on the DeviceLocation.
        view.serviceSecurity.setDropDownData(serviceSecurityValues, deviceLocation.serviceSecurity)

        // pointOfConsumption may be null. In that case all three of its fields receive null.
        view.pointOfConsumptionName.etInput.setText(deviceLocation.pointOfConsumption?.name)
        view.pointOfConsumptionDescription.etInput.setText(deviceLocation.pointOfConsumption?.description)
        view.pointOfConsumptionApartmentNo.etInput.setText(deviceLocation.pointOfConsumption?.apartmentNo)

        // baNo, no and name fill the first three identification fields. The name property goes to
        // the field called bezeichnung.
        view.baNo.etInput.setText(deviceLocation.baNo)
        view.no.etInput.setText(deviceLocation.no)
        view.bezeichnung.etInput.setText(deviceLocation.name)
        // building, floor and orientation each pair their own resolved list with the stored value.
        view.building.setDropDownData(buildingValues, deviceLocation.building)
        view.floor.setDropDownData(floorValues, deviceLocation.floor)
        view.orientation.setDropDownData(orientationValues, deviceLocation.orientation)
        // The remaining text fields are position, keyNo, keyInfo and description.
        view.position.etInput.setText(deviceLocation.position)
        view.keyNo.etInput.setText(deviceLocation.keyNo)
        view.keyInfo.etInput.setText(deviceLocation.keyInfo)
        // description is the last text field. Only drop-downs follow.
        view.description.etInput.setText(deviceLocation.description)

        // The max drop-down takes meterFuseMaxValues, while meterFuseProtectionValue takes the min
        // list.
        view.meterFuseProtectionMaxValue.setDropDownData(meterFuseMaxValues, deviceLocation.meterFuseProtectionMaxValue)
        view.meterFuseProtectionValue.setDropDownData(meterFuseMinValues, deviceLocation.meterFuseProtectionValue)
        // The type drop-down uses typeValues, which came from the typeSecurityValues key.
        view.type.setDropDownData(typeValues, deviceLocation.type)
    }
}
