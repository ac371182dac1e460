package tlnt.client.api;

import java.util.Map;
import java.util.Optional;

import tlnt.client.model.ClientPhase;
import tlnt.client.model.DialogSnapshot;
import tlnt.client.model.DroppedItemSnapshot;
import tlnt.client.model.EntityPosition;
import tlnt.client.model.EntitySnapshot;
import tlnt.client.model.MapSnapshot;
import tlnt.client.model.PlayerSnapshot;
import tlnt.client.model.PlayerVitalsSnapshot;
import tlnt.client.model.ShopSnapshot;

/**
 * The client's view of the session, kept up to date by the caller's packet decoding. A replaced
 * snapshot object stands for a new server update.
 */
public interface TlntState {
    Optional<MapSnapshot> currentMap();

    Optional<PlayerSnapshot> currentPlayer();

    Optional<PlayerVitalsSnapshot> vitals();

    ClientPhase phase();

    Map<Integer, DroppedItemSnapshot> droppedItems();

    /** Grows by one each time the server confirms a pickup of the entity. */
    long pickupConfirmationSequence(int entityId);

    Optional<EntityPosition> position(int entityId);

    Optional<DialogSnapshot> currentDialog();

    Optional<ShopSnapshot> currentShop();

    Map<Integer, Long> receivedCommandCounts();

    Map<Integer, EntitySnapshot> entities();

    /** Grows by one each time the server confirms this attack. */
    long attackConfirmationSequence(int level, int skill, int target);
}
