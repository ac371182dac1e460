package tlnt.client.model;

/** CONNECTING lasts until the server has accepted the session and the client is READY. */
public enum ClientPhase {
    CONNECTING,
    READY,
    DISCONNECTED,
    FAILED,
    CLOSED
}
