/*
 * Immutable outcome of one navigation request; it requires a status, turns a null message into an
 * empty one, rejects a negative transition count, and is built with -1 for a map id that is
 * unknown.
 */
package tlnt.client.graph;

import java.util.Objects;

/** Terminal result for a navigation request. */
public record NavigationResult(NavigationStatus status, int sourceMapId, int destinationMapId,
                               int currentMapId, int completedTransitions, String message) {
    public NavigationResult {
        status = Objects.requireNonNull(status, "status");
        message = Objects.requireNonNullElse(message, "");
        if (completedTransitions < 0) {
            throw new IllegalArgumentException("completedTransitions cannot be negative");
        }
    }
}
