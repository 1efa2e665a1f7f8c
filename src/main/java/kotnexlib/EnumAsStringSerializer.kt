/*
 * Encodes an enum value as one String and decodes it back by handing both directions to the two
 * mapping functions given to the constructor, so formats see a plain string primitive.
 */
package kotnexlib

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

open class EnumAsStringSerializer<T : Enum<*>>(
    serialName: String,
    val serialize: (value: T) -> String,
    val deserialize: (value: String) -> T
) : KSerializer<T> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: T) {
        encoder.encodeString(serialize.invoke(value))
    }

    override fun deserialize(decoder: Decoder): T {
        // Any string with no matching constant is handled only by the supplied deserialize
        // function.
        return deserialize.invoke(decoder.decodeString())
    }
}
