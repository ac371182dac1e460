package tlnt.client.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static tlnt.client.command.CommandStatus.CANCELLED;
import static tlnt.client.command.CommandStatus.COMPLETED;
import static tlnt.client.command.CommandStatus.REJECTED;
import static tlnt.client.command.CommandStatus.TIMEOUT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tlnt.client.model.ClientPhase;
import tlnt.client.model.DialogSnapshot;
import tlnt.client.model.DroppedItemSnapshot;
import tlnt.client.model.EntityPosition;
import tlnt.client.model.MapSnapshot;
import tlnt.client.model.PlayerVitalsSnapshot;
import tlnt.client.model.PortalSnapshot;
import tlnt.client.model.ShopSnapshot;

class AsyncTlntCommandsTest {
    private static final Duration WAIT = Duration.ofSeconds(5);
    private final TestState state = new TestState();
    private final AsyncTlntCommands commands = new AsyncTlntCommands(state, new DefaultTlntCommands(state.wire));

    @AfterEach
    void close() {
        commands.close();
    }

    private static CommandStatus status(CommandTicket ticket) {
        return ticket.future().join().status();
    }

    @Test
    void portalEntryCompletesWhenTheMapChanges() {
        state.server = packet -> state.map = new MapSnapshot(2, 0, List.of());
        assertEquals(COMPLETED, status(commands.enterPortalAndWait(3, WAIT)));
        assertEquals(List.of("11/0"), state.packets());
    }

    @Test
    void approachMovesInStepsThenEntersThePortal() {
        state.map = new MapSnapshot(1, 0, List.of(new PortalSnapshot(2, 0.5f, 0)));
        state.server = packet -> { if (packet.get(0) == 11) state.map = new MapSnapshot(2, 0, List.of()); };
        assertEquals(COMPLETED, status(commands.enterPortalApproachingAndWait(2, WAIT)));
        assertEquals(List.of("5/1", "5/1", "11/0"), state.packets());
    }

    @Test
    void zoneChangeCompletesOnTheSameMapInTheNewZone() {
        state.server = packet -> state.map = new MapSnapshot(1, 4, List.of());
        assertEquals(COMPLETED, status(commands.changeZoneAndWait(4, WAIT)));
        assertEquals(List.of("27/0"), state.packets());
    }

    @Test
    void pickupWalksToTheItemThenWaitsForItsConfirmation() {
        state.drops.put(9, new DroppedItemSnapshot(0, 2));
        state.server = packet -> { if (packet.get(0) == 30) state.pickups++; };
        assertEquals(COMPLETED, status(commands.pickupDroppedItemAndWait(9, WAIT)));
        List<String> expected = new ArrayList<>(Collections.nCopies(8, "5/1"));
        expected.add("30/0");
        assertEquals(expected, state.packets());
    }

    @Test
    void reviveCompletesWhenTheDeadPlayerLives() {
        state.vitals = new PlayerVitalsSnapshot(0);
        state.server = packet -> state.vitals = new PlayerVitalsSnapshot(50);
        assertEquals(COMPLETED, status(commands.reviveAndWait(WAIT)));
        assertEquals(List.of("23/0"), state.packets());
    }

    @Test
    void npcDialogOpensThenAnOptionOpensTheShop() {
        state.server = packet -> {
            if (packet.get(1) == 0) state.dialog = new DialogSnapshot(40, 2);
            else state.shop = new ShopSnapshot();
        };
        assertEquals(COMPLETED, status(commands.interactNpcAndWait(40, 2, WAIT)));
        assertEquals(COMPLETED, status(commands.selectNpcOptionAndWait(40, 2, 1, WAIT)));
        assertEquals(List.of("24/0", "24/1"), state.packets());
    }

    @Test
    void shopPurchaseCompletesOnTheServersAnswer() {
        state.server = packet -> state.received.merge(55, 1L, Long::sum);
        assertEquals(COMPLETED, status(commands.buyShopItemAndWait(100, 1, 3, 250, WAIT)));
        assertEquals(List.of("55/0"), state.packets());
    }

    @Test
    void attackIsConfirmedButRefusedWhileARelocationIsPending() {
        state.server = packet -> { if (packet.get(0) == 21) state.attacks++; };
        assertEquals(COMPLETED, status(commands.attackAndWait(1, 2, 300, WAIT)));
        commands.enterPortalAndWait(0, WAIT);
        assertEquals(REJECTED, commands.sendAttack(1, 2, 300).status());
        assertEquals(REJECTED, status(commands.attackAndWait(1, 2, 300, WAIT)));
        assertEquals(List.of("21/0", "11/0"), state.packets());
    }

    @Test
    void moveCompletesWithinTolerance() {
        state.server = packet -> state.positions.put(7, new EntityPosition(10.2f, 19.9f));
        assertEquals(COMPLETED, status(commands.moveAndWait(10, 20, 0.5f, WAIT)));
        assertEquals(List.of("5/0"), state.packets());
    }

    @Test
    void awaitReadyWaitsOutConnecting() {
        state.phase = ClientPhase.CONNECTING;
        CommandTicket ready = commands.awaitReady(WAIT);
        assertFalse(ready.future().isDone());
        state.phase = ClientPhase.READY;
        assertEquals(COMPLETED, status(ready));
    }

    @Test
    void domainsPermitAndCloseControlWhatIsPending() {
        CommandTicket portal = commands.enterPortalAndWait(0, WAIT);
        assertEquals(REJECTED, commands.moveAndWait(1, 1, 0, WAIT).accepted().status());
        assertEquals(1, commands.cancelCorrelationDomain("zone-transition"));
        assertEquals(CANCELLED, status(portal));
        commands.setSendPermit(() -> false);
        assertEquals(REJECTED, status(commands.moveAndWait(1, 1, 0, WAIT)));
        commands.setSendPermit(() -> true);
        state.phase = ClientPhase.CONNECTING;
        CommandTicket ready = commands.awaitReady(WAIT);
        commands.close();
        assertEquals(CANCELLED, status(ready));
        assertEquals(List.of("11/0"), state.packets());
    }

    @Test
    void theCancellerStopsAPollThatRanBeforeScheduleReturned() throws Exception {
        ScheduledThreadPoolExecutor inline = new ScheduledThreadPoolExecutor(1) {
            @Override public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                if (delay == 0) task.run();
                return super.schedule(delay == 0 ? () -> { } : task, delay, unit);
            }
        };
        state.phase = ClientPhase.CONNECTING;
        try (AsyncTlntCommands polling = new AsyncTlntCommands(state, new DefaultTlntCommands(state.wire),
                new CombatService(state, new DefaultTlntCommands(state.wire)), inline)) {
            CommandTicket ready = polling.awaitReady(WAIT);
            ready.canceller().run();
            state.phase = ClientPhase.READY;
            Thread.sleep(200);
            assertFalse(ready.future().isDone());
        }
        assertFalse(inline.isShutdown());
        inline.shutdownNow();
    }

    @Test
    void aCommandIsOnePacketOfCommandActionLengthAndPayload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DefaultTlntCommands sender = new DefaultTlntCommands(out);
        assertEquals(new CommandResult(5, 0, 12), sender.move(1.5f, -2f));
        assertEquals(new CommandResult(11, 0, 8), sender.enterPortal(3));
        assertArrayEquals(ByteBuffer.allocate(20).put((byte) 5).put((byte) 0).putShort((short) 8).putFloat(1.5f)
                .putFloat(-2f).put((byte) 11).put((byte) 0).putShort((short) 4).putInt(3).array(), out.toByteArray());
    }

    @Test
    void aFailedWriteThrowsAndFreesTheDomain() {
        OutputStream broken = new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("connection lost"); }
        };
        try (AsyncTlntCommands failing = new AsyncTlntCommands(state, new DefaultTlntCommands(broken))) {
            ClientCommandException error = assertThrows(ClientCommandException.class, () -> failing.enterPortalAndWait(0, WAIT));
            assertInstanceOf(IOException.class, error.getCause());
            assertFalse(failing.relocationPending());
        }
    }

    @Test
    void anUnconfirmedCommandTimesOutAndFreesTheDomain() {
        assertEquals(TIMEOUT, status(commands.moveAndWait(10, 20, 0.5f, Duration.ofMillis(100))));
        assertFalse(commands.relocationPending());
    }

    @Test
    void combatRefusesWhileNotReady() {
        state.phase = ClientPhase.CONNECTING;
        CommandResult result = new CombatService(state, new DefaultTlntCommands(state.wire)).attack(1, 2, 300);
        assertEquals(new CommandResult(21, 0, 0, REJECTED, "ATTACK_NOT_READY"), result);
        assertEquals(List.of(), state.packets());
    }
}
