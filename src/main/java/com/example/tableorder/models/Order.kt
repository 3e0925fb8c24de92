/*
 * An order with table, status and items; totalAmount is mutable.
 */
package com.example.tableorder.models

data class Order(
    val id: Int,
    val tableNumber: Int,
    val createdAt: String,
    val status: String,
    var totalAmount: Double,
    val orderItems: List<OrderItem>
)
