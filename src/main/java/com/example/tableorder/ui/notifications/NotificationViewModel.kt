/*
 * Loads a waiter's orders over Volley and publishes them as tables. fetchOrders sends a GET with
 * the account id and turns each JSON order and its order_items into Order and OrderItem through
 * objects and toOrder. It then sets the grouped list on orders from the response callback for
 * observers to read.
 */
package com.example.tableorder.ui.notifications

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.example.tableorder.VolleySingleton
import com.example.tableorder.connections.Urls
import com.example.tableorder.models.Order
import com.example.tableorder.models.OrderItem
import com.example.tableorder.models.Table
import org.json.JSONArray
import org.json.JSONObject

class NotificationViewModel : ViewModel() {

    private val _orders = MutableLiveData<List<Table>>()
    val orders: LiveData<List<Table>> = _orders

    /** Fetches the orders that the server took and groups them into tables by table number. */
    fun fetchOrders(accId: Int, context: Context) {
        val request = JsonObjectRequest(
            Request.Method.GET, Urls.fetchOrders + accId, null,
            { response ->
                val orders = objects(response.getJSONArray("data")).map { toOrder(it) }
                // groupBy keeps first-seen order: orders on tables 3, 5, 3 give Table 3 with the
                // first and third orders, then Table 5 with the second.
                _orders.value = orders.groupBy { it.tableNumber }.map { (number, tableOrders) -> Table(number, tableOrders) }
            },
            { error -> Log.e("Orders", error.toString()) }
        )
        VolleySingleton.getInstance(context).requestQueue.add(request)
    }

    private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

    /**
     * A missing or mistyped key makes getInt, getString or getDouble throw JSONException.
     */
    private fun toOrder(json: JSONObject) = Order(
        json.getInt("id"),
        json.getInt("table_number"),
        json.getString("created_at"),
        json.getString("status"),
        json.getDouble("total_amount"),
        objects(json.getJSONArray("order_items")).map {
            OrderItem(it.getInt("id"), it.getInt("assign_id"), it.getInt("quantity"), it.getDouble("price"), it.getString("status"))
        }
    )
}
