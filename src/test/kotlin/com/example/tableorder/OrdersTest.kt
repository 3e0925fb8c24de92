/*
 * Tests the tables sheet against the stub server: opening table 3's orders, editing quantities and
 * statuses, saving, and a failed save, with totals worked out from the item prices. The last two
 * tests bind the adapters directly to check that a recycled row or card takes only its new item's
 * or order's state.
 */
package com.example.tableorder

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.tableorder.adapters.OrderItemsAdapter
import com.example.tableorder.adapters.OrdersAdapter
import com.example.tableorder.models.LoggedInUser
import com.example.tableorder.models.Order
import com.example.tableorder.models.OrderItem
import com.example.tableorder.ui.notifications.NotificationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OrdersTest : AppTest() {

    @Test
    fun aWaiterWithNoOrdersSeesNoTables() {
        // This waiter has no orders, so the screen should show its empty notice and no rows.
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
        // 2 × 1500 for the pilau plus 1 × 500 for the soda gives 3500.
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
        // Plus lifts the pilau to 3: 3 × 1500 + 500 = 5000. The soda, now ticked, still counts.
        assertEquals("5000.0", card.text(R.id.total_order))

        card.findViewById<CheckBox>(R.id.check_order).isChecked = true
        card.findViewById<View>(R.id.save_changes_button).performClick()
        idleUntil { latestMessage() == "Order updated successfully" }

        // A fresh view model reads the order back from the server, apart from what the screen
        // holds.
        val stored = NotificationViewModel()
        stored.fetchOrders(1, activity)
        idleUntil { stored.orders.value != null }
        val order = stored.orders.value!![0].orders[0]
        assertEquals(5000.0, order.totalAmount, 0.0)
        // One of the two items is delivered, so the stub server's summary makes the order
        // in_progress, and its total is 3 × 1500 + 500 = 5000.
        assertEquals("in_progress", order.status)
        assertEquals(listOf(3, 1), order.orderItems.map { it.quantity })
    }

    @Test
    fun aFailedSaveShowsTheError() {
        signIn("amina", "waiter1")
        idleUntil { tableRows().childCount > 0 }
        // Stopped after the rows have loaded, so the sheet still opens but no price or save can
        // reach the server.
        server.stop()
        val card = openTable(0).getChildAt(0)
        // No price can arrive, so + and remove leave the item and the total as they are.
        val pilau = card.findViewById<RecyclerView>(R.id.order_items_recycler_view).getChildAt(0)
        pilau.findViewById<View>(R.id.plus_button).performClick()
        pilau.findViewById<View>(R.id.removeItem).performClick()
        assertEquals("2", pilau.text(R.id.item_quantity))
        assertEquals("3500.0", card.text(R.id.total_order))

        card.findViewById<CheckBox>(R.id.check_order).isChecked = true
        card.findViewById<View>(R.id.save_changes_button).performClick()
        idleUntil { latestMessage() != null }

        // The message is expected to name the ConnectException, and the progress bar to hide
        // again.
        assertTrue(latestMessage()!!.contains("ConnectException"))
        assertEquals(View.GONE, card.findViewById<View>(R.id.updateProgress).visibility)
    }

    @Test
    fun aTableReopenedWithADoubleTapKeepsItsEditedTotal() {
        signIn("amina", "waiter1")
        val pilau = itemRows(openTable(0).getChildAt(0))[0]
        // This plus is never saved, so a 3 and a 5000 after reopening must come from state the app
        // kept.
        pilau.findViewById<View>(R.id.plus_button).performClick()
        (activity.supportFragmentManager.findFragmentByTag("tag") as DialogFragment).dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        tableRows().getChildAt(0).performClick()
        val card = openTable(0).getChildAt(0)
        assertEquals("3", itemRows(card)[0].text(R.id.item_quantity))
        assertEquals("5000.0", card.text(R.id.total_order))
    }

    @Test
    fun minusStopsAtZeroAndRemoveTakesTheWholeLineOffTheTotal() {
        signIn("amina", "waiter1")
        val card = openTable(0).getChildAt(0)
        val (pilau, soda) = itemRows(card)
        // The soda starts at 1: the first minus gives 0 and the second must leave it at 0. The
        // total is then 2 × 1500 + 0 = 3000.
        repeat(2) { soda.findViewById<View>(R.id.minus_button).performClick() }
        assertEquals("0", soda.text(R.id.item_quantity))
        assertEquals("3000.0", card.text(R.id.total_order))

        pilau.findViewById<View>(R.id.removeItem).performClick()
        // Remove takes the pilau's whole 3000 off, not one plate, and hides its row.
        assertEquals("0.0", card.text(R.id.total_order))
        assertEquals(View.GONE, pilau.visibility)
    }

    @Test
    fun aDeliveredItemIsLocked() {
        signIn("amina", "waiter1")
        val cards = openTable(0)
        idleUntil { cards.childCount == 2 }
        // The second order's first item is delivered, so every control on its row should be
        // disabled.
        val delivered = itemRows(cards.getChildAt(1))[0]

        assertTrue(delivered.findViewById<CheckBox>(R.id.status).isChecked)
        for (id in listOf(R.id.status, R.id.plus_button, R.id.minus_button, R.id.removeItem)) {
            assertFalse(delivered.findViewById<View>(id).isEnabled)
        }
    }

    @Test
    fun aRecycledItemRowTakesTheStateOfItsNewItem() {
        // Item 0 is pending and item 1 is delivered, so a row reused between them must switch
        // state both ways.
        val items = listOf(OrderItem(1, 11, 2, 1500.0, "pending"), OrderItem(2, 12, 1, 500.0, "delivered"))
        val parent = FrameLayout(launch())
        val adapter = OrderItemsAdapter(items, OrdersAdapter(emptyList(), user).onCreateViewHolder(parent, 0))
        val row = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(row, 0)
        // Waits for the price, since remove does nothing until one arrives.
        idleUntil { row.priceTextView.text.isNotEmpty() }
        row.removeButton.performClick()
        // The row hidden by removing item 0 must show again for item 1, and item 0 stays
        // cancelled.
        adapter.onBindViewHolder(row, 1)
        assertEquals(View.VISIBLE, row.itemView.visibility)
        assertEquals("cancelled", items[0].status)

        items[0].status = "pending"
        // Rebinding to item 0 must not carry item 1's delivered tick over, nor write it back into
        // item 1.
        adapter.onBindViewHolder(row, 0)
        assertEquals("delivered", items[1].status)
        assertFalse(row.itemView.findViewById<CheckBox>(R.id.status).isChecked)
        for (id in listOf(R.id.status, R.id.plus_button, R.id.minus_button, R.id.removeItem)) {
            assertTrue(row.itemView.findViewById<View>(id).isEnabled)
        }
    }

    @Test
    fun aRecycledOrderCardTakesTheStateOfItsNewOrder() {
        // A delivered order hides the save button. A pending one leaves its checkbox clear and
        // usable, and ticking it must not bring save back on the delivered order.
        val adapter = OrdersAdapter(listOf(order("pending"), order("delivered")), user)
        val card = adapter.onCreateViewHolder(FrameLayout(launch()), 0)
        adapter.onBindViewHolder(card, 0)
        adapter.onBindViewHolder(card, 1)
        assertEquals(View.GONE, card.saveButton.visibility)

        adapter.onBindViewHolder(card, 0)
        assertFalse(card.checkOrder.isChecked)
        assertTrue(card.checkOrder.isEnabled)
        card.checkOrder.isChecked = true
        adapter.onBindViewHolder(card, 1)
        assertEquals(View.GONE, card.saveButton.visibility)
    }

    private val user = LoggedInUser(1, "Amina")

    private fun order(status: String) = Order(101, 3, "2026-12-01 12:30", status, 0.0, emptyList())
}
