/*
 * Turns PEM text from a file, a classpath resource or a string into an RSA PublicKey. Each path
 * ends in parseRsa, which takes the single PUBLIC KEY block, drops its whitespace, Base64-decodes
 * the body and builds the key from the X.509 SubjectPublicKeyInfo encoding.
 */
package tlnt.client.graph;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

/** Parses PEM-encoded RSA public keys. */
public final class PemPublicKeys {
    private PemPublicKeys() {
    }

    public static PublicKey readRsa(Path path) throws Exception {
        return parseRsa(Files.readString(path, StandardCharsets.US_ASCII));
    }

    /** Loads a packaged RSA public key without accepting private-key material. */
    public static PublicKey readRsaResource(String resourceName) throws Exception {
        if (resourceName == null || resourceName.isBlank()) {
            throw new IOException("Missing resource name");
        }
        try (InputStream input = PemPublicKeys.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (input == null) throw new IOException("Missing public key resource: " + resourceName);
            // Reads at most 16 KiB, then one more read must reach end of stream, so a larger
            // resource fails instead of being cut short.
            byte[] bytes = input.readNBytes(16 * 1024);
            if (input.read() != -1) throw new IOException("Public key resource is too large");
            try {
                return parseRsa(new String(bytes, StandardCharsets.US_ASCII));
            } finally {
                // The raw bytes are zeroed once parsing ends, whether or not it succeeded.
                Arrays.fill(bytes, (byte) 0);
            }
        }
    }

    public static PublicKey parseRsa(String pem) throws Exception {
        if (pem == null) throw new IOException("Missing public key");
        String beginMarker = "-----BEGIN PUBLIC KEY-----";
        String endMarker = "-----END PUBLIC KEY-----";
        int begin = pem.indexOf(beginMarker);
        int end = pem.indexOf(endMarker);
        // Requires exactly one BEGIN PUBLIC KEY marker with an END marker after it; a second
        // BEGIN, a missing END or an END before BEGIN fails, and blocks with other labels, such as
        // private keys, are not found at all.
        if (begin < 0 || end <= begin || pem.indexOf(beginMarker, begin + beginMarker.length()) >= 0) {
            throw new IOException("Invalid public key PEM");
        }
        String body = pem.substring(begin + beginMarker.length(), end).replaceAll("\\s", "");
        // Invalid Base64 throws IllegalArgumentException here, not IOException.
        byte[] encoded = Base64.getDecoder().decode(body);
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(encoded));
            if (!"RSA".equals(publicKey.getAlgorithm())) throw new IOException("Public key is not RSA");
            return publicKey;
        } finally {
            // The decoded bytes are zeroed whether key creation succeeds or throws.
            Arrays.fill(encoded, (byte) 0);
        }
    }
}
