package com.example.tableorder

import android.view.View
import android.widget.CheckBox
import com.example.tableorder.ui.notifications.NotificationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OrdersTest : AppTest() {

    @Test
    fun aWaiterWithNoOrdersSeesNoTables() {
        signIn("brian", "waiter2")
        idleUntil { activity.findViewById<View>(R.id.no_tables).visibility == View.VISIBLE }

        assertEquals(0, tableRows().childCount)
    }

    @Test
    fun aTablesOrdersShowWithTheirItemsNamedAndPriced() {
        signIn("amina", "waiter1")
        val cards = openTable(0)
        idleUntil { cards.childCount == 2 }
        val card = cards.getChildAt(0)
        val items = itemRows(card)

        assertEquals("Table 3 orders", (cards.parent as View).text(R.id.order_title))
        assertEquals("Order #101", card.text(R.id.order_title))
        assertEquals("Status: pending", card.text(R.id.order_status))
        assertEquals("3500.0", card.text(R.id.total_order))
        assertEquals(listOf("Pilau - Plate", "Soda"), items.map { it.text(R.id.item_name) })
        assertEquals(listOf("1500.0", "500.0"), items.map { it.text(R.id.item_price) })
        assertEquals(listOf("2", "1"), items.map { it.text(R.id.item_quantity) })
    }

    @Test
    fun anEditedOrderIsSavedOnTheServer() {
        signIn("amina", "waiter1")
        val card = openTable(0).getChildAt(0)
        val (pilau, soda) = itemRows(card)
        pilau.findViewById<View>(R.id.plus_button).performClick()
        soda.findViewById<CheckBox>(R.id.status).isChecked = true
        assertEquals("5000.0", card.text(R.id.total_order))

        card.findViewById<CheckBox>(R.id.check_order).isChecked = true
        card.findViewById<View>(R.id.save_changes_button).performClick()
        idleUntil { latestMessage() == "Order updated successfully" }

        val stored = NotificationViewModel()
        stored.fetchOrders(1, activity)
        idleUntil { stored.orders.value != null }
        val order = stored.orders.value!![0].orders[0]
        assertEquals(5000.0, order.totalAmount, 0.0)
        assertEquals("in_progress", order.status)
        assertEquals(listOf(3, 1), order.orderItems.map { it.quantity })
    }

    @Test
    fun aFailedSaveShowsTheError() {
        signIn("amina", "waiter1")
        val card = openTable(0).getChildAt(0)
        itemRows(card)
        card.findViewById<CheckBox>(R.id.check_order).isChecked = true
        server.stop()
        card.findViewById<View>(R.id.save_changes_button).performClick()
        idleUntil { latestMessage() != null }

        assertTrue(latestMessage()!!.contains("ConnectException"))
        assertEquals(View.GONE, card.findViewById<View>(R.id.updateProgress).visibility)
    }

    @Test
    fun minusStopsAtZeroAndRemoveTakesTheWholeLineOffTheTotal() {
        signIn("amina", "waiter1")
        val card = openTable(0).getChildAt(0)
        val (pilau, soda) = itemRows(card)
        repeat(2) { soda.findViewById<View>(R.id.minus_button).performClick() }
        assertEquals("0", soda.text(R.id.item_quantity))
        assertEquals("3000.0", card.text(R.id.total_order))

        pilau.findViewById<View>(R.id.removeItem).performClick()
        assertEquals("0.0", card.text(R.id.total_order))
        assertEquals(View.GONE, pilau.visibility)
    }

    @Test
    fun aDeliveredItemIsLocked() {
        signIn("amina", "waiter1")
        val cards = openTable(0)
        idleUntil { cards.childCount == 2 }
        val delivered = itemRows(cards.getChildAt(1))[0]

        assertTrue(delivered.findViewById<CheckBox>(R.id.status).isChecked)
        for (id in listOf(R.id.status, R.id.plus_button, R.id.minus_button, R.id.removeItem)) {
            assertFalse(delivered.findViewById<View>(id).isEnabled)
        }
    }
}
