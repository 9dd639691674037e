/*
 * The system plugin that MainActivity registers with the bridge before it is built, so that the
 * web app finds it under the name System.
 */
package com.evveno.app.system;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "System")
public class SystemPlugin extends Plugin {
}
