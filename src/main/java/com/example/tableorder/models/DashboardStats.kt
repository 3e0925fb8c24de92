/*
 * Order counts by status and their summed amount, shown after sign-in.
 */
package com.example.tableorder.models

data class DashboardStats(val pending: Int, val inProgress: Int, val delivered: Int, val totalAmount: Double)
