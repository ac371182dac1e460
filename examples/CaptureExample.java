import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import tlnt.client.diagnostics.DecodeOutcome;
import tlnt.client.diagnostics.InboundPacketObservation;
import tlnt.client.diagnostics.PacketCaptureController;
import tlnt.client.diagnostics.PacketCaptureOptions;
import tlnt.client.diagnostics.PacketCaptureReader;
import tlnt.client.diagnostics.PacketCaptureStatus;
import tlnt.client.protocol.ProtocolProfile;

/** Captures the packets the client could not decode, then reads the capture back. */
public class CaptureExample {
    public static void main(String[] args) throws Exception {
        Path directory = Files.createTempDirectory("tlnt-capture");
        try (PacketCaptureController capture = new PacketCaptureController(new ProtocolProfile("example", ""), directory)) {
            capture.start(PacketCaptureOptions.unknown("example"));
            capture.onPacket(new InboundPacketObservation(90, 1, new byte[] {1, 2, 3}, DecodeOutcome.UNKNOWN,
                    System.nanoTime(), Instant.now()));
            capture.onPacket(new InboundPacketObservation(5, 0, new byte[] {4}, DecodeOutcome.DECODED,
                    System.nanoTime(), Instant.now()));
            capture.mark("after login");
            PacketCaptureStatus status = capture.stop();
            System.out.println(status);
            System.out.println("records read back: " + PacketCaptureReader.read(status.path()).size());
        }
    }
}
