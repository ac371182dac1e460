package tlnt.client.command;

public enum CommandStatus {
    ACCEPTED,
    COMPLETED,
    REJECTED,
    TIMEOUT,
    CANCELLED
}
