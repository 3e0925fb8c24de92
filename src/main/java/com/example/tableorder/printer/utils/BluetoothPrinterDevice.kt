/*
 * Wraps a platform BluetoothDevice so that printText sends to it over Bluetooth.
 */
package com.example.tableorder.printer.utils

import android.bluetooth.BluetoothDevice

class BluetoothPrinterDevice(val bluetoothDevice: BluetoothDevice) : PrinterDevice()
