/*
 * The signed-in account's acc_id and f_name as the server sends them.
 */
package com.example.tableorder.models

data class LoggedInUser(val acc_id: Int, val f_name: String)
