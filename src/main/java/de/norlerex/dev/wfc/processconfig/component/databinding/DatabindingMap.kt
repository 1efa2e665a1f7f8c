/*
 * Wraps a read-only map from binding keys to raw string values and interprets those values in
 * several ways. It supports plain and required lookups, boolean parsing, and catalog selection by
 * a numeric suffix. getAsBooleanOrDatabinding tags each raw value with Result: either a boolean
 * literal, or a path that is resolved against objects on a PcObjStack. Failures are logged through
 * Bugfender and raised as DatabindingException or ProcessConfigException.
 */
package de.norlerex.dev.wfc.processconfig.component.databinding

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.enums.CatalogType
import de.norlerex.dev.wfc.gui.components.util.ComponentDatabindingException
import de.norlerex.dev.wfc.model.Catalog
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.services.CatalogService

/**
 * Hält die Binding-Daten und stellt die verschiedenen Bindings bereit.
 */
data class DatabindingMap(
    private val initialMapData: Map<String, String> = emptyMap(),
) {

    operator fun get(databindingKey: String): String? {
        return initialMapData[databindingKey]
    }

    fun has(databindingKey: String): Boolean {
        // The map's values are non-nullable, so this is false only for an absent key. A key mapped
        // to an empty string still counts as present.
        return initialMapData[databindingKey] != null
    }

    fun getRequired(databindingKey: String): String {
        return get(databindingKey)
            ?: throw ComponentDatabindingException("Databdinding-Key nicht gefunden aber zwingend benötigt! (Key = $databindingKey)")
    }

    fun getAsBoolean(databindingKey: String, nullCase: Boolean = false): Boolean {
        val isActivated: Boolean = initialMapData[databindingKey]?.let {
            // "1" and "true" (in any case) give true. Any other text, such as "0" or "yes", gives
            // false. An absent key yields nullCase.
            it == "1" || it.toBoolean()
        } ?: nullCase
        return isActivated
    }

    fun getAsBooleanOrDatabinding(
        databindingKey: String,
        stack: PcObjStack,
        defaultValue: Boolean = false
    ): Boolean {
        // An absent key returns defaultValue without touching the stack.
        val data = initialMapData[databindingKey] ?: return defaultValue
        val result = if (data == "1") {
            Result.Boolean(true)
        } else if (data == "0") {
            Result.Boolean(false)
        } else {
            // After "1" and "0", only "true" or "false" in any letter case count as literals, so
            // "TRUE" gives true. Text such as "yes" becomes a Result.String and is resolved as a
            // path.
            data.lowercase().toBooleanStrictOrNull()?.let {
                Result.Boolean(it)
            } ?: run {
                Result.String(data)
            }
        }
        return when (result) {
            is Result.Boolean -> result.data
            is Result.String -> {
                val obj: Any? = if (!result.data.startsWith(".")) {
                    // An uppercase first letter with no dot names a stack object directly.
                    // findLast picks the most recently pushed object whose class simple name
                    // matches, ignoring case.
                    if (result.data.first().isUpperCase() && !result.data.contains(".")) {
                        // Databinding benennt direkt ein Objekt im Stack (this)
                        val thisObj =
                            stack.stack.findLast { it.javaClass.simpleName.equals(result.data, ignoreCase = true) }
                        if (thisObj == null) {
                            val msg =
                                "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = ${result.data}. Stack = $stack"
                            Bugfender.e(stack.TAG, msg)
                            throw DatabindingException("Databinding falsch. #1")
                        }
                        // This returns from the whole function, skipping the type check further
                        // down. A matched object that is not a Boolean silently yields
                        // defaultValue.
                        return thisObj as? Boolean ?: defaultValue
                    } else {
                        // Erster Teil benennt das Objekt im Stack, der Rest ist der Pfad darin,
                        // also bspw. @UcCompJobcardArt.yes
                        val firstPart = result.data.substringBefore(".")
                        // For "UcCompJobcardArt.yes", firstPart is "UcCompJobcardArt". A name
                        // without a dot but starting in lowercase also lands here, with the whole
                        // string as firstPart.
                        val fromClass =
                            stack.stack.findLast { it.javaClass.simpleName.equals(firstPart, ignoreCase = true) }
                        if (fromClass == null) {
                            val msg =
                                "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? Databinding = ${result.data}. Stack = $stack"
                            Bugfender.e(stack.TAG, msg)
                            throw DatabindingException("Databinding falsch. $firstPart nicht gefunden.  #2")
                        }

                        // replaceFirst strips the leading object name, leaving the path inside it:
                        // "UcCompJobcardArt.yes" becomes ".yes".
                        stack.getFromObject(
                            result.data.replaceFirst(firstPart, ""),
                            fromClass
                        )
                    }
                } else {
                    // A leading dot lets the stack resolve the path itself, without a start
                    // object.
                    stack.getFromObject(result.data)
                }

                // A null result falls through to defaultValue. Any non-Boolean value is an error.
                if (obj != null && obj !is Boolean) {
                    val msg =
                        "Databinding: Geforderter Typ nicht gefunden! Databinding = ${result.data}. Stack = $stack"
                    Bugfender.e(stack.TAG, msg)
                    throw ProcessConfigException(
                        "Databinding: Geforderter Typ nicht gefunden!" +
                                "Databinding = ${result.data}. Stack = $stack"
                    )
                }

                obj as? Boolean ?: defaultValue
            }
        }
    }

    fun getAsCatalogRequired(catalog: String): Catalog {
        // The integer after the first dot selects the catalog: "Catalog.3" gives 3, which maps to
        // INSTALL_REASON. A missing or non-numeric part gives null and reaches the error branch.
        val id = catalog.split(".").getOrNull(1)?.toIntOrNull()
        return when (id) {
            1 -> CatalogService.getInstance().getCatalogByType(CatalogType.BRANCH)
            2 -> CatalogService.getInstance().getCatalogByType(CatalogType.ORDER_TYPE)
            3 -> CatalogService.getInstance().getCatalogByType(CatalogType.INSTALL_REASON)
            4 -> CatalogService.getInstance().getCatalogByType(CatalogType.INSTALL_SYSTEM_INFORMATION)
            5 -> CatalogService.getInstance().getCatalogByType(CatalogType.INSTALL_FAULT)
            6 -> CatalogService.getInstance().getCatalogByType(CatalogType.OPTION)
            7 -> CatalogService.getInstance().getCatalogByType(CatalogType.INSTALL_TYPE)
            8 -> CatalogService.getInstance().getCatalogByType(CatalogType.CHECKLIST)
            9 -> CatalogService.getInstance().getCatalogByType(CatalogType.CHECKLIST_ITEM)
            else -> {
                val msg = "Katalog mit Databinding $catalog nicht gefunden! Databinding richtig?"
                Bugfender.w(TAG, msg)
                throw ProcessConfigException(msg)
            }
        }
    }

    /**
     * Builds a log string from the entries, for example {a=1, b=x} becomes "a>>1, b>>x".
     */
    fun getMapAsStringForLog() = initialMapData.toList()
        .joinToString { (t1, t2) ->
            "$t1>>$t2"
        }

    /**
     * The nested Boolean and String classes shadow the Kotlin types inside Result, so their fields
     * must use the qualified kotlin.Boolean and kotlin.String.
     */
    sealed class Result {
        data class Boolean(val data: kotlin.Boolean) : Result()
        data class String(val data: kotlin.String) : Result()
    }
}
