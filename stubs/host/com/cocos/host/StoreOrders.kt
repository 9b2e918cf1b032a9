// Stand-in for the store server's in-app purchase side (products, orders, the checkout page's methods), added to StoreServer's routes; an order stays unpaid until a test's own call marks its transaction paid (StoreServer.markPaid).
package com.cocos.host

import com.cocos.host.StoreServer.Failure
import com.taptap.payment.protocol.error.ErrorCode
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object StoreOrders {
    /** The products file: {"app_info": {...}, "products": [{"product_id", "name", "description", "price"}]}. */
    const val PRODUCTS_FILE = "stubs/products.json"

    class Order(val id: String, val productId: String, val extra: String?, val transaction: StoreServer.Transaction) {
        val purchaseToken: String = UUID.randomUUID().toString()
        @Volatile var finished = false
        @Volatile var closed = false

        /** PAYMENT_PENDING until its transaction is paid, then PAID, COMPLETED once finished; CLOSED. */
        val state: String
            get() = when {
                closed -> "CLOSED"
                transaction.status != "SUCCESS" -> "PAYMENT_PENDING"
                finished -> "COMPLETED"
                else -> "PAID"
            }

        fun toJson() = buildJsonObject {
            put("id", id)
            put("goods_open_id", productId)
            put("purchase_token", purchaseToken)
            put("state", state)
            put("extra", extra)
            put("transaction_id", transaction.id)
            put("price", transaction.price)
        }
    }

    val orders = ConcurrentHashMap<String, Order>()

    private val file: JsonObject by lazy { Json.parseToJsonElement(File(PRODUCTS_FILE).readText()).jsonObject }
    private val products: Map<String, JsonObject> by lazy {
        (file["products"] as JsonArray).map { it.jsonObject }.associateBy { it["product_id"]!!.jsonPrimitive.content }
    }

    private fun order(req: StoreServer.Request): Order =
        req.str("order_id")?.let { orders[it] }
            ?: throw Failure("business_code_error", ErrorCode.ORDER_VERIFY_ERROR.code, "order not found")

    private fun notPaid(): Nothing = throw Failure("business_code_error", ErrorCode.ORDER_NOT_APPROVED.code, "order is not paid")

    /** Called once by StoreServer. */
    fun install(routes: MutableMap<String, (StoreServer.Request) -> kotlinx.serialization.json.JsonElement>) {
        routes["/iap/v1/products"] = { req ->
            val ids = req.str("product_ids").orEmpty().split(',').filter { it.isNotEmpty() }
            if (ids.size > 100) throw Failure("business_code_error", ErrorCode.PAYMENT_PARAMS_ERROR.code, "at most 100 ids")
            buildJsonObject {
                putJsonArray("list") { ids.mapNotNull { products[it] }.forEach { add(it) } }
                putJsonArray("unavailable_product_ids") { ids.filter { it !in products }.forEach { add(it) } }
                file["app_info"]?.let { put("app_info", it) }
            }
        }
        routes["/order/v2/create"] = { req ->
            val productId = req.str("goods_open_id").orEmpty()
            val product = products[productId]
                ?: throw Failure("business_code_error", ErrorCode.PAYMENT_PARAMS_ERROR.code, "no product $productId")
            val price = product["price"]!!.jsonObject
            val id = UUID.randomUUID().toString()
            val transaction = StoreServer.createTransaction(
                id, price["amount"]!!.jsonPrimitive.content, price["currency"]!!.jsonPrimitive.content,
                product["name"]?.jsonPrimitive?.content, "IAP", req.str("extra"),
            )
            Order(id, productId, req.str("extra"), transaction).also { orders[id] = it }.toJson()
        }
        routes["/order/v1/detail"] = { req -> order(req).toJson() }
        routes["/order/v1/finish"] = { req ->
            val order = order(req)
            if (order.state != "PAID" && order.state != "COMPLETED") notPaid()
            if (req.str("purchase_token") != order.purchaseToken) {
                throw Failure("business_code_error", ErrorCode.ORDER_VERIFY_ERROR.code, "wrong purchase token")
            }
            order.finished = true
            order.toJson()
        }
        routes["/order/v1/unfinished-list"] = {
            buildJsonObject { putJsonArray("list") { orders.values.filter { it.state == "PAID" }.forEach { add(it.toJson()) } } }
        }
        routes["/order/v1/close"] = { req ->
            val order = order(req)
            if (order.transaction.status == "SUCCESS") {
                throw Failure("business_code_error", ErrorCode.ORDER_VERIFY_ERROR.code, "order is paid")
            }
            order.closed = true
            order.toJson()
        }
        // The checkout page's methods, for an order the server has.
        routes["/checkout/v1/payments"] = { req ->
            val ref = req.str("reference_order_id")
            if (StoreServer.transactions.values.none { it.referenceOrderId == ref }) {
                throw Failure("business_code_error", ErrorCode.ORDER_VERIFY_ERROR.code, "order not found")
            }
            buildJsonObject {
                putJsonObject("region") { put("id", "CN") }
                putJsonArray("payment_methods") {
                    StoreServer.methods.keys.forEach { m -> add(buildJsonObject { put("method", m); put("name", m) }) }
                }
            }
        }
    }
}
