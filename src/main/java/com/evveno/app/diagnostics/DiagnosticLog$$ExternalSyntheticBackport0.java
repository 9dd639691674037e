/*
 * Declares an empty public final class with no fields or methods.
 */
package com.evveno.app.diagnostics;

public final class DiagnosticLog$$ExternalSyntheticBackport0 {}
