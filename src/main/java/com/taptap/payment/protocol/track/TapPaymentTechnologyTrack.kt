/*
 * Records one payment at a time in shared mutable state. startWithPaymentMethod resets the state
 * and stamps the start, the step methods stamp times in the order they are called, and succeed or
 * error stamps the end and sends everything as one paymentDuration event. Start must be called
 * first; otherwise the fields still hold the previous payment's values.
 */
package com.taptap.payment.protocol.track

/** The time line of one payment, sent when it ends. */
object TapPaymentTechnologyTrack {
    object PaymentDuration {
        /**
         * Public and cleared by each start; it is sent as an empty string while still null.
         */
        var transactionId: String? = null
        private var method = ""
        private var provider = ""
        private var referenceOrderId = ""
        /**
         * Maps each step name to an epoch-millisecond string in insertion order. Marking a name
         * again keeps its first position but stores the newer time.
         */
        private val times = LinkedHashMap<String, String>()
        private var endType: String? = null
        private var endMessage: String? = null

        fun startWithPaymentMethod(method: String, provider: String, referenceOrderId: String?) {
            this.method = method
            this.provider = provider
            this.referenceOrderId = referenceOrderId ?: ""
            transactionId = null
            times.clear()
            endType = null
            endMessage = null
            mark("start_time")
        }

        fun createOrderStartTime() = mark("create_order_time")

        fun confirmPurchaseRequestTime() = mark("confirm_purchase_time")

        fun openUrlTime() = mark("open_url_time")

        fun returnUrlTime() = mark("return_url_time")

        /** How the provider step ended; sent with the payment's end. */
        fun endType(type: String, message: String) {
            // Only stored; nothing is sent until succeed or error is called.
            endType = type
            endMessage = message
        }

        fun succeed() = send("succeed", null)

        /**
         * Example: with endType "cancel", endMessage "closed" and message "pay failed", the event
         * carries end_type cancel and "pay failed closed". Without an end message, the exception's
         * message is used, or else nothing, and trim removes the trailing space.
         */
        fun error(message: String, exception: Throwable) =
            send(endType ?: "error", "$message ${endMessage ?: exception.message ?: ""}".trim())

        private fun mark(name: String) {
            times[name] = System.currentTimeMillis().toString()
        }

        private fun send(type: String, message: String?) {
            mark("end_time")
            // The times are added after the fixed keys, so each stamp, e.g. start_time, travels as
            // its own field.
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "paymentDuration",
                    "pay_method" to method,
                    "pay_provider" to provider,
                    "reference_order_id" to referenceOrderId,
                    "transaction_id" to (transactionId ?: ""),
                    "end_type" to type,
                    "error_message" to (message ?: "")
                ) + times
            )
        }
    }
}
