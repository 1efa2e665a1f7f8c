/*
 * Encodes an enum value as one Int and decodes it back by handing both directions to the two
 * mapping functions given to the constructor, so formats see a plain integer primitive.
 */
package kotnexlib

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

open class EnumAsIntSerializer<T : Enum<*>>(
    serialName: String,
    val serialize: (value: T) -> Int,
    val deserialize: (value: Int) -> T
) : KSerializer<T> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(serialName, PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: T) {
        encoder.encodeInt(serialize.invoke(value))
    }

    override fun deserialize(decoder: Decoder): T {
        // Any Int with no matching constant is handled only by the supplied deserialize function.
        return deserialize.invoke(decoder.decodeInt())
    }
}
