/*
 * Describes a printer reached over TCP; the defaults are the fallback target when Bluetooth fails.
 */
package com.example.tableorder.printer.utils

class WifiPrinterDevice(val ipAddress: String, val port: Int) : PrinterDevice() {
    companion object {
        const val DEFAULT_IP_ADDRESS = "192.168.0.1"
        const val DEFAULT_PORT = 9100
    }
}
