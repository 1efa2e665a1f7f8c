/*
 * Maps an enum to one int and back through two functions passed in, so a subclass supplies only a
 * serial name and the mapping.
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
open class EnumAsIntSerializer<T : Enum<*>>(
    serialName: String,
    val serialize: (T) -> Int,
    val deserialize: (Int) -> T,
) : KSerializer<T> {
    /**
     * A primitive INT descriptor makes formats write a bare number, not an object.
     */
    override val descriptor = PrimitiveSerialDescriptor(serialName, PrimitiveKind.INT)
    override fun serialize(encoder: Encoder, value: T) {
        encoder.encodeInt(serialize.invoke(value))
    }

    override fun deserialize(decoder: Decoder): T {
        // Any int the mapping cannot resolve is left to the deserialize function, since no check
        // happens here.
        return deserialize.invoke(decoder.decodeInt())
    }
}
