/*
 * Loads order counts and the total amount for one server id from the management endpoint through
 * the shared Volley queue, then publishes them as LiveData for the dashboard. Nothing is emitted
 * until a request succeeds.
 */
package com.example.tableorder.ui.dashboard

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.Request
import com.example.tableorder.VolleySingleton
import com.example.tableorder.models.DashboardStats

class DashboardViewModel : ViewModel() {

    private val _dashboardStats = MutableLiveData<DashboardStats>()
    val dashboardStats: LiveData<DashboardStats> = _dashboardStats

    /**
     * Each call queues a new request, and every response sets the value, so the last one delivered
     * wins.
     */
    fun getDashboardStats(serverId: Int, context: Context) {
        val url = "https://api.tableorder.example/RestaurantApi/management.php/orders/view?user_id=${serverId}"
        val requestQueue = VolleySingleton.getInstance(context).requestQueue
        val jsonObjectRequest = com.android.volley.toolbox.JsonObjectRequest(
            Request.Method.GET, url, null,
            { response ->
                val pending = response.getJSONObject("data").getInt("pending")
                val inProgress = response.getJSONObject("data").getInt("in_progress")
                val delivered = response.getJSONObject("data").getInt("delivered")
                val totalAmount = response.getJSONObject("data").getDouble("total_amount")
                val dashboardStats = DashboardStats(pending, inProgress, delivered, totalAmount)
                _dashboardStats.value = dashboardStats
            },
            { error ->
                // Handle error
                Log.i("Error",error.toString())
            })
        requestQueue.add(jsonObjectRequest)
    }
}
