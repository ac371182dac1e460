/*
 * Moves the player toward a destination map one portal at a time. navigateToMap records the start
 * map and schedules step, which takes the first edge of the graph's shortest route, enters that
 * portal and hands off to waitForMap. waitForMap polls every 50 ms until the portal command
 * finishes and the map id changes, then schedules step again after the stability delay. Every
 * scheduled task carries the generation it started under, so work from a replaced, cancelled or
 * closed request finds isActive false and stops. When the graph was never synchronized or has no
 * route, an installed sync requester gets one try per map, graph version and hash before the
 * request fails.
 */
package tlnt.client.graph;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import tlnt.client.api.TlntState;
import tlnt.client.command.AsyncTlntCommands;
import tlnt.client.command.CommandResult;
import tlnt.client.command.CommandStatus;
import tlnt.client.command.CommandTicket;
import tlnt.client.command.TlntCommands;
import tlnt.client.model.MapSnapshot;

/** Drives one confirmed portal transition at a time until the requested map is reached. */
public final class MapNavigationService implements AutoCloseable {
    private final TlntState state;
    private final MapGraphStore graph;
    private final ScheduledExecutorService scheduler;
    private final Duration portalTimeout;
    private final Duration stabilityDelay;
    /**
     * Keys of map id, graph version and graph hash already used for a sync in the current request;
     * navigateToMap clears it, so each request gets its own tries.
     */
    private final Set<String> syncAttempts = new HashSet<>();
    /**
     * Replaced by the four-argument constructor; ownsCommands tells close whether to close
     * whichever instance is held.
     */
    private AsyncTlntCommands commands;
    private boolean ownsCommands;
    private boolean ownsScheduler;
    /**
     * Ticket of the portal command in flight; null between hops, and cancelled by finish or
     * cancelActive.
     */
    private CommandTicket portalTicket;
    private volatile Supplier<CompletableFuture<MapGraphSnapshot>> syncRequester;
    private volatile NavigationStatus status = NavigationStatus.IDLE;
    /**
     * Last scheduled step or wait; cancelActive cancels it without interrupting a run already
     * under way.
     */
    private ScheduledFuture<?> task;
    /**
     * Future handed to the caller for the current request; null when no request is running.
     */
    private CompletableFuture<NavigationResult> active;
    /**
     * Raised on each accepted request and on each cancel; scheduled work compares its captured
     * value with this one and stops when they differ.
     */
    private long generation;
    private int sourceMapId;
    private int destinationMapId;
    /**
     * Counts map changes confirmed by waitForMap and is copied into the result together with the
     * source and destination ids.
     */
    private int transitions;
    private boolean closed;

    /**
     * Builds a private single-thread daemon scheduler, so the service does not keep the JVM
     * running, with a 30 second portal timeout and a 500 ms stability delay; ownsScheduler is set
     * after delegation so close shuts this scheduler down.
     */
    public MapNavigationService(TlntState state, TlntCommands commands, MapGraphStore graph) {
        this(state, commands, graph, Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "tlnt-map-navigation");
            thread.setDaemon(true);
            return thread;
        }), Duration.ofSeconds(30), Duration.ofMillis(500));
        this.ownsScheduler = true;
    }

    /**
     * Builds the default command wrapper through the three-argument constructor, closes it at once
     * and holds the caller's asyncCommands instead, which close then leaves open.
     */
    public MapNavigationService(TlntState state, TlntCommands commands, AsyncTlntCommands asyncCommands,
                               MapGraphStore graph) {
        this(state, commands, graph);
        this.commands.close();
        this.commands = Objects.requireNonNull(asyncCommands);
        this.ownsCommands = false;
    }

    public MapNavigationService(TlntState state, TlntCommands commands, MapGraphStore graph,
                                ScheduledExecutorService scheduler) {
        this(state, commands, graph, scheduler, Duration.ofSeconds(30), Duration.ofMillis(500));
    }

    /**
     * portalTimeout must be above zero while stabilityDelay may be zero; a scheduler passed in
     * here is not shut down by close.
     */
    public MapNavigationService(TlntState state, TlntCommands commands, MapGraphStore graph,
                                ScheduledExecutorService scheduler, Duration portalTimeout, Duration stabilityDelay) {
        this.state = Objects.requireNonNull(state);
        this.commands = new AsyncTlntCommands(state, Objects.requireNonNull(commands));
        this.ownsCommands = true;
        this.graph = Objects.requireNonNull(graph);
        this.scheduler = Objects.requireNonNull(scheduler);
        this.portalTimeout = positive(portalTimeout, "portalTimeout");
        this.stabilityDelay = nonNegative(stabilityDelay, "stabilityDelay");
    }

    /** Starts a new navigation, superseding any active request. */
    public synchronized CompletableFuture<NavigationResult> navigateToMap(int mapId) {
        // An invalid id or a closed service fails at once and leaves any running request
        // untouched.
        if (mapId <= 0) return CompletableFuture.failedFuture(
                new IllegalArgumentException("destinationMapId must be positive"));
        if (closed) return CompletableFuture.failedFuture(new IllegalStateException("Navigation service is closed"));
        // Cancelling first raises generation, so steps queued for the old request become no-ops
        // before the new one starts.
        cancelActive("Navigation replaced by a new request");
        MapSnapshot current = state.currentMap().orElse(null);
        // Fails without scheduling anything; active is already null after the cancel, so no later
        // step can complete this result.
        if (current == null) {
            NavigationResult failed = new NavigationResult(NavigationStatus.FAILED,
                    -1, mapId, -1, 0, "Current map is unavailable");
            status = NavigationStatus.FAILED;
            return CompletableFuture.completedFuture(failed);
        }
        // Example: with generation at 3, the cancel above raises it to 4 and this request runs as
        // 5 until a later call raises it again.
        long accepted = ++generation;
        sourceMapId = current.mapId();
        destinationMapId = mapId;
        transitions = 0;
        syncAttempts.clear();
        status = NavigationStatus.RUNNING;
        active = new CompletableFuture<>();
        // The first step runs on the scheduler thread, never on the caller's thread.
        task = scheduler.schedule(() -> step(accepted), 0, TimeUnit.MILLISECONDS);
        return active;
    }

    public NavigationStatus navigationStatus() {
        return status;
    }

    /** Installs the graph sync used when the local graph cannot produce a route. */
    public void setSyncRequester(Supplier<CompletableFuture<MapGraphSnapshot>> syncRequester) {
        this.syncRequester = syncRequester;
    }

    public synchronized void cancelNavigation() {
        cancelActive("Navigation cancelled");
    }

    public NavigationStatus status() { return navigationStatus(); }

    public void cancel() { cancelNavigation(); }

    private synchronized void step(long accepted) {
        // Each step reads the live map again, so reaching the destination by any means ends the
        // request.
        if (!isActive(accepted)) return;
        MapSnapshot current = state.currentMap().orElse(null);
        if (current == null) {
            finish(accepted, NavigationStatus.FAILED, -1, "Current map is unavailable");
            return;
        }
        // Arrival is checked before routing, so a destination equal to the start completes with
        // zero transitions.
        if (current.mapId() == destinationMapId) {
            finish(accepted, NavigationStatus.COMPLETED, current.mapId(), "");
            return;
        }
        if (!graph.serverInitialized()) {
            requestGraphSync(accepted, current.mapId(), "Map graph has not been synchronized");
            return;
        }
        List<MapEdge> route = graph.shortestRoute(current.mapId(), destinationMapId);
        if (route.isEmpty()) {
            requestGraphSync(accepted, current.mapId(),
                    "No active route from map " + current.mapId() + " to " + destinationMapId);
            return;
        }
        // Only the first hop is taken; the route is computed again after each transition, so graph
        // changes between hops take effect.
        MapEdge edge = route.get(0);
        int originMap = current.mapId();
        // While a relocation is pending, the step retries every 50 ms; the portal deadline has not
        // started yet.
        if (commands.relocationPending()) {
            task = scheduler.schedule(() -> step(accepted), 50, TimeUnit.MILLISECONDS);
            return;
        }
        try {
            // Only the queueing result is checked here; waitForMap reads the ticket's future for
            // the outcome of the transition.
            portalTicket = commands.enterPortalAndWait(edge.portalIndex(), portalTimeout);
            CommandResult enqueue = portalTicket.accepted();
            if (enqueue.status() == CommandStatus.REJECTED) {
                finish(accepted, NavigationStatus.FAILED, originMap,
                        enqueue.message().isBlank() ? "Portal command was rejected" : enqueue.message());
                return;
            }
        } catch (RuntimeException exception) {
            finish(accepted, NavigationStatus.FAILED, originMap,
                    exception.getMessage() == null ? "Portal command failed" : exception.getMessage());
            return;
        }
        // The deadline uses nanoTime, so changes to the wall clock do not move it.
        waitForMap(accepted, originMap, System.nanoTime() + portalTimeout.toNanos());
    }

    private void requestGraphSync(long accepted, int currentMapId, String reason) {
        Supplier<CompletableFuture<MapGraphSnapshot>> requester = syncRequester;
        // Example: map 12 at graph version 7 with hash h gives key 12:7:h; if a sync leaves the
        // graph unchanged, the next miss on map 12 hits the same key and the request fails instead
        // of syncing forever.
        String attemptKey = currentMapId + ":" + graph.version() + ":" + graph.sha256();
        synchronized (this) {
            if (!isActive(accepted)) return;
            if (requester == null || !syncAttempts.add(attemptKey)) {
                finish(accepted, NavigationStatus.FAILED, currentMapId, reason);
                return;
            }
        }
        final CompletableFuture<MapGraphSnapshot> sync;
        // The requester runs outside the monitor, so other callers are not held while it starts.
        try {
            sync = Objects.requireNonNull(requester.get(), "sync requester returned null");
        } catch (RuntimeException exception) {
            finish(accepted, NavigationStatus.FAILED, currentMapId,
                    "Map graph sync could not start: " + safeMessage(exception));
            return;
        }
        // The sync is given the portal timeout as its limit; its completion is moved back onto the
        // scheduler, where step reruns under the same generation unless the request is no longer
        // active.
        sync.orTimeout(portalTimeout.toMillis(), TimeUnit.MILLISECONDS).whenComplete((ignored, error) -> {
            try {
                scheduler.execute(() -> {
                    if (!isActive(accepted)) return;
                    if (error != null) {
                        finish(accepted, NavigationStatus.FAILED, currentMapId,
                                "Map graph sync failed: " + safeMessage(error));
                    } else {
                        step(accepted);
                    }
                });
            } catch (RejectedExecutionException ignored2) {
                // The service is closing; the closing operation owns the result.
            }
        });
    }

    /**
     * Ends in one of three ways: a confirmed map change hands off to step, a failed command or a
     * passed deadline ends the request, and otherwise it polls again in 50 ms.
     */
    private synchronized void waitForMap(long accepted, int originMap, long deadline) {
        if (!isActive(accepted)) return;
        MapSnapshot current = state.currentMap().orElse(null);
        // A finished command that threw or ended with any status other than COMPLETED fails the
        // request; a COMPLETED one still needs the map id to change.
        if (portalTicket != null && portalTicket.future().isDone()) {
            CommandResult result;
            try {
                result = portalTicket.future().join();
            } catch (RuntimeException ignored) {
                finish(accepted, NavigationStatus.FAILED, originMap, "Portal command failed");
                return;
            }
            if (result.status() != CommandStatus.COMPLETED) {
                finish(accepted, NavigationStatus.FAILED, originMap,
                        result.status() == CommandStatus.TIMEOUT ? "Portal transition timed out" : "Portal command " + result.status());
                return;
            }
        }
        // Success needs both a finished ticket and a new map id, so a map change seen before the
        // command finishes keeps polling.
        if (portalTicket != null && portalTicket.future().isDone() && current != null && current.mapId() != originMap) {
            synchronized (this) {
                if (accepted != generation || active == null || active.isDone()) return;
                transitions++;
                portalTicket = null;
                // The next hop is routed only after stabilityDelay; with a zero delay it runs as
                // soon as the scheduler is free.
                task = scheduler.schedule(() -> step(accepted), stabilityDelay.toMillis(), TimeUnit.MILLISECONDS);
                return;
            }
        }
        // A timeout reports the map the player is on now, or -1, and names the origin in the
        // message.
        if (System.nanoTime() >= deadline) {
            finish(accepted, NavigationStatus.FAILED, current == null ? -1 : current.mapId(),
                    "Portal transition timed out on map " + originMap);
            return;
        }
        // The generation is checked again before rescheduling, so a request cancelled meanwhile
        // leaves no task behind.
        synchronized (this) {
            if (accepted == generation && active != null && !active.isDone()) {
                task = scheduler.schedule(() -> waitForMap(accepted, originMap, deadline), 50, TimeUnit.MILLISECONDS);
            }
        }
    }

    private synchronized boolean isActive(long accepted) {
        return !closed && accepted == generation && active != null && !active.isDone();
    }

    /**
     * Ignores stale generations and results that are already complete; otherwise it sets status,
     * cancels and clears the ticket, and completes the future once.
     */
    private synchronized void finish(long accepted, NavigationStatus result, int currentMapId, String message) {
        if (accepted != generation || active == null || active.isDone()) return;
        status = result;
        if (portalTicket != null) portalTicket.cancel();
        portalTicket = null;
        active.complete(new NavigationResult(result, sourceMapId, destinationMapId,
                currentMapId, transitions, message));
        task = null;
    }

    private synchronized void cancelActive(String message) {
        // Raised even when nothing is active, so every task scheduled so far stops at its next
        // isActive check.
        generation++;
        if (portalTicket != null) portalTicket.cancel();
        portalTicket = null;
        if (task != null) task.cancel(false);
        task = null;
        if (active != null && !active.isDone()) {
            status = NavigationStatus.CANCELLED;
            // Reports the live map id, or -1 when it is unknown.
            int current = state.currentMap().map(MapSnapshot::mapId).orElse(-1);
            active.complete(new NavigationResult(NavigationStatus.CANCELLED,
                    sourceMapId, destinationMapId, current, transitions, message));
        }
        active = null;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        cancelActive("Navigation service closed");
        // Runs after cancelActive: queued steps are dropped, and one already running finds
        // isActive false. A caller's scheduler is left running; its queued steps find the same.
        if (ownsScheduler) scheduler.shutdownNow();
        // Closes the command wrapper only when this service built it.
        if (ownsCommands) commands.close();
    }

    /**
     * Rejects null, zero and negative durations.
     */
    private static Duration positive(Duration value, String name) {
        if (value == null || value.isZero() || value.isNegative()) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return value;
    }

    /**
     * Zero is allowed; only null and negative durations are rejected.
     */
    private static Duration nonNegative(Duration value, String name) {
        if (value == null || value.isNegative()) {
            throw new IllegalArgumentException(name + " cannot be negative");
        }
        return value;
    }

    /**
     * Unwraps one CompletionException layer and falls back to the class name for a null or blank
     * message; for example, an orTimeout expiry yields a TimeoutException with no message, so the
     * failure reads "Map graph sync failed: TimeoutException".
     */
    private static String safeMessage(Throwable value) {
        Throwable cause = value instanceof CompletionException && value.getCause() != null
                ? value.getCause() : value;
        return cause.getMessage() == null || cause.getMessage().isBlank()
                ? cause.getClass().getSimpleName() : cause.getMessage();
    }
}
