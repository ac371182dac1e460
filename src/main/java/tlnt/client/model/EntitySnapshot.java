package tlnt.client.model;

public record EntitySnapshot(int currentHp, boolean visible) {
}
