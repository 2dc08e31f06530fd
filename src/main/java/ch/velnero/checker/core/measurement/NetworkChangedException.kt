/*
 * Signals a network connection change during a measurement.
 */
package ch.velnero.checker.core.measurement

class NetworkChangedException : IllegalStateException("Die Netzwerkverbindung hat sich während der Messung geändert.")
