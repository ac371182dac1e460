package tlnt.client.command;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import tlnt.client.api.TlntState;
import tlnt.client.model.ClientPhase;
import tlnt.client.model.DialogSnapshot;
import tlnt.client.model.DroppedItemSnapshot;
import tlnt.client.model.EntityPosition;
import tlnt.client.model.EntitySnapshot;
import tlnt.client.model.MapSnapshot;
import tlnt.client.model.PlayerSnapshot;
import tlnt.client.model.PlayerVitalsSnapshot;
import tlnt.client.model.ShopSnapshot;

/** A client state the test changes as the server would; wire receives the packets sent. */
public final class TestState implements TlntState {
    public volatile MapSnapshot map = new MapSnapshot(1, 0, List.of());
    public volatile PlayerSnapshot player = new PlayerSnapshot(7, 0, 0);
    public volatile PlayerVitalsSnapshot vitals = new PlayerVitalsSnapshot(100);
    public volatile ClientPhase phase = ClientPhase.READY;
    public volatile DialogSnapshot dialog;
    public volatile ShopSnapshot shop;
    public volatile long pickups;
    public volatile long attacks;
    public final Map<Integer, DroppedItemSnapshot> drops = new ConcurrentHashMap<>();
    public final Map<Integer, EntityPosition> positions = new ConcurrentHashMap<>();
    public final Map<Integer, Long> received = new ConcurrentHashMap<>();
    public final Map<Integer, EntitySnapshot> entities = new ConcurrentHashMap<>();
    /** Called with each packet as it is flushed, to answer it as the server would. */
    public volatile Consumer<ByteBuffer> server = packet -> { };
    public final ByteArrayOutputStream wire = new ByteArrayOutputStream() {
        private int read;

        @Override public synchronized void flush() {
            ByteBuffer packet = ByteBuffer.wrap(Arrays.copyOfRange(buf, read, count));
            read = count;
            server.accept(packet);
        }
    };

    /** "command/action" of every packet sent so far. */
    public List<String> packets() {
        ByteBuffer bytes = ByteBuffer.wrap(wire.toByteArray());
        List<String> packets = new ArrayList<>();
        while (bytes.hasRemaining()) {
            packets.add(bytes.get() + "/" + bytes.get());
            bytes.position(bytes.position() + 2 + bytes.getShort(bytes.position()));
        }
        return packets;
    }

    @Override public Optional<MapSnapshot> currentMap() { return Optional.ofNullable(map); }
    @Override public Optional<PlayerSnapshot> currentPlayer() { return Optional.ofNullable(player); }
    @Override public Optional<PlayerVitalsSnapshot> vitals() { return Optional.ofNullable(vitals); }
    @Override public ClientPhase phase() { return phase; }
    @Override public Map<Integer, DroppedItemSnapshot> droppedItems() { return drops; }
    @Override public long pickupConfirmationSequence(int entityId) { return pickups; }
    @Override public Optional<EntityPosition> position(int entityId) { return Optional.ofNullable(positions.get(entityId)); }
    @Override public Optional<DialogSnapshot> currentDialog() { return Optional.ofNullable(dialog); }
    @Override public Optional<ShopSnapshot> currentShop() { return Optional.ofNullable(shop); }
    @Override public Map<Integer, Long> receivedCommandCounts() { return received; }
    @Override public Map<Integer, EntitySnapshot> entities() { return entities; }
    @Override public long attackConfirmationSequence(int level, int skill, int target) { return attacks; }
}
