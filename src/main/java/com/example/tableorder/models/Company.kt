/*
 * A company as the sign-in answer gives it: id and name.
 */
package com.example.tableorder.models

data class Company(val id: Int, val name: String)
