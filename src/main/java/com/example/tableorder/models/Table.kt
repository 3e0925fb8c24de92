package com.example.tableorder.models

/** A table number with the orders taken at it. */
data class Table(val number: Int, val orders: List<Order>)
