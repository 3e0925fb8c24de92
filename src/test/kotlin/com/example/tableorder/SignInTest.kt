/*
 * Tests sign-in against the stub server. A good sign-in shows the tables and hides the form, and a
 * wrong password shows the refusal and stays signed out. The order figures also survive a failed
 * refresh.
 */
package com.example.tableorder

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.example.tableorder.ui.dashboard.DashboardViewModel
import com.example.tableorder.ui.login.AuthenticationState
import com.example.tableorder.ui.login.LoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

class SignInTest : AppTest() {

    @Test
    fun signingInShowsTheTablesThatHaveOrders() {
        signIn("amina", "waiter1")
        idleUntil { tableRows().childCount == 2 }

        // The cast throws ClassCastException if sign-in did not reach AUTHENTICATED.
        val state = LoginViewModel.authenticationState.value as AuthenticationState.AUTHENTICATED
        assertEquals("Amina", state.user.f_name)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.login_form).visibility)
        assertEquals("Table 3, orders: 2", (tableRows().getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun aRefusedSignInSaysSoAndStaysSignedOut() {
        // The stub server finds no matching user and refuses, so onError's message should show.
        signIn("amina", "wrong")
        idleUntil { latestMessage() != null }

        assertEquals("Sign-in failed: check the user name and password", latestMessage())
        assertEquals(AuthenticationState.UNAUTHENTICATED, LoginViewModel.authenticationState.value)
    }

    @Test
    fun theOrderFiguresShowAfterSignInAndStayWhenTheServerFails() {
        signIn("amina", "waiter1")
        val figures = "Pending: 1  In progress: 1  Delivered: 1  Total: 6901.5"
        idleUntil { activity.window.decorView.text(R.id.dashboard_stats) == figures }

        var failed = false
        // Fires when a request ends, whether or not it failed; the failing id is told apart by its
        // URL.
        VolleySingleton.getInstance(activity).requestQueue.addRequestFinishedListener<Any> {
            if (it.url.endsWith("user_id=99")) failed = true
        }
        // ViewModelProvider(activity) returns the activity's own DashboardViewModel, whose stats
        // feed the shown text.
        ViewModelProvider(activity).get(DashboardViewModel::class.java).getDashboardStats(99, activity)
        idleUntil { failed }

        assertEquals(figures, activity.window.decorView.text(R.id.dashboard_stats))
    }
}
