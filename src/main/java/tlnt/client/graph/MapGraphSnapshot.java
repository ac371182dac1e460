package tlnt.client.graph;

import java.util.List;
import java.util.Objects;

/** The map graph as a sync delivers it. */
public record MapGraphSnapshot(long version, String sha256, List<MapEdge> edges) {
    public MapGraphSnapshot {
        sha256 = Objects.requireNonNull(sha256, "sha256");
        edges = List.copyOf(edges);
    }
}
