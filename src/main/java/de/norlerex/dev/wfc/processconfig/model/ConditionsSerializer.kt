/*
 * Converts a Condition to and from a JSON array of strings, keeping the order of the entries.
 */
package de.norlerex.dev.wfc.processconfig.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

object ConditionsSerializer : KSerializer<Condition> {
    override val descriptor = PrimitiveSerialDescriptor("conditions", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Condition {
        if (decoder is JsonDecoder) {
            val element = decoder.decodeJsonElement()
            val conditions = mutableListOf<String>()

            // Each element must be a JSON primitive and is stored as its text content. For
            // example, ["a", 1] becomes ["a", "1"], and an empty array gives an empty list.
            element.jsonArray.forEach {
                conditions.add(it.jsonPrimitive.content)
            }
            return Condition(conditions)
        } else
            throw IllegalArgumentException("Konnte Objekt nicht richtig deserialisieren --> $decoder")
    }

    override fun serialize(encoder: Encoder, value: Condition) {
        if (encoder is JsonEncoder) {
            encoder.encodeJsonElement(
                JsonArray(value.conditions.map {
                    // Uses the default Json instance rather than the encoder's own configuration.
                    // Each entry still becomes a plain JSON string primitive.
                    Json.encodeToJsonElement(String.serializer(), it)
                })
            )
        }
    }

}
