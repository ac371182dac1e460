package tlnt.client.model;

public record PortalSnapshot(int portalIndex, float centerX, float centerY) {
}
