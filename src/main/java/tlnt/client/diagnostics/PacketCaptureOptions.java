/*
 * Checked settings for one capture session: a file-name-safe session name, a filter mode with its
 * command set, the writer queue size and a file size cap. The factory methods fill in the
 * defaults, and accepts is the filter the controller applies to each observation before queuing
 * it.
 */
package tlnt.client.diagnostics;

import java.util.Objects;
import java.util.Set;

public record PacketCaptureOptions(
        String sessionName,
        Mode mode,
        Set<Integer> commands,
        int queueCapacity,
        long maxFileBytes
) {
    public static final int DEFAULT_QUEUE_CAPACITY = 2048;
    /**
     * 64 MiB, that is 67,108,864 bytes.
     */
    public static final long DEFAULT_MAX_FILE_BYTES = 64L * 1024L * 1024L;

    public enum Mode {
        UNKNOWN,
        COMMANDS,
        ALL
    }

    public PacketCaptureOptions {
        sessionName = sanitizeSessionName(sessionName);
        mode = Objects.requireNonNull(mode, "mode");
        // Stored as an immutable copy, with null becoming empty; accepts ignores commands outside
        // COMMANDS mode.
        commands = Set.copyOf(commands == null ? Set.of() : commands);
        if (mode == Mode.COMMANDS && commands.isEmpty()) {
            throw new IllegalArgumentException("COMMANDS mode requires at least one command");
        }
        // Each command must fit the 0–255 range that InboundPacketObservation also enforces.
        for (int command : commands) {
            if (command < 0 || command > 255) {
                throw new IllegalArgumentException("Invalid command: " + command);
            }
        }
        if (queueCapacity < 1) {
            throw new IllegalArgumentException("queueCapacity must be positive");
        }
        if (maxFileBytes < 1024) {
            throw new IllegalArgumentException("maxFileBytes must be at least 1024");
        }
    }

    public static PacketCaptureOptions unknown(String sessionName) {
        return new PacketCaptureOptions(
                sessionName,
                Mode.UNKNOWN,
                Set.of(),
                DEFAULT_QUEUE_CAPACITY,
                DEFAULT_MAX_FILE_BYTES);
    }

    public static PacketCaptureOptions commands(String sessionName, Set<Integer> commands) {
        return new PacketCaptureOptions(
                sessionName,
                Mode.COMMANDS,
                commands,
                DEFAULT_QUEUE_CAPACITY,
                DEFAULT_MAX_FILE_BYTES);
    }

    public static PacketCaptureOptions all(String sessionName) {
        return new PacketCaptureOptions(
                sessionName,
                Mode.ALL,
                Set.of(),
                DEFAULT_QUEUE_CAPACITY,
                DEFAULT_MAX_FILE_BYTES);
    }

    /**
     * UNKNOWN mode keeps packets whose decoding was UNKNOWN or FAILED, COMMANDS mode keeps those
     * whose command is in the set, and ALL keeps every packet.
     */
    boolean accepts(InboundPacketObservation observation) {
        return switch (mode) {
            case UNKNOWN -> observation.outcome() == DecodeOutcome.UNKNOWN
                    || observation.outcome() == DecodeOutcome.FAILED;
            case COMMANDS -> commands.contains(observation.command());
            case ALL -> true;
        };
    }

    /**
     * Null becomes "session"; after trimming, each run of characters other than letters, digits,
     * dot, underscore and dash becomes one dash, and leading and trailing dashes go, so "  my
     * session!  " turns into "my-session". An empty result falls back to "session", and names over
     * 48 characters keep their first 48.
     */
    private static String sanitizeSessionName(String value) {
        String safe = Objects.requireNonNullElse(value, "session")
                .trim()
                .replaceAll("[^A-Za-z0-9._-]+", "-")
                .replaceAll("^-+|-+$", "");
        if (safe.isEmpty()) {
            safe = "session";
        }
        return safe.length() <= 48 ? safe : safe.substring(0, 48);
    }
}
