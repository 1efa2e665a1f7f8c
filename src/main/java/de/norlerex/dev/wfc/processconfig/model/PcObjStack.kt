/*
 * Keeps a stack of the objects currently in scope, with the order at the bottom, and resolves
 * string databindings against it to read values, write values and look up types. Objects are added
 * with pushNewEntry and removed or swapped with removeLatestElement and replaceLatest. Lookups
 * search from the newest entry down, so the most recently pushed object of a class wins. A
 * databinding takes one of three forms. A leading dot walks a path from the top object. A bare
 * capitalised name selects a whole object by its class's simple name. "Name.path" walks the path
 * from the newest object whose simple name equals Name, ignoring case. Each path segment is
 * resolved with getWithDatabinding, the final type with getDataType and writes with set, and
 * failed lookups are logged and raised as DatabindingException or ProcessConfigException.
 */
package de.norlerex.dev.wfc.processconfig.model

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.gui.components.util.ComponentDatabindingException
import de.norlerex.dev.wfc.model.Checklist
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.manager.getDataType
import de.norlerex.dev.wfc.processconfig.manager.getWithDatabinding
import de.norlerex.dev.wfc.processconfig.manager.set
import java.util.Stack

/**
 * As a data class, equals, hashCode and copy use only order; the stack is not part of equality,
 * and copy() starts a new stack holding just the order.
 */
data class PcObjStack(
    val order: Order,
) {
    /**
     * A fresh instance holds exactly one element, the order, so top-based lookups such as peek and
     * lastElement have something to return until that element is popped.
     */
    val stack = Stack<Any>().apply { push(order) }

    /**
     * Pops the top and pushes obj in its place, so the depth stays the same; on an empty stack the
     * pop throws EmptyStackException before anything is pushed.
     */
    fun replaceLatest(obj: Any) {
        stack.pop()
        stack.push(obj)
    }

    /**
     * Uses an is-check, so subclasses and interface implementations count, unlike the lookups
     * below that compare simple class names.
     */
    inline fun <reified T> contains(): Boolean {
        return stack.any { it is T }
    }

    /**
     * Looks only at the top element and gives null when it is not a T; it does not search deeper.
     */
    inline fun <reified T> peek(): T? {
        return stack.peek() as? T
    }

    /**
     * Stack.push returns its argument, so the caller gets obj back.
     */
    fun pushNewEntry(obj: Any): Any {
        return stack.push(obj)
    }

    /**
     * Resolves varName in the three databinding forms and requires the result to be a list; null
     * elements are dropped, and a null result gives an empty list.
     */
    fun getLastElementAsListOrEmpty(varName: String): List<Any> {
        val obj = when {
            // 1 --> Absolute variable

            varName.startsWith(".") -> getFromObject(varName)

            // 2 --> "this" als Databinding
            // Objectname --> Klasse (ohne Kleinschreibung)

            varName.first().isUpperCase() && !varName.contains(".") -> {
                // Searches newest first and matches the class's simple name ignoring case. This
                // branch returns directly, so a matching object that is not a List yields an empty
                // list instead of reaching the type check below.
                val thisObj = stack.asReversed().firstOrNull { it::class.java.simpleName.equals(varName, true) }
                if (thisObj == null) {
                    val msg = "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = $varName. Stack = $this"
                    Bugfender.e("${this.getTAG()}", "$msg")
                    throw DatabindingException("Databinding falsch. #1")
                }
                return (thisObj as? List<*>)
                    ?.filterNotNull()
                    ?: listOf()
            }

            // 3 --> mit "root" Objekt
            // Objectname --> Klasse (ohne Kleinschreibung),
            // z. B. "PcOrder.name"

            else -> {
                // For "PcOrder.items" the root name is "PcOrder", so the newest object of a class
                // named PcOrder (in any case) is used.
                val rootObjectName = varName.substringBefore(".")
                val rootObject = stack.asReversed().firstOrNull { obj -> obj::class.java.simpleName.equals(rootObjectName, true) }

                if (rootObject == null) {
                    val msg = "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? " +
                        "Databinding = $varName. Stack = $this"
                    Bugfender.e("${this.getTAG()}", "$msg")
                    throw DatabindingException("Databinding falsch. $rootObjectName nicht gefunden. " +
                        " #2")
                }
                // Because the root name is the prefix, replaceFirst leaves ".items", which is the
                // leading-dot form getFromObject requires.
                getFromObject(varName.replaceFirst(rootObjectName, ""), rootObject)
            }
        }

        // Only non-null, non-list results are rejected; null passes and becomes an empty list.
        if (obj !is List<*> && obj != null) {
            val msg = "Databinding: Geforderter Typ nicht gefunden! Databinding = $varName. Stack = $this"
            Bugfender.e("${this.getTAG()}", "$msg")
            throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!" +
                "Databinding = $varName. Stack = $this")
        }
        return (obj as? List<*>)?.filterNotNull() ?: emptyList()
    }

    /**
     * Can pop the order itself, after which the stack is empty and top-based lookups throw.
     */
    fun removeLatestElement(): Any {
        return stack.pop()
    }

    inline fun <reified T> getFirstMatchingObj(): T? {
       // Matches on the exact simple class name, not on is, so a subclass of T is not found. The
       // cast to the reified T? is checked, so an object of a same-named class from another
       // package would fail with ClassCastException.
       return stack.asReversed().firstOrNull { it::class.java.simpleName == T::class.java.simpleName } as T?
    }

    @Throws(ProcessConfigException::class)
    inline fun <reified T> getFirstMatchingObjRequired(): T {
        // Same search as getFirstMatchingObj, but a missing match throws ProcessConfigException
        // with the stack contents.
        return stack.asReversed().firstOrNull { it::class.java.simpleName == T::class.java.simpleName } as T?
            ?: throw ProcessConfigException("Class (${T::class.java.simpleName}) nicht auf Stack gefunden! Stack: $this")
    }

    @Throws(ProcessConfigException::class)
    fun <T> getFirstMachingObjForJava(objToSearch: Any): T {
        // Only the class of objToSearch is used, never its value. T is not reified, so the cast is
        // unchecked and a wrong T only fails where the caller uses the result.
        return stack.asReversed().firstOrNull { it::class.java.simpleName == objToSearch::class.java.simpleName } as? T
            ?: throw ProcessConfigException("Class (${objToSearch::class.java.simpleName}) nicht auf Stack gefunden! Stack: $this")
    }

    fun getFirstChecklist(): Checklist {
        // Uses an is-check, so any Checklist subclass matches; the newest one is returned.
        return stack.asReversed().firstOrNull { it is Checklist } as? Checklist
            ?: throw ProcessConfigException("Class (Checklist) nicht auf Stack gefunden! Stack: $this")
    }

    /**
     * Werte mit Leerzeichen oder ohne Punkt werden direkt als Wert zurückgegeben,
     * außer "isVarOnly" ist gesetzt. Dann wird der Wert immer als Databinding aufgelöst.
     */
    @Throws(ProcessConfigException::class)
    inline fun <reified D> getWithDatabindingMap(
        databindingMap: DatabindingMap,
        databindingKey: String,
        required: Boolean = false,
        isVarOnly: Boolean = false,
    ): D? {
        // A missing key gives null unless required is set, in which case a ProcessConfigException
        // is thrown.
        val databinding = databindingMap[databindingKey]
        // Kein Databinding in der Map -> null (bzw. Exception, wenn required)
        if (databinding == null) {
            if (required) {
                Bugfender.d("${this.getTAG()}", "Databinding nicht gefunden für $databindingKey")
                throw ProcessConfigException("Databinding nicht gefunden für $databindingKey")
            }
            return null
        } else if (isVarOnly || (!databinding.contains(" ") && databinding.contains("."))) {
            // Reached for values such as ".name" or "PcOrder.name", and for every value when
            // isVarOnly is set; "Kunde Nr. 5" (space) and "Status" (no dot) are otherwise returned
            // as literals.
            val absObj = when {
                // 1 --> Absolute variable

                databinding.startsWith(".") -> getFromObject(databinding)

                // 2 --> "this" als Databinding
                // Objectname --> Klasse (ohne Kleinschreibung)

                databinding.first().isUpperCase() && !databinding.contains(".") -> return (stack.asReversed().firstOrNull { it::class.java.simpleName.equals(databinding, true) } ?: run {
                    val msg = "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = $databinding. Stack = $this"
                    Bugfender.e("${this.getTAG()}", "$msg")
                    throw DatabindingException("Databinding falsch. #1")
                }) as D?

                // 3 --> mit "root" Objekt
                // Objectname --> Klasse (ohne Kleinschreibung),
                // z. B. "PcOrder.name"

                else -> {
                    val rootObjectName = databinding.substringBefore(".")
                    val rootObject = stack.asReversed().firstOrNull { obj -> obj::class.java.simpleName.equals(rootObjectName, true) }

                    if (rootObject == null) {
                        val msg = "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? " +
                            "Databinding = $databinding. Stack = $this"
                        Bugfender.e("${this.getTAG()}", "$msg")
                        throw DatabindingException("Databinding falsch. $rootObjectName nicht gefunden. " +
                            " #2")
                    }
                    getFromObject(databinding.replaceFirst(rootObjectName, ""), rootObject)
                }
            }
            // D is reified, so this is a real type test; null passes, so a path that ends in null
            // returns null without error.
            if (absObj !is D?) {
                val msg = "Databinding: Geforderter Typ nicht gefunden! Databinding = $databinding. Stack = $this"
                Bugfender.e("${this.getTAG()}", "$msg")
                throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!" +
                    "Databinding = $databinding. Stack = $this")
            }
            return absObj as D?
        } else {
            // The literal comes back as the configured string itself; it is not converted to D.
            return databinding as D?
        }
    }

    @Throws(ProcessConfigException::class)
    inline fun <reified D> getWithDatabindingMap(
        databindingMap: DatabindingMap,
        databindingKey: String,
        objectAlternative: D,
    ): D? {

        // Same resolution as the overload above, without isVarOnly or required. A missing key or a
        // path that resolves to null gives objectAlternative, but a literal value is still
        // returned as the string.
        val databinding = databindingMap[databindingKey]
        // Map is null   -> Alternativobjekt nehmen
        if (databinding == null) {
            return objectAlternative
        } else if (!databinding.contains(" ") && databinding.contains(".")) {
            val absObj = when {
                // 1 --> Absolute variable

                databinding.startsWith(".") -> getFromObject(databinding)

                // 2 --> "this" als Databinding
                // Objectname --> Klasse (ohne Kleinschreibung)

                databinding.first().isUpperCase() && !databinding.contains(".") -> return (stack.asReversed().firstOrNull { it::class.java.simpleName.equals(databinding, true) } ?: run {
                    val msg = "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = $databinding. Stack = $this"
                    Bugfender.e("${this.getTAG()}", "$msg")
                    throw DatabindingException("Databinding falsch. #1")
                }) as D? ?: objectAlternative

                // 3 --> mit "root" Objekt
                // Objectname --> Klasse (ohne Kleinschreibung),
                // z. B. "PcOrder.name"

                else -> {
                    val rootObjectName = databinding.substringBefore(".")
                    val rootObject = stack.asReversed().firstOrNull { obj -> obj::class.java.simpleName.equals(rootObjectName, true) }

                    if (rootObject == null) {
                        val msg = "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? " +
                            "Databinding = $databinding. Stack = $this"
                        Bugfender.e("${this.getTAG()}", "$msg")
                        throw DatabindingException("Databinding falsch. $rootObjectName nicht gefunden. " +
                            " #2")
                    }
                    getFromObject(databinding.replaceFirst(rootObjectName, ""), rootObject)
                }
            }
            if (absObj !is D?) {
                val msg = "Databinding: Geforderter Typ nicht gefunden! Databinding = $databinding. Stack = $this"
                Bugfender.e("${this.getTAG()}", "$msg")
                throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!" +
                    "Databinding = $databinding. Stack = $this")
            }
            // The type check above lets null through, so objectAlternative replaces a null result
            // here.
            return absObj as D? ?: objectAlternative
        } else {
            return databinding as D?
        }
    }

    @Throws(ComponentDatabindingException::class, ProcessConfigException::class)
    inline fun <reified D> getWithDatbindingMapRequired(
        databindingMap: DatabindingMap,
        databindingKey: String,
        isVarOnly: Boolean = false,
    ): D {
        // Never returns null. A missing key throws ProcessConfigException, and a path that
        // resolves to null throws ComponentDatabindingException with the map contents.
        val databinding = databindingMap[databindingKey]
        // Map is null   -> Exception
        if (databinding == null) {
            val msg = "Databinding nicht gefunden für $databindingKey"
            Bugfender.d("${this.getTAG()}", "$msg")
            throw ProcessConfigException("Databinding nicht gefunden für $databindingKey")
        }
        // Same literal rule as getWithDatabindingMap: with isVarOnly unset, a value with a space
        // or without a dot is returned as the string itself.
        if (!isVarOnly && (databinding.contains(" ") || !databinding.contains("."))) {
            return databinding as D
        } else {
            val autoObj = when {
                // 1 --> Absolute variable

                databinding.startsWith(".") -> getFromObject(databinding)

                // 2 --> "this" als Databinding
                // Objectname --> Klasse (ohne Kleinschreibung)

                databinding.first().isUpperCase() && !databinding.contains(".") -> return (stack.asReversed().firstOrNull { it::class.java.simpleName.equals(databinding, true) }
                    ?: run {
                        val msg = "Gesuchtes Objekt (this) nicht " +
                            "gefunden. Databinding in PC richtig? " +
                            "Databinding = $databinding. " +
                            "Stack = $this"
                        Bugfender.e("${this.getTAG()}", "$msg")
                        throw DatabindingException("Databinding falsch. #1")
                    }) as D

                // 3 --> mit "root" Objekt
                // Objectname --> Klasse (ohne Kleinschreibung),
                // z. B. "PcOrder.name"

                else -> {
                    val rootObjectName = databinding.substringBefore(".")
                    val rootObject = stack.asReversed().firstOrNull { obj -> obj::class.java.simpleName.equals(rootObjectName, true) }

                    if (rootObject == null) {
                        val msg = "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? " +
                            "Databinding = $databinding. Stack = $this"
                        Bugfender.e("${this.getTAG()}", "$msg")
                        throw DatabindingException("Databinding falsch. $rootObjectName nicht gefunden. " +
                            " #2")
                    }
                    getFromObject(databinding.replaceFirst(rootObjectName, ""), rootObject)
                }
            }
            // A null result passes this check and is rejected afterwards with the key and the map
            // dump.
            if (autoObj !is D?) {
                val msg = "Databinding: Geforderter Typ nicht gefunden! Databinding = $databinding. Stack = $this"
                Bugfender.e("${this.getTAG()}", "$msg")
                throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!" +
                    "Databinding = $databinding. Stack = $this")
            }
            return autoObj as D?
                ?: throw ComponentDatabindingException(
                    "Daten auf Stack mit Databinding nicht gefunden oder null! (key = $databindingKey; " +
                        "${databindingMap.getMapAsStringForLog()})",
                )
        }
    }

    @Throws(ProcessConfigException::class)
    inline fun <reified D> getWithRawDatabinding(databinding: String): D? {
        val obj = when {
            // 1 --> Absolute variable

            databinding.startsWith(".") -> getFromObject(databinding)

            // 2 --> "this" als Databinding
            // Objectname --> Klasse (ohne Kleinschreibung)

            databinding.first().isUpperCase() && !databinding.contains(".") -> return (stack.asReversed().firstOrNull { it::class.java.simpleName.equals(databinding, true) }
                ?: run {
                    val msg = "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = $databinding. Stack = $this"
                    Bugfender.e("${this.getTAG()}", "$msg")
                    throw DatabindingException("Databinding falsch. #1")
                }) as D?

            // 3 --> mit "root" Objekt
            // Objectname --> Klasse (ohne Kleinschreibung),
            // z. B. "PcOrder.name"

            else -> {
                val rootObjectName = databinding.substringBefore(".")
                val rootObject = stack.asReversed().firstOrNull { obj -> obj::class.java.simpleName.equals(rootObjectName, true) }

                if (rootObject == null) {
                    val msg = "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? " +
                        "Databinding = $databinding. Stack = $this"
                    Bugfender.e("${this.getTAG()}", "$msg")
                    throw DatabindingException("Databinding falsch. $rootObjectName nicht gefunden. " +
                        " #2")
                }
                getFromObject(databinding.replaceFirst(rootObjectName, ""), rootObject)
            }
        }
        if (obj !is D?) {
            val msg = "Databinding: Geforderter Typ nicht gefunden! Databinding = $databinding. Stack = $this"
            Bugfender.e("${this.getTAG()}", "$msg")
            throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!" +
                "Databinding = $databinding. Stack = $this")
        }
        return obj as D?
    }

    /**
     * Liefert das Objekt auf dem Stack, auf das sich das Databinding bezieht,
     * ohne den restlichen Pfad aufzulösen.
     */
    private fun getRequieredObjectFromDatabinding(databinding: String): Any? {
        return when {
            // The leading-dot form always starts at the top element.
            databinding.startsWith(".") -> stack.lastElement()

            databinding.first().isUpperCase() && !databinding.contains(".") -> stack.asReversed().firstOrNull { it::class.java.simpleName.equals(databinding, true) }
                ?: run {
                    val msg = "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = $databinding. Stack = $this"
                    Bugfender.e("${this.getTAG()}", "$msg")
                    throw DatabindingException("Databinding falsch. #3")
                }

            else -> {
                val rootObjectName = databinding.substringBefore(".")
                val rootObject = stack.asReversed().firstOrNull { obj -> obj::class.java.simpleName.equals(rootObjectName, true) }

                if (rootObject == null) {
                    val msg = "#2 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? " +
                        "Databinding = $databinding. Stack = $this"
                    Bugfender.e("${this.getTAG()}", "$msg")
                    throw DatabindingException("Databinding falsch. $rootObjectName nicht gefunden. #4")
                }
                rootObject
            }
        }
    }

    /**
     * Kotlin-only reified casts are not available here, so D is unchecked and a type mismatch
     * shows up only at the caller. A missing key is logged at debug level and gives null.
     */
    fun <D> getForJava(
        databindingMap: DatabindingMap,
        databindingKey: String,
        isVarOnly: Boolean = false,
    ): D? {
        val databinding = databindingMap[databindingKey]
        // Map is null   -> null
        if (databinding == null) {
            Bugfender.d("${this.getTAG()}", "Databinding nicht gefunden für $databindingKey")
            return null
        }
        // Same literal rule as the other getters: a space or no dot returns the raw string unless
        // isVarOnly is set.
        if (!isVarOnly && (databinding.contains(" ") || !databinding.contains("."))) {
            return databinding as? D
        } else if (databinding.startsWith(".")) {
            return getFromObject(databinding) as D?
        } else {
            // There is no separate case for a bare class name; anything without a leading dot is
            // split into a root name and a path.
            val objectName = databinding.substringBefore(".")
            val autoObj = stack.asReversed().firstOrNull { it::class.java.simpleName.equals(objectName, true) }
                ?: run {
                    val msg = "#3 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? " +
                        "Databinding = $databinding. Stack = $this"
                    Bugfender.e("${this.getTAG()}", "$msg")
                    throw DatabindingException("Databinding falsch. $objectName nicht gefunden. #5")
                }
            return getFromObject(databinding.replaceFirst(objectName, ""), autoObj) as D?
        }
    }

    /**
     * Gives the type of the last segment without reading its value. A missing key throws, and
     * there is no literal rule, so every value is treated as a databinding.
     */
    fun getDataTypeOnly(
        databindingMap: DatabindingMap,
        databindingKey: String,
    ): Class<*>? {
        val databinding = databindingMap[databindingKey]
        // Map is null   -> Exception
        if (databinding == null) {
            Bugfender.d(
                "${this.getTAG()}",
                "Databinding nicht gefunden für $databindingKey",
            )
            throw ProcessConfigException(
                "Databinding nicht gefunden für $databindingKey",
            )
        }
        return when {
            // 1 --> Absolute variable
            databinding.startsWith(".") -> {

                // For ".customer.name", parts is [customer, name]; the top object is resolved to
                // its customer, and then getDataType(customer, "name") gives the result.
                val parts = databinding.split(".").filter { it.isNotBlank() }
                // The walk starts from the top element, as in getFromObject.
                var current: Any? = stack.lastElement()
                var result: Class<*>? = null

                // Arbeitet alle Schritte des Databindings ab bis zum Ende
                parts.forEachIndexed { index, funName ->

                    // Beim letzten Teil wird nur noch der Datentyp ermittelt
                    if (index == parts.size - 1) {
                        // Only the last segment asks for a type; if an earlier step gave null, the
                        // result stays null.
                        result = current?.let { getDataType(it, funName) }
                    }
                    else {
                        current = current?.let { getWithDatabinding(it, funName) }
                    }
                }
                result
            }

            else -> {
                // 2 --> mit "root" Objekt
                // Objectname --> Klasse (ohne Kleinschreibung),
                // z. B. "PcOrder.name"

                val objectName = databinding.substringBefore(".")
                val autoObj = stack.asReversed().firstOrNull { it::class.java.simpleName.equals(objectName, true) }
                    ?: run {
                        val msg = "#4 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? " +
                            "Databinding = $databinding. Stack = $this"
                        Bugfender.e("${this.getTAG()}", "$msg")
                        throw DatabindingException("#5 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? " +
                            "Databinding = $databinding. Stack = $this")
                    }
                // For "PcOrder.customer.name" this yields [customer, name] starting at the PcOrder
                // object. A value with no dot becomes an empty list, which leaves the result null.
                val parts = databinding
                    .replaceFirst(objectName, "")
                    .split(".")
                    .filter { it.isNotBlank() }
                var current: Any? = autoObj
                var result: Class<*>? = null

                parts.forEachIndexed { index, funName ->
                    if (index == parts.size - 1) {
                        result = current?.let { getDataType(it, funName) }
                    }
                    else {
                        current = current?.let { getWithDatabinding(it, funName) }
                    }
                }
                result
            }
        }
    }

    /**
     * Writes objectToSet at the end of the databinding path. A missing key throws, but a missing
     * root object is only logged and nothing is written, unlike the getters, which throw.
     */
    fun <D> setWithDatabindingMap(
        databindingMap: DatabindingMap,
        databindingKey: String,
        objectToSet: D,
    ) {
        val databinding = databindingMap[databindingKey]
        // Map is null   -> Exception
        if (databinding == null) {
            Bugfender.e("${this.getTAG()}", "Databinding nicht gefunden für $databindingKey")
            throw ProcessConfigException("Databinding nicht gefunden für $databindingKey")
        }
        if (databinding.startsWith(".")) {
            // The leading-dot form writes along a path that starts at the top element.
            setFromObject(databinding, objectToSet = objectToSet)
            return
        }
        val objectName = databinding.substringBefore(".")
        val autoObj = stack.asReversed().firstOrNull { it::class.java.simpleName.equals(objectName, true) }
            ?: run {
                val msg = "#6 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? " +
                    "Databinding = $databinding. Stack = $this"
                Bugfender.e("${this.getTAG()}", "$msg")
                // run is inline, so this return leaves setWithDatabindingMap itself and the
                // setFromObject call below is skipped.
                return
            }
        setFromObject(databinding.replaceFirst(objectName, ""), autoObj, objectToSet)
    }

    /**
     * The default sourceObject is evaluated at each call, so it is the current top of the stack.
     * Each segment after the leading dot is one getWithDatabinding step on the previous result.
     */
    fun getFromObject(
        databinding: String,
        sourceObject: Any = stack.lastElement(),
    ): Any? {
        // Callers strip the root name first, for example turning "PcOrder.name" into ".name", so
        // anything without a leading dot is a misuse.
        if (!databinding.startsWith(".")) {
            throw IllegalArgumentException("Das Databinding muss mit einem Punkt starten! (${databinding}) #1")
        }
        val parts = databinding
            .split(".")
            .filter { it.isNotBlank() }

        var current: Any? = sourceObject

        // Once a step yields null, the remaining steps are skipped through the safe call, and null
        // is returned.
        parts.forEach { funName ->
            current = current?.let { getWithDatabinding(it, funName) }
        }

        // A null result is only printed to standard output, not logged or thrown, because a null
        // field can be a valid value.
        if (current == null) {
            val msg =
                "Gesuchtes Objekt ist null. Warum? Kann Ok sein, wenn Variable einfach null ist. Databinding = $databinding. Stack = $this"

            println("Debug-${this.getTAG()} --> $msg")
        }
        return current
    }

    /**
     * Walks every segment except the last, then hands the last segment to set as the name of the
     * field to write on the holder object.
     */
    private fun <D> setFromObject(
        databinding: String,
        sourceObject: Any? = stack.lastElement(),
        objectToSet: D,
    ) {
        if (!databinding.startsWith(".")) {
            throw IllegalArgumentException("Das Databinding muss mit einem Punkt starten! (${databinding}) #2")
        }
        val parts = databinding
            .split(".")
            .filter { it.isNotBlank() }

        // Arbeitet alle Schritte des Databindings ab bis vor den letzten Teil
        var tempObj: Any? = sourceObject
        // For ".a.b.c", i=0 resolves a, i=1 resolves b, and at i=2 the loop breaks, so set(holder,
        // "c", value) runs. For ".c", it breaks at once and writes on the source object.
        var i = 0

        do {

            // Der letzte Teil ist das zu setzende Feld
            if (i >= parts.size - 1) break
            val funName = parts[i]
            tempObj?.run { tempObj = getWithDatabinding(this, funName) }
            i++
        }
        // The loop also ends early when an intermediate step gives null.
        while (tempObj != null)

        // A null holder is logged as a warning and the write is skipped without an exception.
        if (tempObj == null) {
            val msg =
                "Gesuchtes Objekt für set ist null. Warum? Databinding = $databinding. Stack = $this"
            Bugfender.w("${this.getTAG()}", "$msg")
            return
        }

        set(tempObj!!, parts.last(), objectToSet)
    }


    /**
     * Finds a getter on the root object, not on the object at the end of the path. For
     * "PcOrder.name" it looks for getName or isName on the newest PcOrder, and for ".a.b" it looks
     * for getB on the top element. A missing key gives null.
     */
    fun getTypeOfDatabinding(databindingMap: DatabindingMap, databindingKey: String): Class<*>? {
        val databinding = databindingMap[databindingKey]
            ?: return null

        val fieldName = databinding
            .substringAfterLast(".")
            .replaceFirstChar { it.uppercase() }

        val tempObj = getRequieredObjectFromDatabinding(databinding)
            ?: return null

        // Class.methods lists the public methods, inherited ones included, and only zero-argument
        // methods count. If both getX and isX exist, whichever comes first in that list wins.
        val method = tempObj::class.java.methods.firstOrNull { m ->
            m.parameterCount == 0 && (
                m.name == "get$fieldName" ||
                    m.name == "is$fieldName"
                )
        }
        // Gives null when no matching getter exists.
        return method?.returnType
    }

    override fun toString(): String {
        // Lists the simple class names from bottom to top, for example "Order, Checklist"; this is
        // the "Stack = ..." text in the error messages.
        return stack.joinToString { it::class.java.simpleName }
    }

    inline fun <reified T> getAllTypesOnStack(): List<T> {
        // Unlike the other lookups, this one iterates bottom to top, so the oldest match comes
        // first, and it uses is-checks rather than class names.
        return stack.filterIsInstance<T>()
    }
}
