/*
 * Shows a list of orders as cards, each with its items in a nested grid, a running total that the
 * item buttons change, a check box that reveals a save button, and a print button. OrdersAdapter
 * creates an OrderViewHolder per card and rebinds it with orders[position]. bind resets the card's
 * controls, seeds the total from the order and wires the listeners. The OrderItemsListener
 * callbacks change OrderItem quantities and the order total in place, so a later save sends the
 * edited values in a PUT. Printing asks the user to pick a paired Bluetooth device, then builds
 * the receipt from per-item lookups made by fetchItemDetails and hands the text to PrinterService.
 */
package com.example.tableorder.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.example.tableorder.R
import com.example.tableorder.VolleySingleton
import com.example.tableorder.connections.Urls
import com.example.tableorder.models.LoggedInUser
import com.example.tableorder.models.Order
import com.example.tableorder.models.OrderItem
import com.example.tableorder.printer.PrinterService
import com.example.tableorder.printer.utils.BluetoothPrinterDevice
import com.example.tableorder.ui.home.TopDialog

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the current list of orders and the logged-in user, who is passed to every card for the
 * "Served by" line of the receipt.
 */
class OrdersAdapter(private var orders: List<Order>, val user:LoggedInUser) :
    RecyclerView.Adapter<OrdersAdapter.OrderViewHolder>() {

    /**
     * A single card, reused for different orders as the list scrolls. It is also the listener for
     * its nested item grid, so item button presses land in the callbacks below.
     */
    class OrderViewHolder(itemView: View, user: LoggedInUser) :
        RecyclerView.ViewHolder(itemView), OrderItemsAdapter.OrderItemsListener {

        private val orderTitle: TextView = itemView.findViewById(R.id.order_title)
        private val orderItemsRV: RecyclerView = itemView.findViewById(R.id.order_items_recycler_view)
        private val createdAtTv: TextView = itemView.findViewById(R.id.order_date)
        private val orderStatus: TextView = itemView.findViewById(R.id.order_status)
        private val totalOrderAmountTv: TextView = itemView.findViewById(R.id.total_order)
        internal val checkOrder: CheckBox = itemView.findViewById(R.id.check_order)
        internal val progressBar: ProgressBar = itemView.findViewById(R.id.updateProgress)
        /**
         * Running total for this card. It starts from order.totalAmount in bind and is then
         * adjusted by the item callbacks, which write it back to boundOrder so that a rebound card
         * and the receipt show the edited total.
         */
        private var totalConsumed:MutableLiveData<Double> = MutableLiveData<Double>()
        /**
         * The order last bound to this card. The item callbacks write the running total back into
         * it.
         */
        private var boundOrder: Order? = null
        internal val saveButton:ImageButton = itemView.findViewById(R.id.save_changes_button)
        private val printButton:ImageButton = itemView.findViewById(R.id.print)
        private val loggedInUser = user
        fun bind(order: Order) {
            orderTitle.text = "Order #${order.id}"
            createdAtTv.text = "Created at: ${order.createdAt}"
            orderStatus.text = "Status: ${order.status}"
            // A delivered order is shown checked and locked so it cannot be unchecked; any other
            // order unchecked and open. A recycled card drops the listener of its last order first.
            checkOrder.setOnCheckedChangeListener(null)
            // Hidden on every bind so that a recycled card never shows a save button left visible
            // by its previous order.
            saveButton.visibility = View.GONE
            if (order.status == "delivered"){
                checkOrder.isChecked = true
                checkOrder.setBackgroundColor(Color.parseColor("#03A9F4"))
                checkOrder.isEnabled = false
            } else {
                checkOrder.isChecked = false
                checkOrder.setBackgroundColor(Color.TRANSPARENT)
                checkOrder.isEnabled = true
            }
            boundOrder = order
            // Seeds the running total from the server total. Any edits made while the card shows
            // another order are dropped here.
            totalConsumed.value = order.totalAmount
            totalOrderAmountTv.text = totalConsumed.value.toString()
            val config: Configuration = itemView.context.resources.configuration
            val screenWidthDp: Int = config.screenWidthDp
            // Picks the item grid's column count from the screen width: a 720dp-wide screen gets 3
            // columns, a 411dp phone gets 2.
            val numOfColumns = if (screenWidthDp >= 600){
                3
            }else{
                2
            }
            val layoutManager = GridLayoutManager(itemView.context, numOfColumns)
            orderItemsRV.layoutManager = layoutManager

            // The item adapter gets the order's own OrderItem objects. Quantity changes made
            // through the callbacks therefore alter the same objects that getOrderJson later
            // reads.
            val adapter = OrderItemsAdapter(order.orderItems, this)
            orderItemsRV.adapter = adapter
            // Shared by the save and print closures of this bind, so each new message dialog
            // replaces the reference to the last one.
            var topDialog: TopDialog? = null
            // Attached only after the checked state is set above, so setting that state in code
            // does not toggle the save button.
            checkOrder.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    saveButton.visibility = View.VISIBLE
                } else {
                    saveButton.visibility = View.GONE
                }
            }
            saveButton.setOnClickListener{
                progressBar.visibility = View.VISIBLE
                saveButton.visibility = View.GONE
                // The progress bar shows and the save button hides until one of the two callbacks
                // runs. The success path ignores the response body and only shows a confirmation.
                updateOrder(
                    itemView.context,
                    order,
                    { _ ->
                        progressBar.visibility = View.GONE
                        topDialog = TopDialog(itemView.context, "Order updated successfully")
                        topDialog?.show()
                    },
                    { error ->
                        progressBar.visibility = View.GONE
                        topDialog = TopDialog(itemView.context, error)
                        topDialog?.show()
                    }
                )
            }
            printButton.setOnClickListener{
                val context = itemView.context
                val printerService = PrinterService(context)
                try {
                    val pairedDevices = printerService.getPairedBluetoothDevices()
                    // A null or empty device list takes the else branch. It shows a message and
                    // opens the system Bluetooth settings instead of the picker.
                    if (!pairedDevices.isNullOrEmpty()) {
                        val msg = "Please make sure Bluetooth is turned on and see the available devices in your Bluetooth settings."
                        val builder = AlertDialog.Builder(context)
                        builder.setMessage(msg)
                        builder.setPositiveButton("OK") { _, _ ->
                            val deviceNames = pairedDevices.map { it.name }
                            val builder2 = AlertDialog.Builder(itemView.context)
                            val scrollView = ScrollView(itemView.context)
                            builder2.setView(scrollView)
                            builder2.setTitle("Select a Bluetooth printer device")
                            val listView = ListView(itemView.context)
                            scrollView.addView(listView)

                            // The device names are listed in the same order as pairedDevices, so
                            // the tapped index which maps back to the device. elementAtOrNull
                            // turns an index outside the list into the error dialog instead of a
                            // crash.
                            builder2.setItems(deviceNames.toTypedArray()) { _, which ->
                                val selectedDevice = pairedDevices.elementAtOrNull(which)
                                try {
                                    if (selectedDevice != null) {
                                        val device = BluetoothPrinterDevice(selectedDevice)
                                        // The receipt text arrives asynchronously, after every
                                        // item lookup has returned, and only then is it sent to
                                        // the chosen device.
                                        generateTextToPrint(order, loggedInUser) { textToPrint ->
                                            println("Text to print:: $textToPrint")
                                            printerService.printText(textToPrint, device)
                                        }
                                    } else {
                                        val customErrorMessage = "No paired Bluetooth printer device found."
                                        topDialog = TopDialog(context, customErrorMessage)
                                        topDialog?.show()
                                    }
                                } catch (ex: Exception) {
                                    Log.e("Exception", ex.toString())
                                }
                            }
                            builder2.show()
                            listView.adapter = ArrayAdapter(itemView.context, android.R.layout.simple_list_item_1, deviceNames)
                        }
                        builder.show()
                    } else {
                        // Show a custom error message when no bonded devices are found
                        val customErrorMessage = "No paired Bluetooth devices found. Please pair a device in your Bluetooth settings and try again."
                        topDialog = TopDialog(context, customErrorMessage)
                        topDialog?.show()
                        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                        itemView.context.startActivity(intent)
                    }
                } catch (e: SecurityException) {
                    // Reached when reading paired devices needs a permission that is not granted.
                    // The cast requires the card's context to be an Activity.
                    printerService.requestBluetoothPermission(itemView.context as Activity, REQUEST_BLUETOOTH_PERMISSION)
                }

            }
        }
        /**
         * Builds the receipt text and passes it to the callback. It starts one fetchItemDetails
         * request per order item, and each response appends one line. Lines therefore appear in
         * the order the responses arrive, not in list order.
         */
        private fun generateTextToPrint(order: Order,user: LoggedInUser, callback: (String) -> Unit) {
            val sb = StringBuilder()
            sb.append("MOMO CODE : 000000 | SAMPLE BISTRO\n")
            sb.append("Item\n")
            sb.append("SAMPLE BISTRO Example Street Tel: 0700000000\n\n")
            sb.append("Qty    Item                          Total\n ---------------------------------------------\n")
            var itemsCounter = 0
            for (item in order.orderItems) {
                OrdersAdapter.fetchItemDetails(item.assign_id, itemView.context) { itemName, serviceAmount, unit_name ->
                    val finalItemName = if (unit_name.isNotEmpty()) "$itemName - $unit_name" else itemName
                    val qty = item.quantity
                    val qtyStr = String.format("%-6d", qty)
                    // The line total uses the price from the lookup, not the stored item price.
                    // For example, quantity 2 at 1500.0 gives 3000.0, printed as "3,000.00".
                    val total = qty * serviceAmount
                    val totalStr = String.format("%,.2f", total)
                    // Pads the name to 30 characters and the quantity to 6, so the totals line up.
                    // Longer names are not cut and push the line wider.
                    val itemStr = String.format("%-30s", finalItemName)
                    sb.append("$itemStr$qtyStr$totalStr\n")
                    itemsCounter++
                    // The receipt is finished once the details of every item have arrived
                    if (itemsCounter == order.orderItems.size) {
                        // The footer uses order.totalAmount, which the item callbacks keep in step
                        // with any edits made on this card.
                        sb.append(String.format("%-36s%,.2f\n", "Total", order.totalAmount))
                        sb.append("\nPAYMENT NOTE\n")
                        sb.append("\n")
                        sb.append("Served by: " + user.f_name + "  Table: "+order.tableNumber+"\n")
                        sb.append("${order.createdAt}\n")
                        callback(sb.toString())
                    }
                }

            }
        }
        /**
         * Sends the order's items to the update endpoint as a PUT through the shared Volley queue.
         * Volley delivers the response or error to the two callbacks.
         */
        private fun updateOrder(
            context: Context,
            order: Order,
            onSuccess: (String) -> Unit,
            onError: (String) -> Unit) {
            // The order id is appended directly to the base update URL. For example, id 42 is
            // added as "42" with no separator.
            val url = Urls.updateOrder+"${order.id}"
            val queue = VolleySingleton.getInstance(context).requestQueue
            val request = JsonObjectRequest(
                Request.Method.PUT, url, getOrderJson(order),
                { response ->
                    onSuccess(response.toString())
                },
                { error ->
                    onError(error.message ?: "Unknown error occurred")
                }
            )
            queue.add(request)
        }
        /**
         * Builds the PUT body as a single "order_items" array, one object per item. Each object
         * carries its id, assign_id, current quantity, price and status.
         */
        private fun getOrderJson(order: Order): JSONObject {
            val orderItemsJson = JSONArray()
            for (orderItem in order.orderItems) {
                val orderItemJson = JSONObject()
                orderItemJson.put("id", orderItem.id)
                orderItemJson.put("assign_id", orderItem.assign_id)
                orderItemJson.put("quantity", orderItem.quantity)
                orderItemJson.put("price", orderItem.price)
                orderItemJson.put("status", orderItem.status)
                orderItemsJson.put(orderItemJson)
            }
            val json = JSONObject().apply {
                put("order_items", orderItemsJson)
            }
            println("order_items: $json")
            return json
        }
        /**
         * Raises the quantity by one and adds one unit price to the total. The !! relies on bind
         * having set the total first.
         */
        override fun onAddClicked(orderItem: OrderItem, price: Double) {
            orderItem.quantity++
            totalConsumed.value = totalConsumed.value?.plus(price)
            boundOrder?.totalAmount = totalConsumed.value!!
            totalOrderAmountTv.text = totalConsumed.value.toString()
        }

        override fun onMinusClicked(orderItem: OrderItem, price: Double) {
            // Stops at zero, so a press on an item with quantity 0 changes neither the quantity
            // nor the total.
            if (orderItem.quantity > 0) {
                orderItem.quantity--
                totalConsumed.value = totalConsumed.value?.minus(price)
                boundOrder?.totalAmount = totalConsumed.value!!
                totalOrderAmountTv.text = totalConsumed.value.toString()
            }
        }

        override fun onRemoveClicked(orderItem: OrderItem, price: Double) {
            // Subtracts the whole line: quantity 3 at 500.0 takes 1500.0 off the total. The
            // quantity itself is left unchanged here.
            totalConsumed.value = totalConsumed.value?.minus(orderItem.quantity*price)
            boundOrder?.totalAmount = totalConsumed.value!!
            totalOrderAmountTv.text = totalConsumed.value.toString()
        }
    companion object {
        /**
         * The request code passed to requestBluetoothPermission when a SecurityException is caught
         * during printing.
         */
        const val REQUEST_BLUETOOTH_PERMISSION = 1

    }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.order_layout, parent, false)


        return OrderViewHolder(view, user)

    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val order = orders[position]
        holder.bind(order)
    }

    companion object {
        /**
         * Looks up an item's name, price and unit name by its assign_id with a GET. It hands the
         * three values to the callback. The "amount" field arrives as a string and is parsed to a
         * Double. On a network error it only logs, and the callback is not called.
         */
        fun fetchItemDetails(itemId: Int, context: Context, callback: (String,Double, String) -> Unit) {
            val requestQueue = VolleySingleton.getInstance(context).requestQueue
            val url = "https://orders-host.example/RestaurantApi/management.php/itemsPrice?assign_id=$itemId"
            val request = JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                { response ->
                    val itemName = response.getString("item")
                    val servingPropertyAmount = response.getString("amount").toDouble()
                    val unitName = response.getString("unit_name")
                    callback(itemName,servingPropertyAmount, unitName)
                },
                { error ->
                    Log.e("Order item", error.toString())
                }
            )
            requestQueue.add(request)
        }
    }


    override fun getItemCount(): Int = orders.size
    /**
     * Replaces the whole list and redraws every card. Any running totals edited on the cards are
     * reset from the new orders.
     */
    fun updateOrders(orders: List<Order>) {
        this.orders = orders
        notifyDataSetChanged()
    }
}
