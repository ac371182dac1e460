/*
 * Snapshot of one received packet for diagnostics: command, action, payload, decode outcome,
 * receive time and observation instant, checked on construction.
 */
package tlnt.client.diagnostics;

import java.time.Instant;
import java.util.Objects;

/**
 * Immutable inbound-packet observation sent to diagnostics; byte arrays are cloned in both
 * directions.
 */
public record InboundPacketObservation(
        int command,
        int action,
        byte[] payload,
        DecodeOutcome outcome,
        long receivedAtNanos,
        Instant observedAt
) {
    public InboundPacketObservation {
        if (command < 0 || command > 255) {
            throw new IllegalArgumentException("Invalid command");
        }
        // action may also be -1, one below the 0–255 range that command must meet.
        if (action < -1 || action > 255) {
            throw new IllegalArgumentException("Invalid action");
        }
        // A null payload is stored as an empty array.
        payload = payload == null ? new byte[0] : payload.clone();
        outcome = Objects.requireNonNull(outcome, "outcome");
        observedAt = Objects.requireNonNull(observedAt, "observedAt");
    }

    @Override
    public byte[] payload() {
        return payload.clone();
    }
}
