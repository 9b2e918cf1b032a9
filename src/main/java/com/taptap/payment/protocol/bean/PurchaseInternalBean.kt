/*
 * Models the server's purchase order. Its state decodes leniently, so an unknown state string does
 * not stop the order from decoding. ApiBeans turns it into the public Purchase, using only id,
 * productId and purchaseToken.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The server's in-app purchase order. */
@Serializable
data class PurchaseInternalBean(
    val id: String = "",
    @SerialName("goods_open_id") val productId: String? = null,
    @SerialName("purchase_token") val purchaseToken: String? = null,
    val state: State = State.UNKNOWN,
    val extra: String? = null,
    /** The store transaction that pays the order, and its price. */
    @SerialName("transaction_id") val transactionId: String? = null,
    val price: TapTapPriceBean = TapTapPriceBean()
) {
    /**
     * Every constant's code equals its name, but the custom serializer matches on code, so
     * renaming a constant keeps the JSON stable.
     */
    @Serializable(with = State.Serializer::class)
    enum class State(val code: String) {
        /**
         * UNKNOWN is also the default when the state field is absent.
         */
        UNKNOWN("UNKNOWN"),
        PAYMENT_PENDING("PAYMENT_PENDING"),
        PAID("PAID"),
        COMPLETED("COMPLETED"),
        CLOSED("CLOSED");

        /** A state this client does not know decodes as UNKNOWN. */
        class Serializer : KSerializer<State> {
            /**
             * Described as a plain string, so the state appears in JSON as, e.g., "PAID".
             */
            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("PurchaseState", PrimitiveKind.STRING)

            /**
             * Searches the constants by code: "PAID" gives PAID, while "REFUNDED" gives UNKNOWN
             * instead of throwing.
             */
            override fun deserialize(decoder: Decoder): State =
                decoder.decodeString().let { code -> values().find { it.code == code } ?: UNKNOWN }

            /**
             * Writes the code back, so a known state survives a decode and re-encode; an unknown
             * input is re-encoded as "UNKNOWN".
             */
            override fun serialize(encoder: Encoder, value: State) = encoder.encodeString(value.code)
        }
    }
}
