package tlnt.client.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The synced map graph plus the edges observed in this session. Synchronized, since observations
 * are recorded on one thread while navigation routes on another.
 */
public final class MapGraphStore {
    private List<MapEdge> synced = List.of();
    private final Map<String, MapEdge> recorded = new LinkedHashMap<>();
    private boolean serverInitialized;
    private long version;
    private String sha256 = "";

    public static String edgeId(MapEdge edge) {
        return edge.sourceMapId() + ":" + edge.portalIndex() + ":" + edge.destinationMapId();
    }

    /** Replaces the synced graph; from now on the store counts as initialized by the server. */
    public synchronized void apply(MapGraphSnapshot snapshot) {
        synced = snapshot.edges();
        version = snapshot.version();
        sha256 = snapshot.sha256();
        serverInitialized = true;
    }

    public synchronized boolean serverInitialized() {
        return serverInitialized;
    }

    public synchronized long version() {
        return version;
    }

    public synchronized String sha256() {
        return sha256;
    }

    public synchronized void record(MapObservation observation) {
        recorded.putIfAbsent(observation.edgeId(), observation.edge());
    }

    /** Fewest portal hops, in travel order; empty when the destination cannot be reached. */
    public synchronized List<MapEdge> shortestRoute(int sourceMapId, int destinationMapId) {
        List<MapEdge> edges = new ArrayList<>(synced);
        edges.addAll(recorded.values());
        // Breadth-first; each map keeps the edge it was first reached by.
        Map<Integer, MapEdge> reachedBy = new HashMap<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(sourceMapId));
        while (!queue.isEmpty() && !reachedBy.containsKey(destinationMapId)) {
            int map = queue.poll();
            for (MapEdge edge : edges) {
                if (edge.sourceMapId() == map && edge.destinationMapId() != sourceMapId
                        && reachedBy.putIfAbsent(edge.destinationMapId(), edge) == null) {
                    queue.add(edge.destinationMapId());
                }
            }
        }
        List<MapEdge> route = new ArrayList<>();
        for (MapEdge edge = reachedBy.get(destinationMapId); edge != null; edge = reachedBy.get(edge.sourceMapId())) {
            route.add(edge);
        }
        Collections.reverse(route);
        return route;
    }
}
