/*
 * Immutable report of one portal crossing, checked on construction: a non-null edge, a player id
 * of 1 to 19 digits without a leading zero, non-negative zone ids and a timestamp.
 */
package tlnt.client.graph;

import java.time.Instant;

/** An outgoing edge observation from a live map transition. */
public record MapObservation(MapEdge edge, String playerId, int sourceZoneId, int destinationZoneId,
                             Instant observedAtUtc) {
    public MapObservation {
        if (edge == null || playerId == null || !playerId.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("Invalid map observation");
        }
        if (sourceZoneId < 0 || destinationZoneId < 0
                || observedAtUtc == null) {
            throw new IllegalArgumentException("Invalid map observation metadata");
        }
    }

    /**
     * Delegates to the graph store so the observation uses the store's edge id.
     */
    public String edgeId() {
        return MapGraphStore.edgeId(edge);
    }
}
