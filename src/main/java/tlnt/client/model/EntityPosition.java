package tlnt.client.model;

public record EntityPosition(float x, float y) {
}
