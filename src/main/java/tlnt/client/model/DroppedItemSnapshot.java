package tlnt.client.model;

public record DroppedItemSnapshot(float x, float y) {
}
