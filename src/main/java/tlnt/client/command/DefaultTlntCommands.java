package tlnt.client.command;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Writes each command as one packet to the connection: command, action, big-endian payload length,
 * then the payload's ints and floats.
 */
public final class DefaultTlntCommands implements TlntCommands {
    private final OutputStream output;

    public DefaultTlntCommands(OutputStream output) {
        this.output = Objects.requireNonNull(output, "output");
    }

    @Override public CommandResult move(float x, float y) { return send(5, 0, x, y); }

    /** A position update on the way to a portal or a dropped item. */
    public CommandResult positionForPortal(float x, float y) { return send(5, 1, x, y); }

    @Override public CommandResult enterPortal(int portalIndex) { return send(11, 0, portalIndex); }

    @Override public CommandResult changeZone(int index) { return send(27, 0, index); }

    @Override public CommandResult pickupDroppedItem(int entityId) { return send(30, 0, entityId); }

    @Override public CommandResult reviveToVillage() { return send(23, 0); }

    @Override public CommandResult interactNpc(int entityId, int menuId) { return send(24, 0, entityId, menuId); }

    @Override public CommandResult selectNpcOption(int entityId, int menuId, int selection) {
        return send(24, 1, entityId, menuId, selection);
    }

    @Override public CommandResult buyShopItem(int itemId, int amount, int quantity, int price) {
        return send(55, 0, itemId, amount, quantity, price);
    }

    @Override public CommandResult attack(int level, int skill, int target) { return send(21, 0, level, skill, target); }

    /** Synchronized so packets from different threads never interleave. */
    private synchronized CommandResult send(int command, int action, Number... values) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        try {
            DataOutputStream data = new DataOutputStream(packet);
            data.writeByte(command);
            data.writeByte(action);
            // Every value is an int or a float, four bytes each.
            data.writeShort(values.length * 4);
            for (Number value : values) {
                if (value instanceof Float number) data.writeFloat(number);
                else data.writeInt(value.intValue());
            }
            packet.writeTo(output);
            output.flush();
        } catch (IOException error) {
            throw new ClientCommandException("Could not send command " + command, error);
        }
        return new CommandResult(command, action, packet.size());
    }
}
