/*
 * Records inbound packet observations and user markers into a JSON-lines capture file, one session
 * at a time. start builds a session that owns a bounded queue and a daemon writer thread; onPacket
 * and mark number each record and enqueue it without blocking, dropping it when the queue is full.
 * The writer puts a header line and then the queued records into a .partial file, and renames it
 * to the final name when it stops. A stop comes from stop, close, onSessionEnded or the size
 * limit; start, stop and close are synchronized, while the other entry points read the session
 * through an atomic reference.
 */
package tlnt.client.diagnostics;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import tlnt.client.protocol.ProtocolProfile;

/**
 * Lifecycle owner for packet-capture files, one session at a time. File work is performed in a
 * daemon writer thread.
 */
public final class PacketCaptureController implements InboundPacketObserver, AutoCloseable {
    /**
     * UTC timestamp to the millisecond that prefixes each capture file name.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss-SSS")
            .withZone(ZoneOffset.UTC);

    private final ProtocolProfile profile;
    private final Path directory;
    /**
     * Latest session, kept after it finishes so status() and stop() still report its final counts;
     * start replaces it only once its writer has finished.
     */
    private final AtomicReference<Session> current = new AtomicReference<>();
    /**
     * Set once by close, after which start refuses to run.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    public PacketCaptureController(ProtocolProfile profile, Path directory) {
        this.profile = Objects.requireNonNull(profile, "profile");
        this.directory = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
    }

    /**
     * Fails if the controller is closed or the previous writer has not finished, even when that
     * session has stopped accepting and is only draining. Returns the new session's status, whose
     * path is still the .partial file.
     */
    public synchronized PacketCaptureStatus start(PacketCaptureOptions options) throws IOException {
        if (closed.get()) {
            throw new IllegalStateException("Capture controller is closed");
        }
        options = Objects.requireNonNull(options, "options");
        Session live = current.get();
        if (live != null && !live.finished()) {
            throw new IllegalStateException("A capture session is already active");
        }
        Files.createDirectories(directory);
        Instant createdAt = Instant.now();
        // The name is the UTC creation time, a dash, the sanitized session name and the
        // .tlntcap.jsonl suffix.
        String name = FILE_TIME.format(createdAt) + "-" + options.sessionName() + ".tlntcap.jsonl";
        Path visible = uniquePath(directory.resolve(name));
        Path partial = Path.of(visible.toString() + ".partial");
        Session session = new Session(options, createdAt, partial, visible);
        // The session is published before its writer starts, so records can be queued at once; the
        // writer still writes the header before them.
        current.set(session);
        session.start();
        return session.status();
    }

    /**
     * Asks for a user stop and waits up to ten seconds for the writer to drain and rename; an
     * already finished session keeps its earlier reason and returns at once. Reports NOT_STARTED
     * when no session was ever started.
     */
    public synchronized PacketCaptureStatus stop() {
        Session session = current.get();
        if (session == null) {
            return inactiveStatus("NOT_STARTED");
        }
        session.requestStop("USER_STOPPED");
        session.awaitFinished();
        return session.status();
    }

    /**
     * Queues a marker with the next sequence number and the nanoseconds since the session started.
     * Labels that are null or blank after trimming are rejected, and labels over 160 characters
     * keep their first 160. If the session stops between the check and the enqueue, offer discards
     * the marker without error.
     */
    public void mark(String label) {
        Session session = current.get();
        if (session == null || !session.accepting.get()) {
            throw new IllegalStateException("Capture is not active");
        }
        String safeLabel = Objects.requireNonNullElse(label, "").trim();
        if (safeLabel.isEmpty()) {
            throw new IllegalArgumentException("Marker label cannot be blank");
        }
        if (safeLabel.length() > 160) {
            safeLabel = safeLabel.substring(0, 160);
        }
        session.offer(new MarkerRecord(
                session.nextSequence(),
                System.nanoTime() - session.startedAtNanos,
                safeLabel));
    }

    public PacketCaptureStatus status() {
        Session session = current.get();
        if (session == null) {
            return inactiveStatus("NOT_STARTED");
        }
        return session.status();
    }

    /**
     * Drops the observation when no session is accepting or the options filter rejects it; elapsed
     * time is clamped at zero.
     */
    @Override
    public void onPacket(InboundPacketObservation observation) {
        Session session = current.get();
        if (session == null || !session.accepting.get() || !session.options.accepts(observation)) {
            return;
        }
        // The sequence number is taken before the enqueue, so a record dropped on a full queue
        // still uses one, leaving a gap in the written sequences.
        session.offer(new PacketRecord(
                session.nextSequence(),
                Math.max(0L, System.nanoTime() - session.startedAtNanos),
                observation));
    }

    /**
     * Only asks the writer to stop and does not wait, so the file may still be .partial when this
     * returns.
     */
    @Override
    public void onSessionEnded() {
        Session session = current.get();
        if (session != null) {
            session.requestStop("SESSION_ENDED");
        }
    }

    /**
     * Runs once; later calls return at once. Stops and waits for the current session as stop does,
     * and blocks every later start.
     */
    @Override
    public synchronized void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        Session session = current.get();
        if (session != null) {
            session.requestStop("CONTROLLER_CLOSED");
            session.awaitFinished();
        }
    }

    /**
     * Status when no session exists: inactive, no path, zero counters, in the same argument order
     * Session.status() uses.
     */
    private PacketCaptureStatus inactiveStatus(String reason) {
        return new PacketCaptureStatus(false, null, 0L, 0L, 0L, 0L, reason);
    }

    /**
     * Returns the requested path when neither it nor its .partial twin exists; otherwise inserts
     * -2, -3 and so on before the suffix, so NAME.tlntcap.jsonl becomes NAME-2.tlntcap.jsonl,
     * until both names are free. Checking the twin keeps a new session from taking the name of an
     * unfinished one.
     */
    private static Path uniquePath(Path requested) {
        if (!Files.exists(requested) && !Files.exists(Path.of(requested.toString() + ".partial"))) {
            return requested;
        }
        String text = requested.toString();
        int suffixIndex = text.lastIndexOf(".tlntcap.jsonl");
        String base = suffixIndex < 0 ? text : text.substring(0, suffixIndex);
        String suffix = suffixIndex < 0 ? "" : text.substring(suffixIndex);
        for (int i = 2; ; i++) {
            Path candidate = Path.of(base + "-" + i + suffix);
            if (!Files.exists(candidate) && !Files.exists(Path.of(candidate.toString() + ".partial"))) {
                return candidate;
            }
        }
    }

    /**
     * One capture run: producers add records to queue while accepting is true, and the worker
     * thread alone writes the file, counts written bytes, packets and markers, and finalizes.
     */
    private final class Session {
        private final PacketCaptureOptions options;
        private final Instant createdAt;
        private final Path partialPath;
        private final Path finalPath;
        private final ArrayBlockingQueue<Record> queue;
        /**
         * Gate for producers, cleared first on every stop so no new records are queued.
         */
        private final AtomicBoolean accepting = new AtomicBoolean(true);
        /**
         * Tells the writer to exit once the queue is empty.
         */
        private final AtomicBoolean stopRequested = new AtomicBoolean();
        private final AtomicLong sequences = new AtomicLong();
        private final AtomicLong captured = new AtomicLong();
        private final AtomicLong markers = new AtomicLong();
        /**
         * Records never written: full-queue rejects plus everything discarded at the size limit.
         */
        private final AtomicLong dropped = new AtomicLong();
        private final AtomicLong bytesWritten = new AtomicLong();
        /**
         * Empty means no reason yet. Each compareAndSet from "" lets the earliest reason stick;
         * only a failed finalize replaces it.
         */
        private final AtomicReference<String> stopReason = new AtomicReference<>("");
        /**
         * Released by the writer as its last step, after the final path and reason are set.
         */
        private final CountDownLatch finished = new CountDownLatch(1);
        /**
         * Base for every record's elapsedNanos.
         */
        private final long startedAtNanos = System.nanoTime();
        private final Thread worker;
        /**
         * Path reported by status(): the .partial file until the rename succeeds, then the final
         * path; volatile because the writer sets it while other threads read it.
         */
        private volatile Path visiblePath;

        private Session(
                PacketCaptureOptions options,
                Instant createdAt,
                Path partialPath,
                Path finalPath
        ) {
            this.options = options;
            this.createdAt = createdAt;
            this.partialPath = partialPath;
            this.finalPath = finalPath;
            this.visiblePath = partialPath;
            this.queue = new ArrayBlockingQueue<>(options.queueCapacity());
            this.worker = new Thread(this::writeLoop, "tlnt-packet-capture");
            // Daemon, so a stuck writer does not keep the JVM alive.
            this.worker.setDaemon(true);
        }

        private void start() {
            worker.start();
        }

        private long nextSequence() {
            return sequences.incrementAndGet();
        }

        /**
         * Never blocks: after a stop it discards without counting, and on a full queue it counts a
         * drop.
         */
        private void offer(Record record) {
            if (!accepting.get()) {
                return;
            }
            if (!queue.offer(record)) {
                dropped.incrementAndGet();
            }
        }

        /**
         * Producers are shut off before the writer is told to drain, so the drain runs against a
         * queue that new calls no longer feed.
         */
        private void requestStop(String reason) {
            accepting.set(false);
            stopReason.compareAndSet("", reason);
            stopRequested.set(true);
        }

        /**
         * Waits at most ten seconds; on timeout it interrupts the worker, which ends a blocked
         * poll, and returns without waiting again, so the status may still show an unfinished
         * session. An interrupt of the waiting thread is restored and the wait abandoned.
         */
        private void awaitFinished() {
            try {
                if (!finished.await(10, TimeUnit.SECONDS)) {
                    stopReason.compareAndSet("", "WRITER_TIMEOUT");
                    worker.interrupt();
                }
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }

        private boolean finished() {
            return finished.getCount() == 0;
        }

        /**
         * active is true only while records are accepted and the writer is still running.
         */
        private PacketCaptureStatus status() {
            return new PacketCaptureStatus(
                    accepting.get() && !finished(),
                    visiblePath,
                    captured.get(),
                    markers.get(),
                    dropped.get(),
                    bytesWritten.get(),
                    stopReason.get());
        }

        private void writeLoop() {
            // try-with-resources closes and flushes the .partial file before the finally block
            // renames it.
            try (OutputStream output = new BufferedOutputStream(Files.newOutputStream(partialPath))) {
                writeLine(output, headerLine());
                // Runs until a stop is requested and the queue is empty, so records queued before
                // the stop are still written.
                while (!stopRequested.get() || !queue.isEmpty()) {
                    // The 100 ms timeout makes the loop recheck stopRequested even when nothing
                    // arrives.
                    Record record = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (record == null) {
                        continue;
                    }
                    byte[] bytes = (record.json() + "\n").getBytes(StandardCharsets.UTF_8);
                    // The limit counts UTF-8 bytes plus the newline: with maxFileBytes 1024, 1000
                    // bytes already written and a 40-byte line, 1040 is over, so the session
                    // stops, this record and everything still queued count as dropped, and the
                    // loop ends.
                    if (bytesWritten.get() + bytes.length > options.maxFileBytes()) {
                        requestStop("MAX_FILE_SIZE");
                        dropped.incrementAndGet();
                        dropped.addAndGet(queue.drainTo(new ArrayList<>()));
                        break;
                    }
                    output.write(bytes);
                    bytesWritten.addAndGet(bytes.length);
                    // Record is sealed to these two kinds, so anything not a packet is a marker.
                    if (record instanceof PacketRecord) {
                        captured.incrementAndGet();
                    } else {
                        markers.incrementAndGet();
                    }
                }
            } catch (InterruptedException error) {
                // An interrupt from awaitFinished's timeout ends up here; the flag is restored on
                // the writer thread.
                Thread.currentThread().interrupt();
                stopReason.compareAndSet("", "WRITER_INTERRUPTED");
            } catch (Exception error) {
                stopReason.compareAndSet("", "WRITE_FAILED:" + error.getClass().getSimpleName());
            } finally {
                // Runs on success and failure: stop accepting, rename, set COMPLETED only if no
                // reason exists yet, and only then release waiters so they see the final path and
                // reason.
                accepting.set(false);
                finalizeFile();
                stopReason.compareAndSet("", "COMPLETED");
                finished.countDown();
            }
        }

        /**
         * Used for the header only; a header over maxFileBytes throws, which writeLoop reports as
         * WRITE_FAILED:IOException with an empty file.
         */
        private void writeLine(OutputStream output, String json) throws IOException {
            byte[] bytes = (json + "\n").getBytes(StandardCharsets.UTF_8);
            if (bytes.length > options.maxFileBytes()) {
                throw new IOException("Capture header exceeds size limit");
            }
            output.write(bytes);
            bytesWritten.addAndGet(bytes.length);
        }

        /**
         * First line of each file: schema 1, the profile's gameVersion and sourceJarSha256, the
         * creation instant and the capture mode, each string escaped by CaptureJson.quote.
         */
        private String headerLine() {
            return "{\"type\":\"header\",\"schema\":1,\"gameVersion\":"
                    + CaptureJson.quote(profile.gameVersion())
                    + ",\"sourceJarSha256\":" + CaptureJson.quote(profile.sourceJarSha256())
                    + ",\"createdAtUtc\":" + CaptureJson.quote(createdAt.toString())
                    + ",\"mode\":" + CaptureJson.quote(options.mode().name())
                    + "}";
        }

        /**
         * Skips when the .partial file was never created, leaving visiblePath on it. The plain
         * move is the fallback where atomic moves are unsupported, and it fails if the final name
         * exists, since no replace option is passed. On any IOException visiblePath stays on the
         * .partial file.
         */
        private void finalizeFile() {
            if (!Files.exists(partialPath)) {
                return;
            }
            try {
                try {
                    Files.move(partialPath, finalPath, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException error) {
                    Files.move(partialPath, finalPath);
                }
                visiblePath = finalPath;
            } catch (IOException error) {
                stopReason.set("FINALIZE_FAILED:" + error.getClass().getSimpleName());
            }
        }
    }

    /**
     * Each record renders one JSON object without a newline; the writer appends it.
     */
    private sealed interface Record permits PacketRecord, MarkerRecord {
        String json();
    }

    private record PacketRecord(
            long sequence,
            long elapsedNanos,
            InboundPacketObservation observation
    ) implements Record {
        @Override
        public String json() {
            // payload() returns one copy, so length, digest and Base64 text all come from the same
            // bytes.
            byte[] payload = observation.payload();
            return "{\"type\":\"packet\",\"sequence\":" + sequence
                    + ",\"elapsedNanos\":" + elapsedNanos
                    + ",\"command\":" + observation.command()
                    + ",\"action\":" + observation.action()
                    + ",\"outcome\":" + CaptureJson.quote(observation.outcome().name())
                    + ",\"length\":" + payload.length
                    + ",\"sha256\":" + CaptureJson.quote(PacketCaptureReader.sha256(payload))
                    + ",\"payloadBase64\":"
                    + CaptureJson.quote(Base64.getEncoder().encodeToString(payload))
                    + "}";
        }
    }

    private record MarkerRecord(long sequence, long elapsedNanos, String label) implements Record {
        @Override
        public String json() {
            // The label goes through quote, so a newline in it is escaped and the record stays on
            // one line.
            return "{\"type\":\"marker\",\"sequence\":" + sequence
                    + ",\"elapsedNanos\":" + elapsedNanos
                    + ",\"label\":" + CaptureJson.quote(label)
                    + "}";
        }
    }
}
