/*
 * Each event builds its arguments as a JSONObject. send wraps them with the page, object type and
 * current sessionId into EventTrackingData and passes its map to
 * PaymentTrackManager.traceBusiness.
 */
package com.taptap.payment.checkout.track

import com.taptap.payment.protocol.track.PaymentTrackManager
import org.json.JSONObject

/** Business events of a purchase: sign-in on the way, the checkout page and the method picked. */
object CheckOutBusinessTrack {

    /** The purchase session that the events belong to; each launchBillingFlow starts a new one. */
    var sessionId: String = ""

    fun paymentToLogin(isTapClientInstalled: Boolean) =
        send("payment_to_login", args = JSONObject().put("is_tap_installed", isTapClientInstalled))

    fun paymentLoginSucceedResult(openId: String) = loginResult("succeed", openId)

    fun paymentLoginCancelResult() = loginResult("cancel")

    fun paymentLoginFailedResult() = loginResult("failed")

    /**
     * org.json's put drops a key whose value is null, so a null order id leaves reference_order_id
     * out.
     */
    fun checkoutPageView(referenceOrderId: String?) =
        send("view", page = "checkout", args = JSONObject().put("reference_order_id", referenceOrderId))

    fun paymentMethodClick(method: String) =
        send("click", page = "checkout", objectType = "payment_method", args = JSONObject().put("method", method))

    /**
     * For the same reason, cancel and failed results carry no open_id.
     */
    private fun loginResult(result: String, openId: String? = null) =
        send("payment_login_result", args = JSONObject().put("result", result).put("open_id", openId))

    /**
     * sessionId is read when an event is sent, so each event goes with the session current at that
     * moment.
     */
    private fun send(action: String, page: String? = null, objectType: String? = null, args: JSONObject? = null) {
        PaymentTrackManager.traceBusiness(
            EventTrackingData(action, page, objectType, args, JSONObject().put("session_id", sessionId)).toMap()
        )
    }
}
