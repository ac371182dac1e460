package tlnt.client.command;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** A sent command and the future that resolves it; the canceller may be null. */
public record CommandTicket(CommandResult accepted, CompletableFuture<CommandResult> future, Runnable canceller) {
    public CommandTicket {
        accepted = Objects.requireNonNull(accepted, "accepted");
        future = Objects.requireNonNull(future, "future");
    }

    /** Stops the wait; a future that is already done keeps its result. */
    public void cancel() {
        if (canceller != null) canceller.run();
        future.complete(accepted.withStatus(CommandStatus.CANCELLED, "Command cancelled"));
    }
}
