package tlnt.client.command;

import java.util.Objects;

import tlnt.client.api.TlntState;
import tlnt.client.model.ClientPhase;

/** Sends attacks only while the session is READY and the player is alive. */
public final class CombatService {
    private final TlntState state;
    private final TlntCommands commands;

    public CombatService(TlntState state, TlntCommands commands) {
        this.state = Objects.requireNonNull(state);
        this.commands = Objects.requireNonNull(commands);
    }

    public CommandResult attack(int level, int skill, int target) {
        if (state.phase() != ClientPhase.READY || state.vitals().map(v -> v.dead()).orElse(true)) {
            return new CommandResult(21, 0, 0, CommandStatus.REJECTED, "ATTACK_NOT_READY");
        }
        return commands.attack(level, skill, target);
    }
}
