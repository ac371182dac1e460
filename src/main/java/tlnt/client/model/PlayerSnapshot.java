package tlnt.client.model;

public record PlayerSnapshot(int playerId, float x, float y) {
}
