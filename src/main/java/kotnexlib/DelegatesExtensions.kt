/*
 * Provides a property delegate that can be set only once and afterwards keeps or rejects new
 * values.
 */
package kotnexlib

import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A nullable property that starts as null and takes the first non-null value assigned to it;
 * later assignments are ignored, or throw an IllegalStateException when [throwOnReassign] is
 * true. Assigning null before the first value does nothing.
 */
fun <T> Delegates.onceOrNull(throwOnReassign: Boolean = true): ReadWriteProperty<Any?, T?> =
    object : ReadWriteProperty<Any?, T?> {
        // Null means unset, so once a value is stored it never becomes null again.
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T? = value

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
            // Assigning null after a value counts as a reassignment too, and throws when
            // throwOnReassign is true.
            if (this.value == null) {
                this.value = value
            } else if (throwOnReassign) {
                throw IllegalStateException("${property.name} wurde bereits gesetzt.")
            }
        }
    }
