package de.norlerex.dev.wfc.processconfig.manager

// The databinding helpers of DatabindingKt.kt for callers that pass the object as first argument.

/** Return type of the getter of [varName] on [obj] (see [Any.getDataType]). */
fun getDataType(obj: Any, varName: String): Class<*>? = obj.getDataType(varName)

/** Value of the getter of [varName] on [obj] (see [Any.getWithDatabinding]). */
fun <D> getWithDatabinding(obj: Any, varName: String): D = obj.getWithDatabinding(varName)

/** Calls the setter of [varName] on [obj] with [valueToSet] (see [Any.set]). */
fun <D> set(obj: Any, varName: String, valueToSet: D) = obj.set(varName, valueToSet)
