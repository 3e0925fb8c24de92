package com.example.tableorder

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import java.net.URL

/**
 * The app's one Volley queue. When the system property tableorder.server is set (for example
 * http://127.0.0.1:8080), the scheme and host of every request URL are replaced by it.
 */
class VolleySingleton private constructor(context: Context) {

    val requestQueue: RequestQueue = Volley.newRequestQueue(
        context.applicationContext,
        HurlStack(HurlStack.UrlRewriter { url ->
            System.getProperty("tableorder.server")?.let { server -> server + URL(url).file } ?: url
        })
    )

    companion object {
        @Volatile
        private var instance: VolleySingleton? = null

        fun getInstance(context: Context): VolleySingleton =
            instance ?: synchronized(this) {
                instance ?: VolleySingleton(context).also { instance = it }
            }
    }
}
