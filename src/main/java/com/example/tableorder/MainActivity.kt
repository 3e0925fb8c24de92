/*
 * Wires the sign-in form to LoginViewModel and shows DashboardViewModel's order figures. A login
 * click posts the typed credentials, and any refusal appears in a TopDialog. An AUTHENTICATED
 * state then hides the form and requests the figures for that account, and the answer fills the
 * stats line.
 */
package com.example.tableorder

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.example.tableorder.ui.dashboard.DashboardViewModel
import com.example.tableorder.ui.home.TopDialog
import com.example.tableorder.ui.login.AuthenticationState
import com.example.tableorder.ui.login.LoginViewModel

/**
 * The start: a sign-in form, the order figures and the tables screen (NotificationsFragment, which
 * follows the sign-in state itself).
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Scoped to this activity, so ViewModelProvider(activity) elsewhere returns these same
        // instances.
        val loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        val dashboardViewModel = ViewModelProvider(this).get(DashboardViewModel::class.java)
        val username: EditText = findViewById(R.id.username)
        val password: EditText = findViewById(R.id.password)
        val dashboardStats: TextView = findViewById(R.id.dashboard_stats)

        findViewById<Button>(R.id.login).setOnClickListener {
            loginViewModel.login(username.text.toString(), password.text.toString(), this) { message ->
                TopDialog(this, message).show()
            }
        }
        // The state lives in a companion object and outlives this activity, so if it is already
        // AUTHENTICATED when observing starts, the form hides and the figures are fetched at once.
        LoginViewModel.authenticationState.observe(this) { authenticationState ->
            if (authenticationState is AuthenticationState.AUTHENTICATED) {
                findViewById<View>(R.id.login_form).visibility = View.GONE
                dashboardViewModel.getDashboardStats(authenticationState.user.acc_id, this)
            }
        }
        dashboardViewModel.dashboardStats.observe(this) { stats ->
            dashboardStats.text = "Pending: ${stats.pending}  In progress: ${stats.inProgress}  " +
                "Delivered: ${stats.delivered}  Total: ${stats.totalAmount}"
        }
    }
}
