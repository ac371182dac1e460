/*
 * Tests that PEM-encoded RSA public keys load from a string, a file and the classpath, and that
 * graph-contribution proofs are RSA-PSS signatures anyone can check with the public key. One RSA
 * key pair is generated lazily and reused across the tests. The `pem` helper builds the armoured
 * text that the parser is expected to accept or reject.
 */
package tlnt.client.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphProofTest {
    /**
     * Static so that every test shares one generated pair instead of generating a fresh one each
     * time.
     */
    private static KeyPair keys;

    private static KeyPair keys() throws Exception {
        if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        return keys;
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder wraps the Base64 body into short lines, so the parser is exercised on
        // multi-line PEM.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    @Test
    void publicKeysParseFromAStringAFileAndTheClasspath(@TempDir Path dir) throws Exception {
        String pem = pem("PUBLIC KEY", keys().getPublic().getEncoded());
        assertEquals(keys().getPublic(), PemPublicKeys.parseRsa(pem));
        assertEquals(keys().getPublic(), PemPublicKeys.readRsa(Files.writeString(dir.resolve("key.pem"), pem)));
        // The key file is written into the test classes output directory, so `readRsaResource` can
        // find it on the classpath by its bare name.
        Path classes = Path.of(GraphProofTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.writeString(classes.resolve("graph-test-key.pem"), pem);
        assertEquals(keys().getPublic(), PemPublicKeys.readRsaResource("graph-test-key.pem"));
    }

    @Test
    void privateKeysAndASecondBlockAreRefused() throws Exception {
        String pem = pem("PUBLIC KEY", keys().getPublic().getEncoded());
        // A correctly encoded block labelled PRIVATE KEY must still be rejected, not just a
        // malformed one.
        assertThrows(IOException.class, () -> PemPublicKeys.parseRsa(pem("PRIVATE KEY", keys().getPrivate().getEncoded())));
        // Two concatenated, otherwise valid blocks are also refused; only a single block is
        // accepted.
        assertThrows(IOException.class, () -> PemPublicKeys.parseRsa(pem + pem));
    }

    @Test
    void proofsVerifyWithThePublicKeyAndOnlyForContribution() throws Exception {
        RsaPssGraphProofSigner signer = new RsaPssGraphProofSigner(keys().getPrivate());
        String signature = signer.sign("tlnt-map-graph-contribute", "deploy", "graph", "r7", 1700000000L, "n0nce");
        Signature verifier = Signature.getInstance("RSASSA-PSS");
        verifier.initVerify(keys().getPublic());
        // PSS with SHA-256, MGF1 over SHA-256, a 32-byte salt and trailer field 1; the signer must
        // use these exact parameters for verification to pass.
        verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        // The signed message is the purpose with "-v1" appended, then each field followed by a
        // newline, with the timestamp in decimal.
        verifier.update("tlnt-map-graph-contribute-v1\ndeploy\ngraph\nr7\n1700000000\nn0nce\n"
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));
        // Any purpose other than contribution is refused before signing.
        assertThrows(IllegalArgumentException.class,
                () -> signer.sign("tlnt-map-graph-read", "deploy", "graph", "r7", 1700000000L, "n0nce"));
    }
}
