package tlnt.client.diagnostics;

import java.nio.file.Path;

/** A capture session's state; path is null when no session was started. */
public record PacketCaptureStatus(boolean active, Path path, long capturedPackets, long markers, long dropped,
                                  long bytesWritten, String stopReason) {
}
