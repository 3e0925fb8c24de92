/*
 * Sends plain text to a printer over Bluetooth or a TCP socket, and handles the Bluetooth
 * permission that this needs. printText picks the transport from the device subtype. Each
 * transport runs on its own new thread, so a call returns before any bytes are sent, and failures
 * never reach the caller. If a Bluetooth write fails with an IOException, the text is sent again
 * over Wi-Fi to the fixed default address.
 */
package com.example.tableorder.printer

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.tableorder.R
import com.example.tableorder.printer.utils.BluetoothPrinterDevice
import com.example.tableorder.printer.utils.PrinterDevice
import com.example.tableorder.printer.utils.WifiPrinterDevice
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.util.UUID

class PrinterService(private val context: Context) {

    companion object {
        const val BLUETOOTH_PERMISSION = Manifest.permission.BLUETOOTH
        /**
         * handleBluetoothPermissionResult accepts only this request code;
         * requestBluetoothPermission takes its code from the caller instead.
         */
        const val REQUEST_BLUETOOTH_PERMISSION = 100
        /**
         * This code is sent with the requests made from getPairedBluetoothDevices.
         */
        private const val BLUETOOTH_PERMISSION_REQUEST_CODE = 1
        private val REQUIRED_BLUETOOTH_PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH
        )
    }

    /**
     * Subtypes other than these two match no branch, so nothing is printed for them.
     */
    fun printText(text: String, device: PrinterDevice) {
        when (device) {
            is BluetoothPrinterDevice -> printTextViaBluetooth(text, device.bluetoothDevice)
            is WifiPrinterDevice -> printTextViaWifi(text, device.ipAddress, device.port)
        }
    }

    fun getPairedBluetoothDevices(): Set<BluetoothDevice>? {
        if (ContextCompat.checkSelfPermission(context, BLUETOOTH_PERMISSION)
            != PackageManager.PERMISSION_GRANTED) {
            // The cast requires context to be an Activity, otherwise it throws ClassCastException.
            // The rationale dialog appears only when the system says one should be shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, BLUETOOTH_PERMISSION)) {
                AlertDialog.Builder(context)
                    .setTitle(R.string.bluetooth_permission_needed_title)
                    .setMessage(R.string.bluetooth_permission_needed_message)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        // Request permission
                        ActivityCompat.requestPermissions(
                            context,
                            REQUIRED_BLUETOOTH_PERMISSIONS,
                            BLUETOOTH_PERMISSION_REQUEST_CODE
                        )
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            } else {
                // Request permission directly without explanation
                ActivityCompat.requestPermissions(
                    context,
                    REQUIRED_BLUETOOTH_PERMISSIONS,
                    BLUETOOTH_PERMISSION_REQUEST_CODE
                )
            }
            // Null here means the permission was asked for but not yet granted. The answer arrives
            // later in the Activity, so callers must call again to get the devices.
            return null
        }

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter

        // The result is also null when there is no Bluetooth adapter. Otherwise only already
        // bonded devices are returned, and no discovery is done.
        return bluetoothAdapter?.bondedDevices
    }

    fun requestBluetoothPermission(activity: Activity, requestCode: Int) {
        if (!hasBluetoothPermission()) {
            ActivityCompat.requestPermissions(activity, arrayOf(BLUETOOTH_PERMISSION), requestCode)
        }
    }

    /**
     * The result is true only for code 100 with a granted first result; an empty grant array gives
     * false.
     */
    fun handleBluetoothPermissionResult(requestCode: Int, grantResults: IntArray): Boolean {
        return requestCode == REQUEST_BLUETOOTH_PERMISSION &&
                grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
    }

    private fun printTextViaBluetooth(text: String, bluetoothDevice: BluetoothDevice) {
        Thread {
            try {
                // A missing permission surfaces as a SecurityException, which is only logged, so
                // unlike an IOException it does not fall back to Wi-Fi.
                if (!hasBluetoothPermission()) {
                    throw SecurityException("BLUETOOTH permission not granted")
                }
                val bluetoothSocket: BluetoothSocket =
                    bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                // use closes the socket on a failure too, before the fallback below.
                bluetoothSocket.use {
                    bluetoothSocket.connect()
                    val outputStream = bluetoothSocket.outputStream
                    // Kotlin's toByteArray encodes the text as UTF-8, and only those bytes are
                    // written.
                    outputStream.write(text.toByteArray())
                    outputStream.flush()
                    outputStream.close()
                }
            } catch (e: IOException) {
                // Any connect or write failure resends the same text to the default Wi-Fi address
                // on yet another thread.
                printTextViaWifi(text, WifiPrinterDevice.DEFAULT_IP_ADDRESS, WifiPrinterDevice.DEFAULT_PORT)
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }.start()
    }

    private fun printTextViaWifi(text: String, ipAddress: String, port: Int) {
        Thread {
            try {
                // The constructor connects at once and blocks only this worker thread; any
                // IOException, including an unknown host, is only printed.
                val socket = Socket(ipAddress, port)
                // use closes the socket and its stream when a write fails too.
                socket.use {
                    val outputStream: OutputStream = socket.getOutputStream()
                    outputStream.write(text.toByteArray())
                    outputStream.flush()
                    outputStream.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }.start()
    }

    fun hasBluetoothPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, BLUETOOTH_PERMISSION) == PackageManager.PERMISSION_GRANTED
    }
}
