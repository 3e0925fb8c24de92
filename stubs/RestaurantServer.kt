// Stand-in for the restaurant's server (RestaurantApi/management.php), which cannot be had here: a
// small working replacement on 127.0.0.1 for the tests and the start. It loads its users, menu prices
// and orders from a data file, keeps changes in memory and computes every answer from that state.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class RestaurantServer(dataFile: File) {
    private val data = JSONObject(dataFile.readText())
    private val users = objects(data.getJSONArray("users"))
    private val items = objects(data.getJSONArray("items"))
    private val orders = objects(data.getJSONArray("orders")).onEach { summarize(it) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** What the app's tableorder.server property is set to. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/RestaurantApi/management.php/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/RestaurantApi/management.php/")
            val query = exchange.requestURI.query.orEmpty().split("&")
                .associate { it.substringBefore("=") to it.substringAfter("=").toIntOrNull() }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val answer = synchronized(this) {
                runCatching { answer("${exchange.requestMethod} $path", query, body) }.getOrNull()
            }
            val status = if (answer != null) 200 else if (path == "login") 401 else 404
            val bytes = (answer ?: JSONObject().put("message", "refused")).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(request: String, query: Map<String, Int?>, body: String): JSONObject? = when (request) {
        "POST login" -> {
            val credentials = JSONObject(body)
            users.find {
                it.getString("username") == credentials.getString("username") &&
                    it.getString("password") == credentials.getString("password")
            }?.let {
                JSONObject().put("user", JSONObject().put("acc_id", it.getInt("acc_id")).put("f_name", it.getString("f_name")))
                    .put("company", it.getJSONObject("company"))
            }
        }
        "GET orders" -> JSONObject().put("data", JSONArray(ordersOf(query["server_id"])))
        "PUT orders" -> orders.find { it.getInt("id") == query["id"] }?.also { order ->
            val stored = objects(order.getJSONArray("order_items"))
            for (sent in objects(JSONObject(body).getJSONArray("order_items"))) {
                stored.find { it.getInt("id") == sent.getInt("id") }
                    ?.put("quantity", sent.getInt("quantity"))?.put("status", sent.getString("status"))
            }
            summarize(order)
        }
        "GET itemsPrice" -> items.find { it.getInt("assign_id") == query["assign_id"] }
        "GET orders/view" -> users.find { it.getInt("acc_id") == query["user_id"] }?.let {
            val mine = ordersOf(query["user_id"])
            val figures = JSONObject().put("total_amount", mine.sumOf { it.getDouble("total_amount") })
            for (status in listOf("pending", "in_progress", "delivered")) {
                figures.put(status, mine.count { it.getString("status") == status })
            }
            JSONObject().put("data", figures)
        }
        else -> null
    }

    private fun ordersOf(serverId: Int?) = orders.filter { it.getInt("server_id") == serverId }

    /** An order's total and status follow from its items that are not cancelled. */
    private fun summarize(order: JSONObject) {
        val live = objects(order.getJSONArray("order_items")).filter { it.getString("status") != "cancelled" }
        val delivered = live.count { it.getString("status") == "delivered" }
        order.put("total_amount", live.sumOf { it.getInt("quantity") * it.getDouble("price") })
        order.put("status", if (delivered == 0) "pending" else if (delivered == live.size) "delivered" else "in_progress")
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
}
