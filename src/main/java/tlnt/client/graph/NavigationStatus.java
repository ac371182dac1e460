/*
 * Navigation states: IDLE until a first request, RUNNING, then one terminal outcome.
 */
package tlnt.client.graph;

public enum NavigationStatus {
    IDLE,
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELLED
}
