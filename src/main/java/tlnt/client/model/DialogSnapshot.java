package tlnt.client.model;

public record DialogSnapshot(int entityId, int templateId) {
}
