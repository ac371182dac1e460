/*
 * Drives map navigation and the map graph against a scripted fake server and asserts the resulting
 * statuses, sent packets and recorded edges. Each test gets a fresh state, graph store and
 * single-thread scheduler, all shared with one `MapNavigationService`. `syncWith` replaces a real
 * graph download: it loads a given snapshot into the store and reports it as already done. Other
 * tests cover cancellation while a portal hop is pending, the transition tracker's handling of
 * brief map changes, and fewest-hop routing.
 */
package tlnt.client.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tlnt.client.command.DefaultTlntCommands;
import tlnt.client.command.TestState;
import tlnt.client.model.MapSnapshot;

class MapGraphTest {
    /**
     * Two chained edges: map 1 through portal 0 to map 2, then map 2 through portal 1 to map 3.
     */
    private static final MapGraphSnapshot GRAPH = new MapGraphSnapshot(1, "abc",
            List.of(new MapEdge(1, 0, 2), new MapEdge(2, 1, 3)));
    private final TestState state = new TestState();
    private final MapGraphStore store = new MapGraphStore();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final MapNavigationService navigation = new MapNavigationService(state, new DefaultTlntCommands(state.wire),
            store, scheduler, Duration.ofSeconds(5), Duration.ZERO);

    @AfterEach
    void close() {
        // Navigation is closed before the scheduler is stopped; the cancel test shows that closing
        // it leaves the scheduler running.
        navigation.close();
        scheduler.shutdownNow();
    }

    private void syncWith(MapGraphSnapshot graph) {
        navigation.setSyncRequester(() -> {
            // The store is filled before the future completes, so navigation sees the graph as
            // soon as sync reports success.
            store.apply(graph);
            return CompletableFuture.completedFuture(graph);
        });
    }

    @Test
    void navigationSyncsTheGraphThenTakesTwoPortals() {
        // Portal i leads to map i + 2.
        state.server = packet -> { if (packet.get(0) == 11) state.map = new MapSnapshot(packet.getInt(4) + 2, 0, List.of()); };
        syncWith(GRAPH);
        // With the server rule above, portal 0 moves to map 2 and portal 1 to map 3, giving two
        // completed transitions.
        NavigationResult result = navigation.navigateToMap(3).join();
        assertEquals(NavigationStatus.COMPLETED, result.status());
        assertEquals(2, result.completedTransitions());
        assertEquals(List.of("11/0", "11/0"), state.packets());
    }

    @Test
    void navigationFailsWithoutAGraphOrARoute() {
        NavigationResult unsynced = navigation.navigateToMap(3).join();
        assertEquals(NavigationStatus.FAILED, unsynced.status());
        assertEquals("Map graph has not been synchronized", unsynced.message());
        // This graph only reaches map 2, so a route to 3 is missing even though a graph is now
        // present.
        syncWith(new MapGraphSnapshot(1, "abc", List.of(new MapEdge(1, 0, 2))));
        NavigationResult unreachable = navigation.navigateToMap(3).join();
        assertEquals(NavigationStatus.FAILED, unreachable.status());
        assertEquals("No active route from map 1 to 3", unreachable.message());
    }

    @Test
    void cancelNavigationEndsTheWaitForAPortal() throws Exception {
        // The graph is applied directly with no sync requester, and the server script never
        // changes the map, so the first portal hop waits until it is cancelled.
        store.apply(GRAPH);
        CompletableFuture<NavigationResult> result = navigation.navigateToMap(3);
        Thread.sleep(200);
        navigation.cancelNavigation();
        assertEquals(NavigationStatus.CANCELLED, result.join().status());
        // Exactly one portal packet was sent before cancellation.
        assertEquals(List.of("11/0"), state.packets());
        navigation.close();
        assertFalse(scheduler.isShutdown());
    }

    @Test
    void trackerRecordsAMapThatStaysButNotOneSeenBriefly() throws Exception {
        try (MapTransitionTracker tracker = new MapTransitionTracker(state, store)) {
            tracker.portalRequested(4);
            tracker.mapObserved(new MapSnapshot(2, 0, List.of()));
            // The map moves on to 3 before map 2 can settle, so 2 must not be recorded as the
            // portal's destination.
            state.map = new MapSnapshot(3, 1, List.of());
            Thread.sleep(700);
            assertEquals(List.of(), store.shortestRoute(1, 2));
            tracker.mapObserved(state.map);
            Thread.sleep(700);
        }
        assertEquals(List.of(), store.shortestRoute(1, 2));
        // Only the settled map is stored, as an edge from map 1 through the requested portal 4 to
        // map 3.
        assertEquals(List.of(new MapEdge(1, 4, 3)), store.shortestRoute(1, 3));
    }

    @Test
    void storeRoutesByFewestHops() {
        store.apply(new MapGraphSnapshot(2, "def", List.of(new MapEdge(1, 0, 2), new MapEdge(2, 0, 3),
                new MapEdge(3, 0, 4), new MapEdge(2, 5, 4), new MapEdge(5, 0, 1))));
        // Map 4 is reached in two hops via 1→2→4 using portal 5, preferred over the three-hop path
        // 1→2→3→4.
        assertEquals(List.of(new MapEdge(1, 0, 2), new MapEdge(2, 5, 4)), store.shortestRoute(1, 4));
        // An empty list means there is no route: map 5 has an outgoing edge but nothing leads into
        // it.
        assertEquals(List.of(), store.shortestRoute(1, 5));
    }
}
