package tlnt.client.diagnostics;

/**
 * Observer for inbound protocol packets.
 */
@FunctionalInterface
public interface InboundPacketObserver {
    void onPacket(InboundPacketObservation observation);

    /**
     * Default does nothing, so observers implementing only onPacket ignore session end.
     */
    default void onSessionEnded() {
    }
}
