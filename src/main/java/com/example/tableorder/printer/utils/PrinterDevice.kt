/*
 * Common base type; the subtype decides which transport printText uses.
 */
package com.example.tableorder.printer.utils

abstract class PrinterDevice
