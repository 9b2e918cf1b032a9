/*
 * Models the server's transaction, covering its id, the order it references, status, method,
 * price, type and extras. The status decodes through a lenient serializer, so an unknown value is
 * read as UNKNOWN and does not stop the rest of the transaction from decoding. The id is empty
 * when the server omits it.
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

/** The server's transaction. */
@Serializable
data class TapTapTransaction(
    @SerialName("transaction_id") val transactionId: String = "",
    @SerialName("reference_order_id") val referenceOrderId: String? = null,
    val status: TransactionState = TransactionState.UNKNOWN,
    val method: PaymentMethodBean? = null,
    val price: TapTapPriceBean? = null,
    @SerialName("type") val businessType: PaymentBusinessType? = null,
    val description: String? = null,
    val extra: String? = null
) {
    /**
     * A custom serializer is used so that status values this client does not know do not break
     * decoding.
     */
    @Serializable(with = TransactionState.Serializer::class)
    enum class TransactionState(val code: String) {
        /**
         * Also the default when the status field is absent.
         */
        UNKNOWN("UNKNOWN"),
        PROCESSING("PROCESSING"),
        SUCCESS("SUCCESS");

        /** A status this client does not know decodes as UNKNOWN. */
        class Serializer : KSerializer<TransactionState> {
            /**
             * Described as a plain string, e.g. "SUCCESS".
             */
            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("TransactionState", PrimitiveKind.STRING)

            /**
             * Example: "PROCESSING" gives PROCESSING, while "FAILED" gives UNKNOWN.
             */
            override fun deserialize(decoder: Decoder): TransactionState =
                decoder.decodeString().let { code -> values().find { it.code == code } ?: UNKNOWN }

            /**
             * Writes the code, so UNKNOWN goes out as "UNKNOWN" whatever string it was decoded
             * from.
             */
            override fun serialize(encoder: Encoder, value: TransactionState) = encoder.encodeString(value.code)
        }
    }
}
