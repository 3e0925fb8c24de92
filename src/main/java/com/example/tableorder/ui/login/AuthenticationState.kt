/*
 * Either signed out, or signed in with the user and company from the login answer.
 */
package com.example.tableorder.ui.login

import com.example.tableorder.models.Company
import com.example.tableorder.models.LoggedInUser

sealed class AuthenticationState {
    object UNAUTHENTICATED : AuthenticationState()
    data class AUTHENTICATED(val user: LoggedInUser, val company: Company) : AuthenticationState()
}
