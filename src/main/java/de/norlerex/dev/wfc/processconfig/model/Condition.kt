/*
 * Evaluates a list of textual conditions, each made of a data binding, an operator and a literal,
 * against objects held in a PcObjStack. Each condition string is split at the first operator
 * found. The left side is resolved to a value from the stack, and the right side is parsed into
 * null, a string, a Boolean or a Double. The operator's sealed Separators type then picks the
 * comparison. All conditions must hold; an unreadable condition or one whose sides have
 * mismatching types is logged as a warning and counted as true, while a null left side under a
 * numeric operator counts as false.
 */
package de.norlerex.dev.wfc.processconfig.model

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import kotlinx.serialization.Serializable

/**
 * Conditions are checked in list order, so an earlier false condition hides any later ones.
 */
@Serializable(ConditionsSerializer::class)
data class Condition(val conditions: List<String>) {

    /**
     * Checks every condition in order, stops at the first false one and prints it; an empty list
     * yields true. Extra objects are pushed in argument order onto stack.copy() rather than onto
     * the passed stack. Without extras, the given stack is used directly.
     */
    fun conditionsAreTrue(stack: PcObjStack, vararg otherObjectToCheck: Any): Boolean {
        var newStack = stack
        if(otherObjectToCheck.isNotEmpty()) {
            newStack = stack.copy()
            otherObjectToCheck.forEach {
                newStack.pushNewEntry(it)
            }
        }
        conditions.forEach {
            val result = validate(it, newStack)
            if(!result) {
                println("Bedingung nicht erfüllt -> $it")
                return false
            }
        }
        return true
    }

    /**
     * Works like conditionsAreTrue, but each condition gets a fresh PcObjStack built from order
     * with only obj pushed onto it.
     */
    fun conditionsAreTrueWithSpecificObject(obj: Any, order: Order): Boolean {
        conditions.forEach {
            val result = validateWithSpecificObject(it, obj, order)
            if(!result) {
                println("Bedingung nicht erfüllt -> $it")
                return false
            }
        }
        return true
    }

    private fun validateWithSpecificObject(input: String, obj: Any, order: Order) : Boolean {
        val newStack = PcObjStack(order).also {
            it.pushNewEntry(obj)
        }
        return validate(input, newStack)
    }

    /**
     * Returns the result of one condition. The operators >, >=, < and <= go to the Numbers branch,
     * and == and != go to the NumbersAndStrings branch. A string with no operator is warned about
     * and treated as true.
     */
    private fun validate(input: String, stack: PcObjStack) : Boolean {
        return when(val sep = findSeparator(input)) {

            is Separators.Numbers -> { // Num
                // limit = 2 splits only at the first occurrence of the operator, so the right side
                // may contain the operator text again. Spaces around the operator are not trimmed
                // here. Example: "Order.count>=3" gives "Order.count" and "3".
                val parts = input.split(sep.type, limit = 2).let {
                    Parts(it[0], it[1])
                }
                val dataBinding = parts.objectDatabinding

                // The left side is resolved in one of three ways. A leading dot passes the whole
                // path to stack.getFromObject without naming an object. An uppercase first letter
                // with no dot names an object on the stack itself. Otherwise the text before the
                // first dot names the object and the rest is the path into it. An empty left side,
                // as in ">5", makes first() throw NoSuchElementException.
                var valAsAny = if (dataBinding.startsWith(".")) { //.databinding
                    stack.getFromObject(dataBinding).also {
                        if(it != null && it !is Any) {
                            Bugfender.e(stack.getTAG(), "Databinding: Geforderter Typ nicht gefunden! Databinding = $dataBinding. Stack = $stack")
                            throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $dataBinding. Stack = $stack")
                        }
                    }
                } else if(dataBinding.first().isUpperCase() && !dataBinding.contains(".")) { //Auf Objekt ohne . prüfen -> das Objekt selbst vom Stack nehmen
                    // Matches by simple class name, ignoring case, and takes the last matching
                    // entry of stack.stack when several share a name.
                    val found = stack.stack.lastOrNull {
                        it.javaClass.simpleName.equals(dataBinding, ignoreCase = true)
                    }
                    if(found == null) {
                        Bugfender.e(stack.getTAG(), "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = $dataBinding. Stack = $stack")
                        throw DatabindingException("Databinding falsch. #1")
                    }
                    found
                } else {
                    // Example: "Order.status" gives objectName "Order", and replaceFirst then
                    // leaves ".status", the path handed to getFromObject together with the found
                    // object. asReversed().firstOrNull picks the same last match as lastOrNull
                    // does.
                    val objectName = dataBinding.substringBefore(".")
                    val objectToPush = stack.stack.asReversed().firstOrNull {
                        it.javaClass.simpleName.equals(objectName, ignoreCase = true)
                    }
                    if(objectToPush == null) {
                        Bugfender.e(stack.getTAG(), "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? Databinding = $dataBinding. Stack = $stack")
                        throw DatabindingException("Databinding falsch. $objectName nicht gefunden.  #2")
                    }
                    stack.getFromObject(dataBinding.replaceFirst(objectName, ""), objectToPush).also {
                        if(it != null && it !is Any) {
                            Bugfender.e(stack.getTAG(), "Databinding: Geforderter Typ nicht gefunden! Databinding = $dataBinding. Stack = $stack")
                            throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $dataBinding. Stack = $stack")
                        }
                    }
                }

                when {
                    // Boxed numbers are widened through their string form: Int 3 becomes "3", then
                    // 3.0. Only a Double literal on the right is compared. A quoted string,
                    // Boolean, null or unparseable literal is logged, and the condition counts as
                    // true.
                    valAsAny is Int || valAsAny is Double || valAsAny is Float || valAsAny is Long -> {
                        val dbFloat = valAsAny.toString().toDouble()
                        val parsedParams = parts.parseParam2()
                        if(parsedParams is Double) {
                            val paramFloat = parsedParams.toDouble()
                            sep.validate(dbFloat, paramFloat)
                        } else {
                            returnErrorTrue("Num/Any passt nicht. ${parsedParams?.let{it::class.java.simpleName}}, Type = ${sep.type} String -> $input")
                        }
                    }
                    // Strings that parse as numbers are compared numerically, so a left value of
                    // "4.5" satisfies "<5" (4.5 < 5.0).
                    valAsAny is String && valAsAny.toDoubleOrNull() != null -> {
                        val dbDouble = valAsAny.toDouble()
                        val parsedParams = parts.parseParam2()
                        if(parsedParams is Double) {
                            val paramFloat = parsedParams.toDouble()
                            sep.validate(dbDouble, paramFloat)
                        } else {
                            returnErrorTrue("Num/String passt nicht. ${parsedParams?.let{it::class.java.simpleName}}, Type = ${sep.type} String -> $input")
                        }
                    }
                    valAsAny is String && valAsAny.toDoubleOrNull() == null -> {
                        returnErrorTrue("String ${sep.type} String passt nicht. Parsen nicht erfolgreich. -> $input")
                    }
                    // A null left value makes a numeric comparison false rather than true, so the
                    // whole condition list fails.
                    valAsAny == null -> {
                        false
                    }
                    else -> {
                        returnErrorTrue("Num/Any passt nicht (linke Bedingung). ${valAsAny::class.java.simpleName}, Type = ${sep.type} String -> $input")
                    }
                }
            }
            is Separators.NumbersAndStrings -> { // Any
                // Left-side resolution matches the Numbers branch step for step; only the
                // comparison that follows differs.
                val parts = input.split(sep.type, limit = 2).let {
                    Parts(it[0], it[1])
                }
                val dataBinding = parts.objectDatabinding

                var valAsAny = if (dataBinding.startsWith(".")) { //.databinding
                    stack.getFromObject(dataBinding).also {
                        if(it != null && it !is Any) {
                            Bugfender.e(stack.getTAG(), "Databinding: Geforderter Typ nicht gefunden! Databinding = $dataBinding. Stack = $stack")
                            throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $dataBinding. Stack = $stack")
                        }
                    }
                } else if(dataBinding.first().isUpperCase() && !dataBinding.contains(".")) { //Auf Objekt ohne . prüfen -> das Objekt selbst vom Stack nehmen
                    val found = stack.stack.lastOrNull {
                        it.javaClass.simpleName.equals(dataBinding, ignoreCase = true)
                    }
                    if(found == null) {
                        Bugfender.e(stack.getTAG(), "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = $dataBinding. Stack = $stack")
                        throw DatabindingException("Databinding falsch. #1")
                    }
                    found
                } else {
                    val objectName = dataBinding.substringBefore(".")
                    val objectToPush = stack.stack.asReversed().firstOrNull {
                        it.javaClass.simpleName.equals(objectName, ignoreCase = true)
                    }
                    if(objectToPush == null) {
                        Bugfender.e(stack.getTAG(), "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? Databinding = $dataBinding. Stack = $stack")
                        throw DatabindingException("Databinding falsch. $objectName nicht gefunden.  #2")
                    }
                    stack.getFromObject(dataBinding.replaceFirst(objectName, ""), objectToPush).also {
                        if(it != null && it !is Any) {
                            Bugfender.e(stack.getTAG(), "Databinding: Geforderter Typ nicht gefunden! Databinding = $dataBinding. Stack = $stack")
                            throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $dataBinding. Stack = $stack")
                        }
                    }
                }

                when {
                    // A numeric left value is compared with a Double literal by exact equality, so
                    // "==3" matches Int 3 because 3.0 == 3.0. Against the literal null, != holds
                    // and == does not, since the left value is non-null here.
                    valAsAny is Int || valAsAny is Double || valAsAny is Float || valAsAny is Long -> {
                        val dbFloat = valAsAny.toString().toDoubleOrNull()
                        val parsedParams = parts.parseParam2()
                        if(parsedParams is Double) {
                            sep.validateNum(dbFloat, parsedParams)
                        } else {
                            if(parsedParams == null) {
                                sep.validateNull(dbFloat)
                            } else {
                                returnErrorTrue("Num/Any in EQ passt nicht. ${parsedParams::class.java.simpleName}, Type = ${sep.type} String -> $input")
                            }
                        }
                    }
                    // Text is compared ignoring case, so "'open'" matches "OPEN". An unquoted
                    // numeric or Boolean literal on the right is a type mismatch and counts as
                    // true with a warning.
                    valAsAny is String -> {
                        val parsedParams = parts.parseParam2()
                        when {
                            parsedParams is String -> sep.validateString(valAsAny, parsedParams)
                            parsedParams == null -> sep.validateNull(valAsAny)
                            else -> returnErrorTrue("String/Any passt nicht. ${parsedParams::class.java.simpleName}, Type = ${sep.type} String -> $input")
                        }
                    }
                    // Boolean values need an unquoted true or false on the right. parseParam2
                    // parses strictly, so "True" is not a Boolean and ends in the mismatch
                    // warning.
                    valAsAny is Boolean -> {
                        val parsedParams = parts.parseParam2()
                        when {
                            parsedParams is Boolean -> sep.validateBoolean(valAsAny, parsedParams)
                            parsedParams == null -> sep.validateNull(valAsAny)
                            else -> returnErrorTrue("Boolean/Any passt nicht. ${parsedParams::class.java.simpleName}, Type = ${sep.type} String -> $input")
                        }
                    }
                    // A null left value equals only the literal null. Compared with a quoted
                    // string, == gives false and != gives true.
                    valAsAny == null -> {
                        val parsedParams = parts.parseParam2()
                        when {
                            parsedParams is String -> sep.validateString(null, parsedParams)
                            parsedParams == null -> sep.validateNull(null)
                            else -> returnErrorTrue("String/Any passt nicht. ${parsedParams::class.java.simpleName}, Type = ${sep.type} String -> $input")
                        }
                    }
                    else -> {
                        returnErrorTrue("Default ${sep.type}")
                    }
                }
            }
            null -> {
                returnErrorTrue("Verlgeichsoperator nicht gefunden? -> $input")
            }
        }
    }

    /**
     * Logs the message as a warning and reports the condition as satisfied, so a condition that
     * cannot be evaluated never makes the list fail.
     */
    private fun returnErrorTrue(msg: String) : Boolean {
        Bugfender.w(getTAG(), "Potentiell falsche Condition! -> $msg")
        return true
    }

    // Operators containing '=' are checked before their single-character counterparts
    private fun findSeparator(input: String) : Separators? = when {
        // Checks run top to bottom, and the first operator found anywhere in the string wins, so
        // == is tried before !=.
        input.contains(Separators.Numbers.GreaterEquals.type) -> Separators.Numbers.GreaterEquals
        input.contains(Separators.Numbers.Greater.type) -> Separators.Numbers.Greater
        input.contains(Separators.Numbers.LesserEquals.type) -> Separators.Numbers.LesserEquals
        input.contains(Separators.Numbers.Lesser.type) -> Separators.Numbers.Lesser
        input.contains(Separators.NumbersAndStrings.Equals.type) -> Separators.NumbersAndStrings.Equals
        input.contains(Separators.NumbersAndStrings.NotEquals.type) -> Separators.NumbersAndStrings.NotEquals
        else -> null
    }

    /**
     * Holds the two halves of a condition string: the data binding left of the operator and the
     * raw literal right of it.
     */
    private data class Parts(val objectDatabinding: String, val param2: String) {
        /**
         * Maps the literal by fixed precedence: "null" gives null, text in single quotes gives the
         * text without them, strict "true" or "false" gives a Boolean, and anything else is read
         * as a Double. For example, "'abc'" gives "abc" and "2" gives 2.0. An unparseable literal
         * is warned about and returned as Unit, which every caller treats as a type mismatch. A
         * lone "'" passes the quote check and makes substring(1, 0) throw.
         */
        fun parseParam2() : Any? {
            return if(param2 == "null") {
                null
            } else if(param2.startsWith("'") && param2.endsWith("'")) {
                param2.substring(1, param2.length -1)
            } else if(param2.toBooleanStrictOrNull() != null) {
                param2.toBooleanStrict()
            } else {
                param2.toDoubleOrNull().also {
                    if(it == null) {
                        Bugfender.w(getTAG(), "Parameter scheint nicht gültig zu sein. Kann nicht geparst werden! -> $this")
                    }
                } ?: Unit
            }
        }
    }

    /**
     * Operator tokens; type is the exact text searched for and split on in a condition string.
     */
    sealed class Separators(val type: String) {


        sealed class Numbers(type: String) : Separators(type) {
            data object Greater : Numbers(">")

            data object GreaterEquals : Numbers(">=")

            data object Lesser : Numbers("<")

            data object LesserEquals : Numbers("<=")

            /**
             * Applies the ordering operator to the resolved left value and the parsed right
             * literal. The when is exhaustive over the four sealed objects, so it needs no else.
             */
            fun validate(compareLeft: Double, compareRight: Double) = when(this) {
                Greater -> compareLeft > compareRight
                GreaterEquals -> compareLeft >= compareRight
                Lesser -> compareLeft < compareRight
                LesserEquals -> compareLeft <= compareRight
            }
        }

        sealed class NumbersAndStrings(type: String) : Separators(type) {
            data object Equals : NumbersAndStrings("==")

            data object NotEquals : NumbersAndStrings("!=")

            /**
             * Compares with ==, so under Equals a null left side equals no number.
             */
            fun validateNum(compareLeft: Double?, compareRight: Double) = when(this) {
                Equals -> compareLeft == compareRight
                NotEquals -> compareLeft != compareRight
            }

            /**
             * Uses Kotlin's nullable String equals with ignoreCase, so a null left side equals no
             * string, and NotEquals then holds.
             */
            fun validateString(compareLeft: String?, compareRight: String) = when(this) {
                Equals -> compareLeft.equals(compareRight, ignoreCase = true)
                NotEquals -> !compareLeft.equals(compareRight, ignoreCase = true)
            }

            /**
             * Compares with ==, so a null left side matches neither true nor false under Equals.
             */
            fun validateBoolean(compareLeft: Boolean?, compareRight: Boolean) = when(this) {
                Equals -> compareLeft == compareRight
                NotEquals -> compareLeft != compareRight
            }

            /**
             * Used when the right literal is null. Equals holds only for a null left value, and
             * NotEquals holds for any non-null one.
             */
            fun validateNull(compareLeft: Any?) = when(this) {
                Equals -> compareLeft == null
                NotEquals -> compareLeft != null
            }
        }
    }
}
