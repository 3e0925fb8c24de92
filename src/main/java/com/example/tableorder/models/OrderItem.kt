package com.example.tableorder.models

/** Quantity and status change as the waiter edits the order; saving sends them. */
class OrderItem(val id: Int, val assign_id: Int, var quantity: Int, val price: Double, var status: String)
