package tlnt.client.command;

/** Sends one command each to the game's server, without waiting for its effect. */
public interface TlntCommands {
    CommandResult move(float x, float y);

    CommandResult enterPortal(int portalIndex);

    CommandResult changeZone(int index);

    CommandResult pickupDroppedItem(int entityId);

    CommandResult reviveToVillage();

    CommandResult interactNpc(int entityId, int menuId);

    CommandResult selectNpcOption(int entityId, int menuId, int selection);

    CommandResult buyShopItem(int itemId, int amount, int quantity, int price);

    CommandResult attack(int level, int skill, int target);
}
