/*
 * onCreate takes the checkout that open() parked in TapTapCheckOut.opened, draws the goods, and
 * collects the view model's pageState on a main-thread scope, redrawing on each state. A method
 * button runs TapTapPayment.pay. Its outcome, the cancel button, back, and a finish from elsewhere
 * all go through report, which delivers only the first result.
 */
package com.taptap.payment.checkout.page.checkout

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.TapTapCheckOutCallback
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.ImageEngineManager
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.page.base.BaseActivity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The checkout page of the open TapTapCheckOut: the goods, the payment methods the server offers
 * (loading, failed with retry), and cancel. The picked method pays the order's transaction; the
 * outcome goes to the open() callback once, and the page finishes.
 */
internal class CheckOutPageActivity : BaseActivity(R.layout.tc_activity_checkout_page) {

    private val scope = MainScope()
    private var callback: TapTapCheckOutCallback? = null
    private lateinit var params: TapTapCheckOutParams
    private lateinit var viewModel: CheckOutPageViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With nothing parked the page finishes at once; callback stays null, so onDestroy reports
        // nothing.
        val (checkOut, callback) = TapTapCheckOut.opened ?: run {
            finish()
            return
        }
        // Cleared so the pair is taken only once and the next open can park its own.
        TapTapCheckOut.opened = null
        this.callback = callback
        params = checkOut.params
        showGoods()
        findViewById<View>(R.id.cancel).setOnClickListener { report(canceled()) }
        // viewModel is assigned just below; a click can only arrive after onCreate returns.
        findViewById<View>(R.id.retry).setOnClickListener { viewModel.checkOut() }
        viewModel = ViewModelProvider(this, CheckOutPageViewModel.Factory(params))
            .get(CheckOutPageViewModel::class.java)
        scope.launch { viewModel.pageState.collect { show(it) } }
        CheckOutBusinessTrack.checkoutPageView(params.referenceOrderId)
        viewModel.checkOut()
    }

    private fun showGoods() {
        val goods = params.goodsDetail
        // The description stands in when the goods or their name are null.
        findViewById<TextView>(R.id.goods_name).text = goods?.name ?: params.description
        // totalPrice wins over the goods' own price; with neither, the text is null.
        findViewById<TextView>(R.id.goods_price).text = (params.totalPrice ?: goods?.price)?.formatPrice
        val icon = findViewById<ImageView>(R.id.goods_icon)
        // The loader may answer on any thread, hence runOnUiThread; a null bitmap leaves the icon
        // unchanged.
        goods?.iconUrl?.takeIf { it.isNotEmpty() }?.let { url ->
            ImageEngineManager.imageEngine.loadImage(url) { bitmap ->
                bitmap?.let { runOnUiThread { icon.setImageBitmap(it) } }
            }
        }
    }

    private fun show(state: CheckOutPageViewModel.UIState) {
        findViewById<View>(R.id.loading).visibility =
            if (state is CheckOutPageViewModel.UIState.Loading) View.VISIBLE else View.GONE
        findViewById<View>(R.id.failed).visibility =
            if (state is CheckOutPageViewModel.UIState.Failed) View.VISIBLE else View.GONE
        val list = findViewById<LinearLayout>(R.id.payment_list)
        // Cleared on every state so earlier buttons don't stay; only Success adds buttons, one per
        // method in list order.
        list.removeAllViews()
        if (state is CheckOutPageViewModel.UIState.Success) {
            state.data.forEach { item ->
                list.addView(Button(this).apply {
                    text = item.name
                    setOnClickListener { pay(item) }
                })
            }
        }
    }

    private fun pay(item: PaymentItem) {
        CheckOutBusinessTrack.paymentMethodClick(item.method)
        CheckOutTechnologyTrack.SessionDuration.setMethod(item.method)
        CheckOutTechnologyTrack.ConfirmPayment.setPaymentMethod(item.method, "")
        CheckOutTechnologyTrack.ConfirmPayment.confirmOrderStart()
        // The list stays hidden afterwards, since every pay outcome ends in report, which finishes
        // the page.
        findViewById<View>(R.id.payment_list).visibility = View.GONE
        findViewById<View>(R.id.loading).visibility = View.VISIBLE
        // orderToken names a transaction the server already has; a missing token is sent as an
        // empty string.
        val query = TapTapQueryInfoRequestBean(transactionId = params.orderToken ?: "", method = item.method)
        TapTapPayment.pay(this, query, object : TapTapPaymentListener {
            override fun onSuccess(transaction: TapTapTransaction) {
                CheckOutTechnologyTrack.ConfirmPayment.setTransactionId(transaction.transactionId)
                CheckOutTechnologyTrack.ConfirmPayment.succeed()
                report(TapPaymentResult(TapPaymentResponseCode.OK))
            }

            override fun onFailure(transaction: TapTapTransaction?, exception: PaymentException) {
                transaction?.let { CheckOutTechnologyTrack.ConfirmPayment.setTransactionId(it.transactionId) }
                // PAYMENT_CANCEL is tracked as a cancel and any other code as an error; both
                // report the exception's own result.
                if (exception.code == ErrorCode.PAYMENT_CANCEL) {
                    CheckOutTechnologyTrack.ConfirmPayment.cancel()
                } else {
                    CheckOutTechnologyTrack.ConfirmPayment.error(false, exception.message, "failed")
                }
                report(exception.to())
            }
        })
    }

    private fun canceled() = TapPaymentResult(TapPaymentResponseCode.USER_CANCELED, "User canceled")

    /** Hands the outcome to the callback once and closes the page. */
    private fun report(result: TapPaymentResult) {
        // Example: tapping cancel reports USER_CANCELED and finishes; onDestroy then calls report
        // again, which returns here, so the callback hears one result.
        val callback = callback ?: return
        // Cleared before onResult, so a report reached from inside the callback can't deliver a
        // second result.
        this.callback = null
        CheckOutTechnologyTrack.SessionDuration.sessionEndTime(result.responseCode.name, result.debugMessage ?: "")
        callback.onResult(result)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Takes over back entirely: report does the finish, and once a result is out, back does
        // nothing.
        report(canceled())
    }

    override fun onDestroy() {
        scope.cancel()
        // A page closed in another way counts as the player leaving it.
        if (isFinishing) report(canceled())
        super.onDestroy()
    }
}
