package com.example.tableorder.models

data class Order(
    val id: Int,
    val tableNumber: Int,
    val createdAt: String,
    val status: String,
    val totalAmount: Double,
    val orderItems: List<OrderItem>
)
