package tlnt.client.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tlnt.client.protocol.ProtocolProfile;

class PacketCaptureTest {
    @TempDir
    Path dir;
    private PacketCaptureController controller;

    @BeforeEach
    void open() {
        controller = new PacketCaptureController(new ProtocolProfile("1.0", "ab12"), dir);
    }

    @AfterEach
    void close() {
        controller.close();
    }

    private static InboundPacketObservation packet(int command, DecodeOutcome outcome, byte[] payload) {
        return new InboundPacketObservation(command, 0, payload, outcome, System.nanoTime(), Instant.now());
    }

    @Test
    void unknownModeKeepsUndecodedPacketsAndMarkers() throws IOException {
        controller.start(PacketCaptureOptions.unknown("run one"));
        controller.onPacket(packet(3, DecodeOutcome.UNKNOWN, new byte[] {1, 2, 3}));
        controller.onPacket(packet(4, DecodeOutcome.DECODED, new byte[] {9}));
        controller.onPacket(packet(5, DecodeOutcome.FAILED, null));
        controller.mark("boss room");
        PacketCaptureStatus status = controller.stop();
        assertFalse(status.active());
        assertTrue(status.path().toString().endsWith("-run-one.tlntcap.jsonl"));
        assertFalse(Files.exists(Path.of(status.path() + ".partial")));
        assertEquals(List.of(2L, 1L, 0L, Files.size(status.path())),
                List.of(status.capturedPackets(), status.markers(), status.dropped(), status.bytesWritten()));
        assertEquals("USER_STOPPED", status.stopReason());
        List<Map<String, Object>> records = PacketCaptureReader.read(status.path());
        assertEquals(List.of("header", "packet", "packet", "marker"), records.stream().map(r -> r.get("type")).toList());
        assertEquals("AQID", records.get(1).get("payloadBase64"));
        assertEquals("", records.get(2).get("payloadBase64"));
        assertEquals("boss room", records.get(3).get("label"));
    }

    @Test
    void commandsModeKeepsTheListedCommandsAndSessionsFollowTheRules() throws IOException {
        assertThrows(IllegalStateException.class, () -> controller.mark("early"));
        controller.start(PacketCaptureOptions.commands("cmds", Set.of(7)));
        assertThrows(IllegalStateException.class, () -> controller.start(PacketCaptureOptions.all("again")));
        assertThrows(IllegalArgumentException.class, () -> controller.mark("  "));
        controller.onPacket(packet(7, DecodeOutcome.DECODED, new byte[] {1}));
        controller.onPacket(packet(8, DecodeOutcome.UNKNOWN, new byte[] {2}));
        controller.onSessionEnded();
        PacketCaptureStatus status = controller.stop();
        assertEquals("SESSION_ENDED", status.stopReason());
        assertEquals(1, status.capturedPackets());
        assertEquals(7.0, PacketCaptureReader.read(status.path()).get(1).get("command"));
    }

    @Test
    void aFullFileEndsTheCaptureAndCountsTheDropped() throws Exception {
        controller.start(new PacketCaptureOptions("small", PacketCaptureOptions.Mode.ALL, Set.of(), 64, 1024));
        for (int i = 0; i < 10; i++) controller.onPacket(packet(1, DecodeOutcome.DECODED, new byte[200]));
        // The writer ends the capture on its own; stop() only waits for the file.
        while (controller.status().active()) Thread.sleep(10);
        PacketCaptureStatus status = controller.stop();
        assertEquals("MAX_FILE_SIZE", status.stopReason());
        assertEquals(1, status.capturedPackets());
        assertTrue(status.dropped() > 0);
        assertEquals(2, PacketCaptureReader.read(status.path()).size());
    }

    @Test
    void aFailedRenameIsReportedAndKeepsThePartialFile() throws IOException {
        Path partial = controller.start(PacketCaptureOptions.all("blocked")).path();
        Files.createDirectory(Path.of(partial.toString().replace(".partial", "")));
        PacketCaptureStatus status = controller.stop();
        assertTrue(status.stopReason().startsWith("FINALIZE_FAILED"));
        assertEquals(partial, status.path());
    }

    @Test
    void readRefusesAnAlteredPayload() throws IOException {
        controller.start(PacketCaptureOptions.all("alter"));
        controller.onPacket(packet(2, DecodeOutcome.DECODED, new byte[] {1, 2, 3}));
        Path file = controller.stop().path();
        Files.writeString(file, Files.readString(file).replace("AQID", "AQIE"));
        IOException error = assertThrows(IOException.class, () -> PacketCaptureReader.read(file));
        assertTrue(error.getMessage().startsWith("Invalid capture line 2"));
    }
}
