package tlnt.client.graph;

/** Taking portalIndex on sourceMapId leads to destinationMapId. */
public record MapEdge(int sourceMapId, int portalIndex, int destinationMapId) {
}
