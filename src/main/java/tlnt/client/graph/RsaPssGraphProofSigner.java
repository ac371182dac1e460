/*
 * Produces a Base64 RSASSA-PSS signature over a fixed, newline-separated challenge string, which a
 * verifier must rebuild byte for byte. Only the one contribution purpose is accepted, and the
 * constructor rejects keys that are not RSA.
 */
package tlnt.client.graph;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

/** Signs graph-contribution challenges with RSASSA-PSS SHA-256. */
public final class RsaPssGraphProofSigner implements GraphProofSigner {
    private static final String PURPOSE = "tlnt-map-graph-contribute";

    private final PrivateKey privateKey;

    public RsaPssGraphProofSigner(PrivateKey privateKey) {
        this.privateKey = Objects.requireNonNull(privateKey, "privateKey");
        if (!"RSA".equals(privateKey.getAlgorithm())) {
            throw new IllegalArgumentException("Proof key must be RSA");
        }
    }

    @Override
    public String sign(String purpose, String deploymentId, String graphId, String registryRevision,
                       long timestampUtcSeconds, String nonce) throws Exception {
        if (!PURPOSE.equals(purpose)) {
            throw new IllegalArgumentException("Invalid proof purpose");
        }
        // Field order and the trailing newline are part of the signed bytes: deployment d, graph
        // g, revision r, time 100 and nonce n sign
        // "tlnt-map-graph-contribute-v1\nd\ng\nr\n100\nn\n", and a null field appears as the text
        // null.
        String message = "tlnt-map-graph-contribute-v1\n" + deploymentId + "\n" + graphId
                + "\n" + registryRevision
                + "\n" + timestampUtcSeconds + "\n" + nonce + "\n";
        Signature signer = Signature.getInstance("RSASSA-PSS");
        signer.initSign(privateKey);
        // SHA-256 digest, MGF1 with SHA-256, a 32-byte salt and trailer field 1.
        signer.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        signer.update(message.getBytes(StandardCharsets.UTF_8));
        byte[] signature = signer.sign();
        try {
            return Base64.getEncoder().encodeToString(signature);
        } finally {
            // The raw signature bytes are zeroed after encoding.
            Arrays.fill(signature, (byte) 0);
        }
    }
}
