/*
 * An exception that carries its code as both field and message.
 */
package ai.quatalia.client

class PairingError(val code: String) : Exception(code)
