// Stand-in for the store's server (billing): a small HTTP server on 127.0.0.1 answering the payment modules' paths from transactions kept in memory; a transaction stays unpaid unless a test's own call marks it paid (markPaid).
package com.cocos.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.sdk.kit.internal.http.TapHttp
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull

object StoreServer {
    class Request(val method: String, val path: String, val query: Map<String, String>, val body: JsonObject) {
        fun str(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull ?: query[key]
    }

    /** A failed answer: {"success":false,"data":{"error","code","msg"}}. */
    class Failure(val error: String, val code: Int?, msg: String) : Exception(msg)

    class Transaction(
        val id: String,
        val referenceOrderId: String?,
        val price: JsonElement,
        val type: String,
        val description: String?,
        val extra: String?,
    ) {
        @Volatile var method: String? = null
        @Volatile var methodType: String? = null
        /** PROCESSING until paid; SUCCESS, CANCELED, REFUNDED. */
        @Volatile var status = "PROCESSING"

        fun toJson() = buildJsonObject {
            put("transaction_id", id)
            put("reference_order_id", referenceOrderId)
            put("status", status)
            method?.let { m -> putJsonObject("method") { put("method", m); put("type", methodType ?: "CHECKOUT_PAYMENT") } }
            put("price", price)
            put("type", type)
            put("description", description)
            put("extra", extra)
        }
    }

    val transactions = ConcurrentHashMap<String, Transaction>()

    /** Handlers by path: each gives the data of {"success":true,"data":...} or throws [Failure]. */
    val routes = ConcurrentHashMap<String, (Request) -> JsonElement>()

    /** What each provider is given to pay a transaction (provider_params), by provider name. */
    val providerParams = ConcurrentHashMap<String, (Transaction) -> JsonObject>()

    /** The store's payment methods: method to (provider, is_generic). */
    val methods = linkedMapOf(
        "wechat_pay_app" to ("wechat_pay" to false),
        "wechat_pay_h5" to ("wechat_pay" to false),
        "alipay_cn_app" to ("alipay_cn" to false),
        "alipay_cn_wap" to ("alipay_cn" to false),
        "stripe_card" to ("stripe" to false),
        "bank_card" to ("razer_gold" to true),
    )

    private var server: HttpServer? = null
    var baseUrl: String = ""
        private set

    /** Starts once and points TapHttp's setting (taptap.http.baseUrl) here; gives the base URL. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { handle(it) }
                start()
                baseUrl = "http://127.0.0.1:${address.port}"
            }
        }
        System.setProperty(TapHttp.BASE_URL_PROPERTY, baseUrl)
        return baseUrl
    }

    /** A test's own call: the buyer paid the transaction. */
    fun markPaid(transactionId: String) {
        transactions.getValue(transactionId).status = "SUCCESS"
    }

    /** A transaction as the game's order makes it, unpaid. */
    fun createTransaction(
        referenceOrderId: String?, amount: String, currency: String, description: String?,
        type: String = "DEFAULT", extra: String? = null,
    ): Transaction {
        val price = buildJsonObject { put("amount", amount); put("currency", currency); put("format_price", "$amount $currency") }
        return Transaction(UUID.randomUUID().toString(), referenceOrderId, price, type, description, extra)
            .also { transactions[it.id] = it }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val route = routes[exchange.requestURI.path] ?: throw Failure("not_found", null, "no route ${exchange.requestURI.path}")
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val query = exchange.requestURI.rawQuery?.split('&')?.filter { '=' in it }?.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }.orEmpty()
            200 to buildJsonObject {
                put("success", true)
                put("data", route(Request(exchange.requestMethod, exchange.requestURI.path, query, body)))
            }
        } catch (e: Exception) {
            val f = e as? Failure ?: Failure("server_error", null, e.toString())
            400 to buildJsonObject {
                put("success", false)
                putJsonObject("data") { put("error", f.error); put("code", f.code); put("msg", f.message) }
            }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun provider(method: String?): String =
        methods[method?.lowercase()]?.let { (provider, generic) -> if (generic) "generic" else provider } ?: "generic"

    private fun find(req: Request): Transaction =
        (req.str("transaction_id")?.let { transactions[it] }
            ?: req.str("reference_order_id")?.let { ref -> transactions.values.find { it.referenceOrderId == ref } })
            ?: throw Failure("business_code_error", ErrorCode.ORDER_VERIFY_ERROR.code, "transaction not found")

    /** The transaction and its provider's params, once a method is chosen. */
    private fun payAnswer(tx: Transaction, req: Request): JsonElement {
        tx.method = req.str("method") ?: tx.method
        tx.methodType = req.str("method_type") ?: tx.methodType
        val provider = provider(tx.method)
        val params = providerParams[provider]?.invoke(tx)
            ?: buildJsonObject { put("error", "provider $provider is not served") }
        return buildJsonObject { put("transaction", tx.toJson()); put("provider_params", params) }
    }

    init {
        StoreOrders.install(routes)
        providerParams["generic"] = { tx -> buildJsonObject { put("open_url", "$baseUrl/checkout/v1/generic-page?transaction_id=${tx.id}") } }
        routes["/checkout/v1/payments-config"] = {
            buildJsonObject {
                putJsonObject("methods") {
                    methods.forEach { (m, p) -> putJsonObject(m) { put("provider", p.first); put("is_generic", p.second) } }
                }
            }
        }
        routes["/checkout/v1/params"] = {
            buildJsonObject {
                putJsonArray("list") {
                    (methods.values.map { it.first } + "generic").distinct().forEach { p ->
                        add(buildJsonObject { put("provider", p); putJsonObject("params") {} })
                    }
                }
            }
        }
        routes["/checkout/v1/create"] = { req ->
            val tx = Transaction(
                UUID.randomUUID().toString(), req.str("reference_order_id"), req.body["price"] ?: JsonNull,
                req.str("type") ?: "DEFAULT", req.str("description"), req.str("extra"),
            )
            transactions[tx.id] = tx
            payAnswer(tx, req)
        }
        routes["/checkout/v1/pay"] = { req -> payAnswer(find(req), req) }
        routes["/checkout/v1/confirm"] = { req -> find(req).toJson() }
        routes["/checkout/v1/authorize"] = { req -> find(req); JsonObject(emptyMap()) }
        routes["/checkout/v1/cancel"] = { req ->
            val tx = find(req)
            if (tx.status == "SUCCESS") throw Failure("business_code_error", ErrorCode.ORDER_VERIFY_ERROR.code, "transaction is paid")
            tx.status = "CANCELED"
            tx.toJson()
        }
        routes["/checkout/v1/refund"] = { req ->
            val tx = find(req)
            if (tx.status != "SUCCESS") throw Failure("business_code_error", ErrorCode.ORDER_NOT_APPROVED.code, "transaction is not paid")
            tx.status = "REFUNDED"
            tx.toJson()
        }
    }
}
