/*
 * Unchecked exception carrying a failed client command's message and cause.
 */
package tlnt.client.command;

public final class ClientCommandException extends RuntimeException {
    public ClientCommandException(String message, Throwable cause) { super(message, cause); }
}
