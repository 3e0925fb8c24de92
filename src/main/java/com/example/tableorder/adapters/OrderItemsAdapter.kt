/*
 * Shows the items of an order as RecyclerView rows, each with a delivered checkbox and plus, minus
 * and remove buttons whose clicks go to an OrderItemsListener. Each row is set up from the item's
 * status string: "delivered" locks it and "cancelled" hides it. The name and price come from the
 * callback given to OrdersAdapter.fetchItemDetails. The click handlers read the price back from
 * the row's text, so they act only after that callback has filled it in. Removing marks the item
 * "cancelled" in place, so a later bind keeps it hidden.
 */
package com.example.tableorder.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.tableorder.R
import com.example.tableorder.models.OrderItem

/**
 * items is replaced on removal, but status changes are written into the OrderItem objects
 * themselves, which the list copies share.
 */
class OrderItemsAdapter(
    private var items: List<OrderItem>,
    private val listener: OrderItemsListener
) : RecyclerView.Adapter<OrderItemsAdapter.OrderItemViewHolder>() {

    /**
     * Each callback gets the item and the unit price parsed from the row's price text.
     */
    interface OrderItemsListener {
        fun onAddClicked(orderItem: OrderItem, price: Double)
        fun onMinusClicked(orderItem: OrderItem, price: Double)
        fun onRemoveClicked(orderItem: OrderItem, price: Double)
    }

    /**
     * Views are looked up once when the holder is created; bind sets their state again for every
     * item shown.
     */
    inner class OrderItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val menuItemNameTextView: TextView = itemView.findViewById(R.id.item_name)
        private val quantityTextView: TextView = itemView.findViewById(R.id.item_quantity)
        val priceTextView: TextView = itemView.findViewById(R.id.item_price)
        private val plusButton: ImageButton = itemView.findViewById(R.id.plus_button)
        private val minusButton: ImageButton = itemView.findViewById(R.id.minus_button)
        val removeButton: ImageButton = itemView.findViewById(R.id.removeItem)
        private val statusCheck: CheckBox = itemView.findViewById(R.id.status)

        fun bind(orderItem: OrderItem) {

            // A recycled row drops the listener of the item that it showed before, and shows its
            // new item unless that one was removed.
            statusCheck.setOnCheckedChangeListener(null)
            itemView.visibility = if (orderItem.status == "cancelled") View.GONE else View.VISIBLE
            statusCheck.visibility = View.VISIBLE
            quantityTextView.text = orderItem.quantity.toString()

            // A delivered item is locked: its checkbox stays ticked and its quantity and remove
            // buttons are disabled. Any other item is unticked and open.
            if (orderItem.status == "delivered") {
                statusCheck.isChecked = true
                statusCheck.isEnabled = false

                plusButton.isEnabled = false
                minusButton.isEnabled = false
                removeButton.isEnabled = false
            } else {
                statusCheck.isChecked = false
                statusCheck.isEnabled = true

                plusButton.isEnabled = true
                minusButton.isEnabled = true
                removeButton.isEnabled = true
            }

            // Ticking writes "delivered" and unticking writes "pending" into the item. The row is
            // not bound again, so the buttons stay enabled until the next bind.
            statusCheck.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    orderItem.status = "delivered"
                } else {
                    orderItem.status = "pending"
                }
            }

            val assignId = orderItem.assign_id

            // The row shows the name alone when unitName is empty; for example, "Tea" with "Cup"
            // shows "Tea - Cup". The price written here is the value the click handlers parse.
            OrdersAdapter.fetchItemDetails(
                assignId, menuItemNameTextView.context
            ) { itemName: String, itemPrice: Double, unitName: String ->
                menuItemNameTextView.text =
                    if (unitName.isEmpty()) itemName else "$itemName - $unitName"
                priceTextView.text = itemPrice.toString()

            }

            plusButton.setOnClickListener {
                // Only the displayed quantity changes here; the listener receives the item
                // unchanged. Nothing changes before the price has arrived.
                val price = priceTextView.text.toString().toDoubleOrNull() ?: return@setOnClickListener
                quantityTextView.text = (orderItem.quantity + 1).toString()
                listener.onAddClicked(orderItem, price)
            }

            // Acts only above zero; for example, quantity 3 shows 2. If the price text doesn't
            // parse, the NumberFormatException is printed and the listener is not called.
            minusButton.setOnClickListener {
                try {
                    if (orderItem.quantity > 0) {
                        quantityTextView.text = (orderItem.quantity - 1).toString()
                        listener.onMinusClicked(orderItem, priceTextView.text.toString().toDouble())
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The view is inflated without attaching it to parent, because the RecyclerView attaches the
     * row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderItemViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.cart_update_view, parent, false)
        return OrderItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderItemViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // This handler is set here, not in bind, so it captures this binding's item and position.
        holder.removeButton.setOnClickListener {
            // Nothing is removed before the row's price has arrived.
            val price = holder.priceTextView.text.toString().toDoubleOrNull() ?: return@setOnClickListener
            // indexOf uses OrderItem equality and gives -1 when the item is no longer in the list.
            val itemIndex = items.indexOf(item)

            listener.onRemoveClicked(item, price)

            if (itemIndex != -1) {

                // The copy holds the same objects, so setting the status here also sets it on the
                // item that bind reads later.
                val mutableItems = items.toMutableList()
                mutableItems[position].status = "cancelled"
                items = mutableItems.toList()

                if (mutableItems[position].status == "cancelled") {
                    holder.itemView.visibility = View.GONE
                } else {
                    notifyItemChanged(position)
                }

            }


        }

    }

    /**
     * Cancelled items stay in the list and are counted; they are only hidden as rows.
     */
    override fun getItemCount(): Int {
        return items.size
    }

}
