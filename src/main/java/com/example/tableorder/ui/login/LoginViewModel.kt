package com.example.tableorder.ui.login

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.example.tableorder.VolleySingleton
import com.example.tableorder.connections.Urls
import com.example.tableorder.models.Company
import com.example.tableorder.models.LoggedInUser
import org.json.JSONObject

class LoginViewModel : ViewModel() {

    /**
     * Posts the credentials to the server; its answer signs the user in, a refusal reaches onError
     * and the state stays as it was.
     */
    fun login(username: String, password: String, context: Context, onError: (String) -> Unit) {
        val credentials = JSONObject().put("username", username).put("password", password)
        val request = JsonObjectRequest(
            Request.Method.POST, Urls.login, credentials,
            { response ->
                val user = response.getJSONObject("user")
                val company = response.getJSONObject("company")
                authenticationState.value = AuthenticationState.AUTHENTICATED(
                    LoggedInUser(user.getInt("acc_id"), user.getString("f_name")),
                    Company(company.getInt("id"), company.getString("name"))
                )
            },
            { onError("Sign-in failed: check the user name and password") }
        )
        VolleySingleton.getInstance(context).requestQueue.add(request)
    }

    companion object {
        /** Shared by the whole app; the tables screen waits for AUTHENTICATED here. */
        val authenticationState = MutableLiveData<AuthenticationState>(AuthenticationState.UNAUTHENTICATED)
    }
}
