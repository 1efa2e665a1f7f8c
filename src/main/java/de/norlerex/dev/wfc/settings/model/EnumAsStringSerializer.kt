/*
 * Maps an enum to one string and back through two functions passed in, so a subclass supplies only
 * a serial name and the mapping.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Klasse, um einen [Enum] leichter (de)serialisieren zu können
 */
open class EnumAsStringSerializer<T : Enum<*>>(
    serialName: String,
    val serialize: (T) -> String,
    val deserialize: (String) -> T,
) : KSerializer<T> {
    /**
     * A primitive STRING descriptor makes formats write a bare string value, not an object.
     */
    override val descriptor = PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: T) {
        encoder.encodeString(serialize.invoke(value))
    }

    override fun deserialize(decoder: Decoder): T {
        // Any string the mapping cannot resolve is left to the deserialize function, since no
        // check happens here.
        return deserialize.invoke(decoder.decodeString())
    }
}
