package tlnt.client.graph;

/** Signs a graph-registry challenge, returning the signature in Base64. */
public interface GraphProofSigner {
    String sign(String purpose, String deploymentId, String graphId, String registryRevision,
                long timestampUtcSeconds, String nonce) throws Exception;
}
