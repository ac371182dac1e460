/*
 * Pairs a command with its payload and receive time, copying the payload on entry and on each
 * public read.
 */
package tlnt.client.decoder;

public record PacketEnvelope(int command, byte[] payload, long receivedAtNanos) {
    public PacketEnvelope {
        payload = payload == null ? new byte[0] : payload.clone();
    }

    @Override
    public byte[] payload() {
        return payload.clone();
    }

    /**
     * Package-only access to the stored array without a copy, so callers here must not change it.
     */
    byte[] unsafePayload() {
        return payload;
    }
}
