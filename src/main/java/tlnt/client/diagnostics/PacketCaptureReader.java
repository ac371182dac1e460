package tlnt.client.diagnostics;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/** Reads a capture file back, checking each packet's payload against its length and hash. */
public final class PacketCaptureReader {
    private PacketCaptureReader() {
    }

    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Returns the header, packet and marker records in file order. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> read(Path file) throws IOException {
        List<Map<String, Object>> records = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int lineNumber = records.size() + 1;
                try {
                    if (!(CaptureJson.parse(line) instanceof Map<?, ?> map)) {
                        throw new IllegalArgumentException("Not a JSON object");
                    }
                    Map<String, Object> record = (Map<String, Object>) map;
                    if (lineNumber == 1 && (!"header".equals(record.get("type")) || !Double.valueOf(1).equals(record.get("schema")))) {
                        throw new IllegalArgumentException("Missing schema 1 header");
                    }
                    if ("packet".equals(record.get("type"))) {
                        byte[] payload = Base64.getDecoder().decode((String) record.get("payloadBase64"));
                        if (!Double.valueOf(payload.length).equals(record.get("length"))
                                || !sha256(payload).equals(record.get("sha256"))) {
                            throw new IllegalArgumentException("Payload does not match its length and sha256");
                        }
                    }
                    records.add(record);
                } catch (RuntimeException error) {
                    throw new IOException("Invalid capture line " + lineNumber + ": " + error.getMessage(), error);
                }
            }
        }
        if (records.isEmpty()) throw new IOException("Invalid capture line 1: Missing schema 1 header");
        return records;
    }
}
