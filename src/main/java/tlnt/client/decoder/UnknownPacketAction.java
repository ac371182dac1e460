package tlnt.client.decoder;

import java.io.IOException;

/**
 * Signals a packet action that has no mapping.
 */
public final class UnknownPacketAction extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed message only. No cause or packet detail is kept.
     */
    public UnknownPacketAction() {
        super("Unmapped packet action");
    }
}
