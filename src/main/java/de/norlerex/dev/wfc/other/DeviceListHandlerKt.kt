/*
 * Deserializes JSON into the reified type T through a TypeToken, so generic type arguments are
 * kept.
 */
package de.norlerex.dev.wfc.other

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

inline fun <reified T> Gson.fromJson(json: String): T = fromJson(json, object : TypeToken<T>() {}.type)
