/*
 * The thermal printer plugin that MainActivity registers with the bridge before it is built, so
 * that the web app finds it under the name ThermalPrinter.
 */
package com.evveno.app.printer;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ThermalPrinter")
public class ThermalPrinterPlugin extends Plugin {
}
