/*
 * Tests printing from an order card. The cases are a shadow paired Bluetooth printer whose socket
 * output is piped back to the test, the no-printer path that opens Bluetooth settings, a network
 * printer on a local socket, and the Bluetooth permission request and its result check.
 */
package com.example.tableorder

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.example.tableorder.printer.PrinterService
import com.example.tableorder.printer.utils.WifiPrinterDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

class PrintTest : AppTest() {

    private fun grantBluetooth() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH)

    /** Signs in, opens table 3 and answers its first order's card with the item rows priced. */
    private fun firstOrderCard(): View {
        signIn("amina", "waiter1")
        val card = openTable(0).getChildAt(0)
        itemRows(card)
        return card
    }

    @Test
    fun aReceiptIsPrintedOnThePairedBluetoothPrinter() {
        grantBluetooth()
        val app = RuntimeEnvironment.getApplication()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // A shadow device with a name, made the only bonded one, so the device list has one entry.
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("Kitchen printer")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        // Bytes the app writes to the socket land in this 64 KiB pipe, where the test reads the
        // receipt.
        val received = PipedInputStream(65536)
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).setOutputStream(PipedOutputStream(received))

        val card = firstOrderCard()
        // The pilau goes to 3, so the receipt shows 3 × 1500 = 4,500.00 and a total of 5,000.00.
        itemRows(card)[0].findViewById<View>(R.id.plus_button).performClick()
        // Print opens a confirmation; its positive button leads, once the looper runs, to the
        // device list, whose first entry is picked.
        card.findViewById<View>(R.id.print).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idleUntil { received.available() > 0 }
        val receipt = received.readBytes().toString(Charsets.UTF_8).lines()

        // Name, quantity and amount sit in fixed-width columns, with amounts using thousands
        // separators; the test matches whole lines.
        assertTrue(receipt.contains("Pilau - Plate                 3     4,500.00"))
        assertTrue(receipt.contains("Soda                          1     500.00"))
        assertTrue(receipt.contains("Total                               5,000.00"))
        assertTrue(receipt.contains("Served by: Amina  Table: 3"))
    }

    @Test
    fun withNoPairedPrinterPrintingOpensBluetoothSettings() {
        grantBluetooth()
        // No device is bonded here, so printing should say so and open Bluetooth settings.
        firstOrderCard().findViewById<View>(R.id.print).performClick()

        assertTrue(latestMessage()!!.startsWith("No paired Bluetooth devices found."))
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aNetworkPrinterReceivesTheTextAsUtf8() {
        // Port 0 takes a free port; the 5000 ms timeout makes accept fail rather than hang if
        // nothing connects.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
            listener.soTimeout = 5000
            PrinterService(RuntimeEnvironment.getApplication())
                .printText("Café 1500\n", WifiPrinterDevice("127.0.0.1", listener.localPort))

            // é is two bytes in UTF-8, so the text only matches if the app sent it as UTF-8.
            assertEquals("Café 1500\n", listener.accept().use { it.getInputStream().readBytes() }.toString(Charsets.UTF_8))
        }
    }

    @Test
    fun theTablesScreenAsksForBluetoothAndOnceGrantedOpensSettingsWithNoPrinter() {
        // Launching alone, before any sign-in, is expected to request the Bluetooth permission.
        launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH), request.requestedPermissions.toList())

        grantBluetooth()
        // Feeds a granted answer back; with no bonded printer, the settings screen should open.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun onlyTheBluetoothRequestWithItsFirstResultGrantedCounts() {
        val printerService = PrinterService(RuntimeEnvironment.getApplication())
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)

        // True only for REQUEST_BLUETOOTH_PERMISSION with its first result granted; another code,
        // a denial or an empty result all give false.
        assertTrue(printerService.handleBluetoothPermissionResult(PrinterService.REQUEST_BLUETOOTH_PERMISSION, granted))
        assertFalse(printerService.handleBluetoothPermissionResult(1, granted))
        assertFalse(printerService.handleBluetoothPermissionResult(PrinterService.REQUEST_BLUETOOTH_PERMISSION, intArrayOf(PackageManager.PERMISSION_DENIED)))
        assertFalse(printerService.handleBluetoothPermissionResult(PrinterService.REQUEST_BLUETOOTH_PERMISSION, intArrayOf()))
    }
}
