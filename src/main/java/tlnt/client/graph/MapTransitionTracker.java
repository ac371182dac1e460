/*
 * Learns graph edges from live play. portalRequested records the current map, zone, portal index
 * and player, and mapObserved tracks the first different map seen after that. A check 500 ms after
 * the latest candidate records a MapObservation in the graph only if the player is still on that
 * map. A single pending request is held, replaced by each new portalRequested and dropped once
 * committed, on a late observation past 30 seconds, or on close.
 */
package tlnt.client.graph;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import tlnt.client.api.TlntState;
import tlnt.client.model.MapSnapshot;

/** Converts live map changes observed after a portal request into edge observations. */
public final class MapTransitionTracker implements AutoCloseable {
    /**
     * Once this much time has passed since the request, the next observation discards it instead
     * of tying a late map change to the portal.
     */
    private static final long MAX_TRANSITION_NANOS = TimeUnit.SECONDS.toNanos(30);
    private final TlntState state;
    private final MapGraphStore graph;
    private final ScheduledExecutorService scheduler;
    private Pending pending;
    private ScheduledFuture<?> stabilityCheck;

    public MapTransitionTracker(TlntState state, MapGraphStore graph) {
        this(state, graph, Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "tlnt-map-observer");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public MapTransitionTracker(TlntState state, MapGraphStore graph, ScheduledExecutorService scheduler) {
        this.state = Objects.requireNonNull(state);
        this.graph = Objects.requireNonNull(graph);
        this.scheduler = Objects.requireNonNull(scheduler);
    }

    public synchronized void portalRequested(int requestedPortalIndex) {
        MapSnapshot current = state.currentMap().orElse(null);
        // An unknown current map or a portal index outside 0 to 255 is ignored, and any earlier
        // pending request is kept.
        if (current == null || requestedPortalIndex < 0 || requestedPortalIndex > 255) return;
        if (stabilityCheck != null) stabilityCheck.cancel(false);
        // Negative zone ids are clamped to 0 because MapObservation rejects them; a missing player
        // gives an empty id, which the commit then skips.
        pending = new Pending(current.mapId(), Math.max(0, current.zoneId()), requestedPortalIndex,
                state.currentPlayer().map(p -> Integer.toString(p.playerId())).orElse(""),
                System.nanoTime(), null, 0);
    }

    public synchronized void mapObserved(MapSnapshot observed) {
        if (pending == null || observed == null) return;
        if (System.nanoTime() - pending.startedNanos > MAX_TRANSITION_NANOS) {
            pending = null;
            return;
        }
        // Seeing the source map again leaves any candidate in place; the scheduled check then
        // fails its map test and keeps the request pending.
        if (observed.mapId() == pending.sourceMapId) return;
        // Only a new candidate restarts the 500 ms timer: a move from A to B at 0 ms with B seen
        // again at 300 ms still commits at 500 ms.
        if (pending.destinationMapId == null || pending.destinationMapId != observed.mapId()) {
            pending = pending.withCandidate(observed.mapId(), Math.max(0, observed.zoneId()));
            if (stabilityCheck != null) stabilityCheck.cancel(false);
            stabilityCheck = scheduler.schedule(this::commitIfStillThere, 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Commits only if the live map still equals the candidate; pending is cleared inside the lock
     * so one request is recorded at most once, and graph.record runs after the lock is released.
     */
    private void commitIfStillThere() {
        Pending confirmed;
        synchronized (this) {
            confirmed = pending;
            MapSnapshot current = state.currentMap().orElse(null);
            if (confirmed == null || confirmed.destinationMapId == null || current == null
                    || current.mapId() != confirmed.destinationMapId) return;
            pending = null;
        }
        // Skipped because an empty player id would fail MapObservation's check.
        if (confirmed.playerId.isBlank()) return;
        graph.record(new MapObservation(new MapEdge(confirmed.sourceMapId, confirmed.portalIndex,
                confirmed.destinationMapId), confirmed.playerId, confirmed.sourceZoneId,
                confirmed.destinationZoneId, Instant.now()));
    }

    @Override
    public synchronized void close() {
        // Shuts the scheduler down even when the caller supplied it.
        if (stabilityCheck != null) stabilityCheck.cancel(false);
        pending = null;
        scheduler.shutdownNow();
    }

    /**
     * State of one request; destinationMapId stays null until a different map is seen, and
     * withCandidate keeps the start fields and start time.
     */
    private record Pending(int sourceMapId, int sourceZoneId, int portalIndex, String playerId,
                           long startedNanos, Integer destinationMapId, int destinationZoneId) {
        private Pending withCandidate(int mapId, int zoneId) {
            return new Pending(sourceMapId, sourceZoneId, portalIndex, playerId, startedNanos, mapId, zoneId);
        }
    }
}
