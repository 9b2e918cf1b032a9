/*
 * Fetches checkout data on the IO dispatcher and publishes Loading, Success or Failed through a
 * StateFlow that the page can collect. Each checkOut call first resets the state to Loading. A
 * successful response is converted into PaymentItem entries, which are copied into
 * savedRestoreData, and its region id is kept for later isSelectedSameRegion checks. Factory
 * exists so ViewModelProvider can pass the checkout params into the constructor.
 */
package com.taptap.payment.checkout.page.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.CheckOutNet
import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.checkout.net.convert.PaymentCheckOutResponseConvert
import com.taptap.payment.checkout.net.entity.PaymentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Loads checkout data for the given params and publishes it through pageState. Built via Factory
 * because the constructor takes params.
 */
internal class CheckOutPageViewModel(
    private val checkOutParams: TapTapCheckOutParams
) : ViewModel() {

    /**
     * ======================================= DATA ============================================
     */
    // 每次调用checkOut并且数据正常返回则会更新对应的数据
    private var currentRegionId: String? = null

    // 缓存的数据
    var savedRestoreData: MutableList<PaymentItem> = arrayListOf()

    // 可监听刷新状态的数据流
    var pageState: MutableStateFlow<UIState> = MutableStateFlow(UIState.Loading)

    /**
     * ====================================== FUNCTION =========================================
     */
    private fun getPaymentItemByCheckOutBean(checkOutBean: CheckoutBean): List<PaymentItem> {
        // Conversion and caching happen together, so each Success built from a response leaves
        // savedRestoreData holding the same items.
        val paymentItems = PaymentCheckOutResponseConvert.convert(checkOutBean)
        // 缓存数据
        saveRestoreData(paymentItems)
        return paymentItems
    }

    /**
     * check out
     */
    fun checkOut() {
        pageState.value = UIState.Loading
        // The request runs off the main thread, and a MutableStateFlow value may be assigned from
        // any thread.
        viewModelScope.launch(Dispatchers.IO) {
            CheckOutNet.checkout(checkOutParams).also { result ->
                if (result.isSuccess) {
                    result.getOrNull()?.let { checkOutBean ->
                        currentRegionId = checkOutBean.region.id
                        pageState.value = UIState.Success(
                            getPaymentItemByCheckOutBean(checkOutBean)
                        )
                    } ?: kotlin.run {
                        // A successful result with a null body still ends loading, as an empty
                        // list rather than a failure.
                        pageState.value = UIState.Success(emptyList())
                    }
                }

                // This is checked separately from the success branch: only a failed Result carries
                // an exception, and that case yields Failed.
                result.exceptionOrNull()?.let { t ->
                    pageState.value = UIState.Failed(t)
                }
            }
        }
    }

    /**
     * 是否是相同的地区
     */
    fun isSelectedSameRegion(regionId: String?): Boolean {
        // Both sides start as null before any successful checkOut, so passing null returns true
        // and any other id returns false.
        return currentRegionId == regionId
    }

    /**
     * 保存数据
     */
    fun saveRestoreData(data: List<PaymentItem>) {
        // Clearing first means the cache holds only the latest list rather than items accumulated
        // across calls.
        savedRestoreData.clear()
        savedRestoreData.addAll(data)
    }

    /**
     * ======================================= CLASS ============================================
     */
    sealed class UIState {
        object Loading : UIState()

        class Failed(val error: Throwable) : UIState()
        class Success(val data: List<PaymentItem>) : UIState()
    }

    class Factory(
        private val checkOutParams: TapTapCheckOutParams,
    ) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CheckOutPageViewModel(checkOutParams) as T
        }
    }
}
