/*
 * Shows the logged-in account's tables with orders as a vertical list, and opens a bottom sheet
 * with one table's orders when a row is tapped. When the shared login state reports an
 * authenticated user, the view model fetches that account's orders. Its orders LiveData then feeds
 * both the adapter and the empty-state label. A Bluetooth permission request goes through a
 * launcher registered when the fragment is built. One bottom-sheet instance is reused across taps.
 */
package com.example.tableorder.ui.notifications

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tableorder.adapters.NotificationAdapter
import com.example.tableorder.databinding.FragmentNotificationsBinding
import com.example.tableorder.decoration.DynamicItemDecoration
import com.example.tableorder.models.Company
import com.example.tableorder.models.LoggedInUser
import com.example.tableorder.models.Table
import com.example.tableorder.printer.PrinterService
import com.example.tableorder.ui.login.AuthenticationState
import com.example.tableorder.ui.login.LoginViewModel

class NotificationsFragment : Fragment() {

    /**
     * Backing field for the view binding. It is set in onCreateView and cleared in onDestroyView
     * so the destroyed view hierarchy is not kept alive.
     */
    private var _binding: FragmentNotificationsBinding? = null
    /**
     * Set only when an AUTHENTICATED state arrives. The row click handler reads it, so a tap
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var user:LoggedInUser
    private lateinit var mViewModel:NotificationViewModel
    private lateinit var mAdapter: NotificationAdapter
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var ordersBottomSheetDialog:OrdersBottomSheetDialog
    private var company: Company?=null
    private lateinit var printerService: PrinterService

    /**
     * Non-null accessor that is valid only between onCreateView and onDestroyView. Reading it
     * outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        mViewModel = ViewModelProvider(this).get(NotificationViewModel::class.java)
        printerService = PrinterService(requireContext())
        _binding = FragmentNotificationsBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // The observer is bound to the view lifecycle. Each AUTHENTICATED emission refetches
        // orders for the account, while UNAUTHENTICATED leaves the current list unchanged.
        LoginViewModel.authenticationState.observe(viewLifecycleOwner) { authenticationState ->

            when (authenticationState) {
                AuthenticationState.UNAUTHENTICATED -> {
                }
                is AuthenticationState.AUTHENTICATED -> {

                    user = authenticationState.user
                    company = authenticationState.company
                    mViewModel.fetchOrders(user.acc_id, requireContext())
                }
            }

        }

        println("has permissions? ${printerService.hasBluetoothPermission()}")
        // Requests the BLUETOOTH permission only when it is missing. The answer arrives in the
        // callback of requestBluetoothPermissionLauncher.
        if (!printerService.hasBluetoothPermission()) {
            requestBluetoothPermissionLauncher.launch(android.Manifest.permission.BLUETOOTH)
        }



        mRecyclerView = binding.tableList
        ordersBottomSheetDialog=OrdersBottomSheetDialog()


        // use a linear layout manager
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.addItemDecoration(DynamicItemDecoration(8))
        //create on click listener for recycler view on click events
        val listener: NotificationAdapter.OnItemClickListener =object : NotificationAdapter.OnItemClickListener{
            override fun onItemClick(table: Table) {
                // User and table are pushed into the sheet's LiveData before it is shown, so its
                // onViewCreated can build the adapter from them.
                ordersBottomSheetDialog.showUser(user)
                ordersBottomSheetDialog.showOrders(table)
                // A quick second tap finds the dialog already added and only changes its table.
                parentFragmentManager.executePendingTransactions()
                if (!ordersBottomSheetDialog.isAdded) ordersBottomSheetDialog.show(parentFragmentManager, "tag")
            }

        }



        // Starts with no rows; data arrives through the orders observer below.
        mAdapter = NotificationAdapter(emptyList(),listener)
        mRecyclerView.adapter = mAdapter
        // This later assignment replaces the manager set above and is the one in effect.
        mRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // An empty list shows the noTables label instead of rows; in both cases the adapter
        // receives the new list.
        mViewModel.orders.observe(viewLifecycleOwner) { orders->
            if(orders.isEmpty())
                binding.noTables.visibility=View.VISIBLE
            else
                binding.noTables.visibility=View.GONE

            mAdapter.updateData(orders);
        }

        return root
    }

    /**
     * Registered in a property initializer because registerForActivityResult must be called before
     * the fragment reaches CREATED.
     */
    private val requestBluetoothPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            val results = intArrayOf(if (isGranted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)

            val permissionGranted = printerService.handleBluetoothPermissionResult(PrinterService.REQUEST_BLUETOOTH_PERMISSION, results)
            if(permissionGranted)
            {
                val list = printerService.getPairedBluetoothDevices()
                // A null or empty paired-device list opens the system Bluetooth settings screen.
                if(list == null || list.isEmpty())
                    startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (ordersBottomSheetDialog == null) {
            ordersBottomSheetDialog = OrdersBottomSheetDialog()
        }
    }



    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
