/*
 * The three decode results attached to each inbound packet observation.
 */
package tlnt.client.diagnostics;

public enum DecodeOutcome {
    DECODED,
    UNKNOWN,
    FAILED
}
