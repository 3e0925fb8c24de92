/*
 * Bottom sheet that lists one table's orders, with the table number in its title. The host calls
 * showUser and showOrders before showing it, and both store their values in LiveData.
 * onViewCreated builds the adapter from those stored values. It then observes the table, so later
 * showOrders calls retitle the open sheet and refresh its list.
 */
package com.example.tableorder.ui.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tableorder.R
import com.example.tableorder.adapters.OrdersAdapter
import com.example.tableorder.models.LoggedInUser
import com.example.tableorder.models.Table
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class  OrdersBottomSheetDialog : BottomSheetDialogFragment() {
    private var ordersAdapter: OrdersAdapter? = null
    /**
     * Lives on the fragment instance, not its view, so the last table persists when the same sheet
     * is shown again.
     */
    private val table = MutableLiveData<Table>()
    private val _user = MutableLiveData<LoggedInUser>()
    private val user: LiveData<LoggedInUser> get() = _user
    private lateinit var orderTitleTv:TextView
    private var isFragmentAdded: Boolean = false


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_dialog, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isFragmentAdded = true
        var myList: RecyclerView = view.findViewById(R.id.ordersRecyclerView)
        orderTitleTv=view.findViewById(R.id.order_title)


        // the adapter is only created when both the table's orders and the user are known
        ordersAdapter=table.value?.orders?.let { user.value?.let { it1 -> OrdersAdapter(it, it1) } }
        myList.adapter = ordersAdapter
        myList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // LiveData delivers the current table once the view starts, so the title is also set on
        // first display. If no adapter was built, only the title changes.
        table.observe(viewLifecycleOwner) { currentTable ->
            orderTitleTv.text="Table ${currentTable.number} orders"
            ordersAdapter?.updateOrders(currentTable.orders)
        }

    }

    /**
     * The user is read only when the view is created, so a new user takes effect the next time the
     * sheet opens.
     */
    fun showUser(user:LoggedInUser){
        this._user.value=user
    }

    /**
     * Sets the LiveData value directly, so it must be called on the main thread. An open sheet
     * picks up the change through its observer.
     */
    fun showOrders(table: Table) {
        this.table.value=table
    }

}
