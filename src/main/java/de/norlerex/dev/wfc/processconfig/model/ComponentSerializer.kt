/*
 * Converts a Component to and from one flat JSON object. The "type" key supplies the component
 * type, and every other key becomes a databinding entry. Both directions act only when the decoder
 * or encoder is a JSON one.
 */
package de.norlerex.dev.wfc.processconfig.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ComponentSerializer : KSerializer<Component> {

    override val descriptor = PrimitiveSerialDescriptor("components", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Component {
        if (decoder is JsonDecoder) {
            val element = decoder.decodeJsonElement()
            var type: String? = null
            val databindingMap = mutableMapOf<String, String>()

            // Each value must be a JSON primitive, because jsonPrimitive throws on nested objects
            // or arrays. Numbers and booleans are kept as their text, so {"type":"gps","id":3}
            // yields the binding id = "3".
            element.jsonObject.forEach {
                if (it.key != "type") {
                    databindingMap[it.key] = it.value.jsonPrimitive.content
                } else {
                    type = it.value.jsonPrimitive.content
                }
            }
            // An object without a "type" key makes requireNotNull throw IllegalArgumentException.
            return Component(requireNotNull(type), databindingMap)
        } else
            throw IllegalArgumentException("Konnte Objekt nicht richtig deserialisieren --> $decoder")
    }

    override fun serialize(encoder: Encoder, value: Component) {
        if (encoder is JsonEncoder) {
            // "type" is inserted first and the bindings are added after it. A binding that is
            // itself named "type" therefore overwrites the real type in the output.
            val builder: MutableMap<String, String> = mutableMapOf(
                "type" to value.type
            )
            builder.putAll(value.databinding)
            encoder.encodeJsonElement(
                JsonObject(builder.mapValues {
                    encoder.json.encodeToJsonElement(String.serializer(), it.value)
                })
            )
        }
    }

}
