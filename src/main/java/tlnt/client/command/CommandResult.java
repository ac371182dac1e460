package tlnt.client.command;

import java.util.Objects;

/** One command as sent, or as resolved; transportBytes is what went onto the connection. */
public record CommandResult(int command, int action, int transportBytes, CommandStatus status, String message) {
    /**
     * status is required; a null message becomes an empty string.
     */
    public CommandResult {
        status = Objects.requireNonNull(status, "status");
        message = Objects.requireNonNullElse(message, "");
    }

    public CommandResult(int command, int action, int transportBytes) {
        this(command, action, transportBytes, CommandStatus.ACCEPTED, "");
    }

    public CommandResult withStatus(CommandStatus status, String message) {
        return new CommandResult(command, action, transportBytes, status, message);
    }
}
