package tlnt.client.protocol;

import java.util.Objects;

/** The game version and the hash of the game build the protocol was taken from. */
public record ProtocolProfile(String gameVersion, String sourceJarSha256) {
    public ProtocolProfile {
        gameVersion = Objects.requireNonNull(gameVersion, "gameVersion");
        sourceJarSha256 = Objects.requireNonNull(sourceJarSha256, "sourceJarSha256");
    }
}
