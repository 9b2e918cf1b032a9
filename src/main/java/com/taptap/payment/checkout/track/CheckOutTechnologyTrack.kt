/*
 * Collects timing and context values for the technical tracking events of one checkout session and
 * passes them as string maps to PaymentTrackManager.traceTechnology. The outer object keeps
 * session-wide context set by paymentStart and setOpenId, and getCtx appends that context to every
 * event. ConfirmPayment times the confirm-order step: confirmOrderStart, setPaymentMethod and
 * setTransactionId are expected before one of error, cancel or succeed builds and sends the event.
 * SessionDuration sends one event timed from paymentStartTime and then clears its own method and
 * provider. All values are held in singleton fields, so they persist from one session to the next
 * until they are overwritten.
 */
package com.taptap.payment.checkout.track

import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.track.PaymentTrackManager

object CheckOutTechnologyTrack {

    /**
     * Stays 0 until paymentStart runs, so a SessionDuration event sent before then reports a
     * start_time of "0".
     */
    private var paymentStartTime: Long = 0L

    private var referenceOrderId = ""

    private var clientId = ""

    /**
     * Holds the enum constant's name rather than the enum, so getCtx can emit it directly as a
     * string.
     */
    private var businessType: String = PaymentBusinessType.DEFAULT.name

    private var openId = ""


    fun paymentStart(
        referenceOrderId: String,
        businessType: PaymentBusinessType
    ) {
        // Resets the session context. openId is left untouched and must be set separately through
        // setOpenId.
        this.paymentStartTime = System.currentTimeMillis()
        this.referenceOrderId = referenceOrderId
        this.businessType = businessType.name
        // Copies the client id at start time, so a later change in TapCheckoutStarter is not
        // reported until paymentStart is called again.
        this.clientId = TapCheckoutStarter.clientId
    }

    fun setOpenId(openId: String){
        this.openId = openId
    }

    /**
     * Neither paymentStart nor any reporting method resets these fields, so a later confirmation
     * reuses the previous method, provider and transaction id unless they are set again.
     */
    object ConfirmPayment {

        private var transactionId = ""

        private var method = ""

        private var provider = ""


        private var confirmOrderStartTime: Long = 0L

        private var confirmOrderEndTime: Long = 0L

        private var doubleCheckStartTime: Long = 0L


        fun confirmOrderStart() {
            this.confirmOrderStartTime = System.currentTimeMillis()
        }

        fun doubleCheckStart() {
            this.doubleCheckStartTime = System.currentTimeMillis()
        }

        fun setPaymentMethod(method: String, provider: String) {
            this.method = method
            this.provider = provider
        }

        fun setTransactionId(transactionId: String) {
            this.transactionId = transactionId
        }


        /**
         * The `+` binds tighter than `to`, so the key is built first: isDouble true gives
         * "second_end_confirm_order_time" and false gives "first_end_confirm_order_time". A null
         * errorMessage is sent as "unknown_error". If confirmOrderStart was never called, the
         * start time is reported as "0".
         */
        fun error(isDouble: Boolean, errorMessage: String?, confirmOrderEndType: String) {
            this.confirmOrderEndTime = System.currentTimeMillis()
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "confirmPayment",
                    "start_confirm_order_time" to this.confirmOrderStartTime.toString(),
                    (if (isDouble) {
                        "second"
                    } else {
                        "first"
                    }) + "_end_confirm_order_time" to confirmOrderEndTime.toString(),
                    "end_type" to confirmOrderEndType,
                    "pay_method" to this.method,
                    "pay_provider" to this.provider,
                    "error_message" to (errorMessage ?: "unknown_error"),
                    "is_double_confirm" to isDouble.toString(),
                    "transaction_id" to this.transactionId
                ) + getCtx()
            )
        }

        /**
         * Unlike error, this event carries no error_message or is_double_confirm keys, and its
         * end_type is fixed to "cancel".
         */
        fun cancel() {
            this.confirmOrderEndTime = System.currentTimeMillis()
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "confirmPayment",
                    "start_confirm_order_time" to this.confirmOrderStartTime.toString(),
                    "end_confirm_order_time" to confirmOrderEndTime.toString(),
                    "end_type" to "cancel",
                    "pay_method" to this.method,
                    "pay_provider" to this.provider,
                    "transaction_id" to this.transactionId,
                ) + getCtx()
            )
        }

        fun succeed(){
            this.confirmOrderEndTime = System.currentTimeMillis()
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "confirmPayment",
                    "start_confirm_order_time" to this.confirmOrderStartTime.toString(),
                    "end_confirm_order_time" to confirmOrderEndTime.toString(),
                    "end_type" to "succeed",
                    "pay_method" to this.method,
                    "pay_provider" to this.provider,
                    "transaction_id" to this.transactionId
                ) + getCtx()
            )
        }
    }

    object SessionDuration {

        private var method = ""

        private var provider = ""

        fun setMethod(method: String) {
            this.method = method
        }

        fun setProvider(provider: String) {
            this.provider = provider
        }


        /**
         * The end time is taken at call time rather than stored, so the event's start_time and
         * end_time span the whole session from paymentStart until now.
         */
        fun sessionEndTime(responseCode: String, message: String) {
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "sessionDuration",
                    "start_time" to paymentStartTime.toString(),
                    "end_time" to System.currentTimeMillis().toString(),
                    "pay_method" to this.method,
                    "pay_provider" to provider,
                    "response_code" to responseCode,
                    "response_message" to message
                ) + getCtx()
            )
            // Clears method and provider after sending, so the next session's event does not
            // inherit them unless they are set again.
            this.method = ""
            this.provider = ""
        }
    }

    /**
     * The callers join this map with `+`, so any key here would replace an event key of the same
     * name; at present none of the keys overlap.
     */
    private fun getCtx(): Map<String, String> {
        return mapOf(
            "reference_order_id" to this@CheckOutTechnologyTrack.referenceOrderId,
            "business_type" to this@CheckOutTechnologyTrack.businessType,
            "client_id" to this@CheckOutTechnologyTrack.clientId,
            "open_id" to this@CheckOutTechnologyTrack.openId,
        )
    }

}
