/*
 * Reads, writes and calls members of any object by name through reflection, for fields named in a
 * process config. callMethodByName finds the first public method with the given name and checks
 * the argument count. It converts the arguments to the method's first parameter type, invokes the
 * method and casts the result. getWithDatabinding, getDataType and set turn a field name into a
 * getter, "is" or setter name by removing dots and upper-casing the first character.
 */
package de.norlerex.dev.wfc.processconfig.manager

import com.bugfender.sdk.Bugfender

import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.ProcessConfigException

import java.lang.reflect.Method
import java.util.Calendar

fun <D> Any.callMethodByName(methodName: String, vararg args: Any?): D {

    // Only the name is matched, so with overloads the first public method found is used, whatever
    // its parameters.
    val method = getMethodOrNull(methodName) ?: throw ProcessConfigException("Feld aus PC im aktuellen Scope nicht gefunden! Scope = ${this.javaClass.simpleName}, Methode = $methodName")

    // Anzahl Überprüfung
    if (method.parameterCount != args.size) {
        throw ProcessConfigException("Methode $methodName kann nicht mit der Anzahl der Parameter aufgerufen werden. Args: ${args.joinToString {it.toString()} }")
    }

   // When there are no arguments, invoke is called without conversion. Otherwise every argument is
   // converted first.
   val res = if(args.isEmpty()){
        // Ohne Parameter
        method.invoke(this)
    } else{
        // Mit Parameter
        val typeList = convertTypeIfNecessary(method, args)
        method.invoke(this, *typeList)
    }

    // D is erased, so this cast is unchecked; a wrong type shows up only where the caller uses the
    // value.
    return res as D
}

/** Konvertiere -> Typ wenn notwendig */
@Throws(ProcessConfigException::class)
private fun convertTypeIfNecessary(method: Method, args: Array<out Any?>): Array<out Any?> {
    // Only the first parameter type is considered, and all arguments are converted to it. Example:
    // setCount(int) called with "12" gets "12".toInt() = 12.
    try{

        // Wenn genau der gleiche Typ wie im Prozesskonfig dann brauchen wir nicht konvertieren
        val methodArgType = method.parameterTypes.firstOrNull()
        val className = args.firstOrNull()?.javaClass

        // A boxed Integer never equals the primitive int class, so for primitive parameters the
        // value still goes through toString and is parsed back unchanged.
        if (methodArgType == className) {
            return args
        }

        // Konvertiere Typen
        val methodType = method.parameterTypes.firstOrNull()

        // Sicherheitscheck
        if (methodType == null) return args

        return args.map {
            when{
                it == null -> null
                methodType == Double::class.javaObjectType || methodType == Double::class.javaPrimitiveType -> it.toString().toDouble()
                methodType == Float::class.javaObjectType || methodType == Float::class.javaPrimitiveType -> it.toString().toFloat()
                // A non-numeric string such as "abc" throws NumberFormatException here, which is
                // wrapped below.
                methodType == Int::class.javaObjectType || methodType == Int::class.javaPrimitiveType -> it.toString().toInt()
                methodType == String::class.java -> it.toString()
                // toBoolean() yields true only for "true" in any letter case; every other text
                // becomes false.
                methodType == Boolean::class.javaObjectType || methodType == Boolean::class.javaPrimitiveType -> it.toString().toBoolean()
                else -> {
                    // Unsupported parameter types get the argument unchanged; invoke fails later
                    // if the type does not fit.
                    Bugfender.d("ConvertTypes", "Unknown type. Using default -> Class = ${it.javaClass.simpleName}, Methode = ${method.name}")
                    it
                }
            }
        }.toTypedArray()

    } catch (e: Exception) {
        // Any conversion error becomes a ProcessConfigException naming the method.
        throw ProcessConfigException("Error at convertTypeIfNecessary with -> ${e.message}; Method=${method.name}")
    }
}

/**
 * Erstelle eine liste aus Parameter Klassen
 * +
 * wandelt die Klasse um die der Reflection methode zu übergeben (Falls notwendig "Calendar")
 */
private fun Array<out Any?>.prepaireArgs(): Array<Class<*>> {
    return this.mapNotNull {
        when{
            it is Calendar -> Calendar::class.java
            it == null -> null
            else -> it.javaClass
        }
    }.toTypedArray()
}

/**
 * Looks at public methods only, inherited ones included. A lookup exception is reported to
 * Bugfender and treated as not found.
 */
private fun Any.getMethodOrNull(methodName: String): Method? {
    return try {
        this.javaClass.methods.find { it.name == methodName }
    } catch (e: Exception) {
        Bugfender.sendIssue(this.getTAG(), "Feld aus PC im aktuellen Scope nicht gefunden! Scope = ${this.javaClass.simpleName}, Methode = $methodName")
        null
    }
}

/** Return Java Class des Getters von [varName] */
fun Any.getDataType(varName: String): Class<*>? {

    return try {
        // Example: "order.no" becomes getOrderno. If no such method exists, the "is" form
        // isOrderno is tried.
        this.getMethodOrNull("get${varName.replace(".", "").replaceFirstChar { it.uppercase() }}")?.returnType
            ?: this.getMethodOrNull("is${varName.replace(".", "").replaceFirstChar { it.uppercase() }}")?.returnType
    } catch (e: Exception) {
        this.getMethodOrNull("is${varName.replace(".", "").replaceFirstChar { it.uppercase() }}")?.returnType
    }

}

/**
 * Versuch für getter `get${VARIABLE_NAME}` oder `is${VARIABLE_NAME}`
 *
 * @param varName - Beispiel öäüß.123 -> Uppercase: Öäüß123
 */
fun <D> Any.getWithDatabinding(varName: String) : D {

    // Any exception falls back to the "is" getter. This includes a missing getter, a wrong count
    // or an exception thrown by the getter itself.
    return try {
        this.callMethodByName("get${
            varName.replace(".", "").replaceFirstChar { it.uppercase() }
        }")
    } catch (e: Exception) {
        this.callMethodByName("is${
            varName.replace(".", "").replaceFirstChar { it.uppercase() }
        }")
    }

}

inline fun <D> Any.set(varName: String, valueToSet: D) {
    // The value is passed as the only argument, so callMethodByName converts it to the setter's
    // parameter type, e.g. "3.5" for a Double setter becomes 3.5.
    this.callMethodByName<Unit>("set${varName.replace(".", "").replaceFirstChar { it.uppercase() }}", valueToSet)
}
