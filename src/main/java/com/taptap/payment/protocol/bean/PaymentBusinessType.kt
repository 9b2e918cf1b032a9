/*
 * Maps payment business types to and from string codes; the custom serializer writes each value as
 * a bare string and reads it back through fromCode, so unknown codes decode as DEFAULT.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PaymentBusinessType.Serializer::class)
enum class PaymentBusinessType(val code: String) {
    DEFAULT("DEFAULT"),
    IAP("IAP"),
    GAME("GAME");

    companion object {
        fun fromCode(code: String): PaymentBusinessType {
            // Scans all entries in order; an unmatched code such as "VIP" falls back to DEFAULT
            // instead of throwing.
            return values().find { it.code == code }
                ?: DEFAULT
        }
    }

    class Serializer : KSerializer<PaymentBusinessType> {
        /**
         * A primitive string kind makes formats like JSON encode the enum as a plain string.
         */
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
            PaymentBusinessType::class.simpleName ?: "",
            PrimitiveKind.STRING
        )

        override fun deserialize(decoder: Decoder): PaymentBusinessType {
            return fromCode(decoder.decodeString())
        }

        override fun serialize(encoder: Encoder, value: PaymentBusinessType) {
            encoder.encodeString(value.code)
        }
    }
}
