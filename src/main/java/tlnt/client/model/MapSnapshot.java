package tlnt.client.model;

import java.util.List;

public record MapSnapshot(int mapId, int zoneId, List<PortalSnapshot> portals) {
    public MapSnapshot {
        portals = List.copyOf(portals);
    }
}
