/*
 * Sends client commands through TlntCommands or CombatService and returns a CommandTicket whose
 * future completes when a predicate over TlntState holds, the deadline passes, the session ends or
 * the tracker closes. Each submit reserves a correlation domain in the active map under a fresh
 * token, and a second submit for a busy domain is rejected at once. One scheduler runs both the 50
 * ms confirmation polls and the step-by-step approaches used for portals and pickups. Those
 * approach steps, like submit and withoutRelocation, run under the domains lock, so their sends
 * cannot interleave. Closing completes every pending future as CANCELLED.
 */
package tlnt.client.command;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import tlnt.client.api.TlntState;
import tlnt.client.model.ClientPhase;
import tlnt.client.model.DialogSnapshot;
import tlnt.client.model.DroppedItemSnapshot;
import tlnt.client.model.EntityPosition;
import tlnt.client.model.EntitySnapshot;
import tlnt.client.model.MapSnapshot;
import tlnt.client.model.PlayerSnapshot;
import tlnt.client.model.PlayerVitalsSnapshot;
import tlnt.client.model.PortalSnapshot;
import tlnt.client.model.ShopSnapshot;

/** Sends commands and waits until the client state confirms them; one pending command per correlation domain. */
public final class AsyncTlntCommands implements AutoCloseable {
    /**
     * The scheduler runs both the confirmation polls built in await and the Approach and Pickup
     * steps.
     */
    private final TlntState state; private final TlntCommands commands; private final CombatService combat; private final ScheduledExecutorService scheduler;
    /**
     * Holds the commands whose futures are unresolved. close and cancelCorrelationDomain walk this
     * set to complete them.
     */
    private final Set<PendingCommand> pending = ConcurrentHashMap.newKeySet();
    /**
     * active maps a domain name to the token of the command holding it. Removal always passes both
     * key and token, so a late release by an old command never frees a newer holder. domains is
     * the lock shared by submit, withoutRelocation and the approach steps.
     */
    private final Map<String,Object> active = new ConcurrentHashMap<>(); private final Object domains = new Object();
    /**
     * ownsScheduler is assigned after the delegating constructor call, so it cannot be final. It
     * is true only when this class built its own executor.
     */
    private final AtomicBoolean closed = new AtomicBoolean(); private boolean ownsScheduler; private volatile BooleanSupplier sendPermit = () -> true;
    /**
     * The permit is read on every submit, every withoutRelocation send and every approach step.
     * When it returns false, new commands are rejected and running approaches end as CANCELLED.
     */
    public void setSendPermit(BooleanSupplier permit) { sendPermit = Objects.requireNonNull(permit); }
    public AsyncTlntCommands(TlntState state, TlntCommands commands) { this(state,commands,new CombatService(state,commands)); }
    /**
     * The executor uses a daemon thread, so it does not keep the JVM alive. close shuts it down
     * because ownsScheduler becomes true here.
     */
    public AsyncTlntCommands(TlntState state, TlntCommands commands, CombatService combat) { this(state,commands,combat,Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r,"tlnt-command-await"); t.setDaemon(true); return t; })); ownsScheduler = true; }
    /**
     * An executor passed in by the caller stays the caller's to manage: close leaves it running.
     */
    public AsyncTlntCommands(TlntState state, TlntCommands commands, CombatService combat, ScheduledExecutorService scheduler) { this.state = Objects.requireNonNull(state); this.commands = Objects.requireNonNull(commands); this.combat = Objects.requireNonNull(combat); this.scheduler = Objects.requireNonNull(scheduler); }
    /** Enters a portal and waits until the current map changes. */
    public CommandTicket enterPortalAndWait(int portalIndex, Duration timeout) {
        // Falls back to -1 when no map is known. Any map that later appears with a different id
        // then satisfies the predicate.
        int sourceMapId = state.currentMap().map(MapSnapshot::mapId).orElse(-1);
        return submit("relocation", 11, () -> commands.enterPortal(portalIndex),
                () -> state.currentMap().map(map -> map.mapId() != sourceMapId).orElse(false), timeout);
    }

    /** Moves toward the portal in small steps, revalidating each step, then enters it and waits for the map to change. */
    public CommandTicket enterPortalApproachingAndWait(int portalIndex, Duration timeout) {
        // These snapshots are captured once. Later steps compare the current map to this object by
        // identity, and interpolate from this player position.
        MapSnapshot map = state.currentMap().orElse(null); PlayerSnapshot player = state.currentPlayer().orElse(null);
        PortalSnapshot portal = map == null ? null : map.portals().stream().filter(p -> p.portalIndex()==portalIndex).findFirst().orElse(null);
        // Missing vitals count as not ready. The rejection still passes through submit, so a
        // closed tracker, a bad timeout or a busy domain take precedence over this reason.
        if (map == null || player == null || portal == null || state.vitals().map(v -> v.currentHp() <= 0).orElse(true))
            return submit("relocation",11,()->new CommandResult(11,0,0,CommandStatus.REJECTED,"PORTAL_NOT_READY"),()->false,timeout);
        // Distance is the larger axis difference, not the Euclidean one. For example, dx=3 and
        // dy=-4 give 4.
        float dx = portal.centerX()-player.x(), dy=portal.centerY()-player.y(); double distance=Math.max(Math.abs(dx),Math.abs(dy));
        if (!Double.isFinite(distance) || distance > 5000.0) return submit("relocation",11,()->new CommandResult(11,0,0,CommandStatus.REJECTED,"INVALID_PORTAL_DISTANCE"),()->false,timeout);
        // Each step moves at most 0.25 on either axis. A distance of 4 gives 16 moves, and a
        // distance of 0 still gives one segment.
        int segments=Math.max(1,(int)Math.ceil(distance/0.25d));
        // This sender sends nothing. It only reserves the relocation domain and starts polling for
        // a map id change, while Approach performs the moves and the portal entry.
        CommandTicket ticket=submit("relocation",11,()->new CommandResult(11,0,0),()->state.currentMap().map(current->current.mapId()!=map.mapId()).orElse(false),timeout);
        // Already done when submit rejected the command, for example because sends are suspended
        // or relocation is busy.
        if (ticket.future().isDone()) return ticket;
        AtomicReference<ScheduledFuture<?>> scheduledTask=new AtomicReference<>();
        // Whenever the ticket resolves, by confirmation, timeout or cancellation, the queued step
        // is cancelled. A step that is already running is not interrupted; it sees the done future
        // and returns.
        ticket.future().whenComplete((ignored,ignoredError)->{ScheduledFuture<?> task=scheduledTask.get(); if(task!=null) task.cancel(false);});
        // step counts the moves sent so far. The whole step runs under the domains lock, so no
        // other command can be submitted or sent in the middle of it.
        class Approach implements Runnable { int step; public void run(){ synchronized(domains){ if(ticket.future().isDone()) return;
            // A closed tracker, suspended sends, a phase other than READY, a different or missing
            // player, or zero HP each end the ticket as CANCELLED.
            try { if(closed.get()||!sendPermit.getAsBoolean()||state.phase()!=ClientPhase.READY||state.currentPlayer().map(p->p.playerId()!=player.playerId()).orElse(true)||state.vitals().map(v->v.currentHp()<=0).orElse(true)){ ticket.future().complete(ticket.accepted().withStatus(CommandStatus.CANCELLED,"PORTAL_SESSION_ENDED")); return; }
                // A different map id means the portal worked. The step returns without
                // rescheduling and leaves completion to the poll. A new map snapshot with the same
                // id is treated as stale and rejects the ticket.
                MapSnapshot current=state.currentMap().orElse(null); if(current!=null&&current.mapId()!=map.mapId()) return; if(current!=map){ ticket.future().complete(ticket.accepted().withStatus(CommandStatus.REJECTED,"STALE_MAP")); return; }
                // The target point is interpolated from the starting position. For example, step 4
                // of 16 gives fraction 0.25, so x becomes player.x()+dx*0.25. DefaultTlntCommands
                // uses its positionForPortal send; other implementations use move.
                CommandResult result; if(step<segments){float fraction=++step/(float)segments; float x=player.x()+dx*fraction,y=player.y()+dy*fraction; result=commands instanceof DefaultTlntCommands d?d.positionForPortal(x,y):commands.move(x,y);}
                else result=commands.enterPortal(portalIndex);
                // A rejected move or portal send ends the ticket with the send's own message.
                if(result.status()==CommandStatus.REJECTED){ ticket.future().complete(ticket.accepted().withStatus(CommandStatus.REJECTED,result.message())); return; }
                // Rescheduling stops when the result's command is 11. Otherwise the next step runs
                // after 50 ms, or after 150 ms when the moves are finished and the portal entry
                // comes next.
                if(step>segments||result.command()==11) return; scheduledTask.set(scheduler.schedule(this,step==segments?150L:50L,TimeUnit.MILLISECONDS));
            } catch(RuntimeException error){ ticket.future().completeExceptionally(error); } } }
        } try { scheduledTask.set(scheduler.schedule(new Approach(),50L,TimeUnit.MILLISECONDS)); } catch(RejectedExecutionException error){ ticket.cancel(); } return ticket;
    }

    /** Overload that ignores the given tolerances. */
    public CommandTicket enterPortalAndWait(int portalIndex, Float toleranceX, Float toleranceY, Duration timeout) { return enterPortalAndWait(portalIndex,timeout); }
    /**
     * Completes only when a new map snapshot arrives with the same map id and the requested zone
     * id. If no map was known at the start, the predicate never holds and the ticket times out.
     */
    public CommandTicket changeZoneAndWait(int index, Duration timeout) {
        MapSnapshot source=state.currentMap().orElse(null);
        return submit("relocation",27,()->commands.changeZone(index),
            ()->state.currentMap().map(map->map!=source&&source!=null&&map.mapId()==source.mapId()&&map.zoneId()==index).orElse(false),timeout);
    }

    /** Moves toward the dropped item in small steps, sends the pickup and waits for its confirmation. */
    public CommandTicket pickupDroppedItemAndWait(int entityId, Duration timeout) {
        MapSnapshot map=state.currentMap().orElse(null); PlayerSnapshot before=state.currentPlayer().orElse(null);
        // generation is the pickup confirmation count before sending. Any later increase confirms
        // the pickup.
        DroppedItemSnapshot target=state.droppedItems().get(entityId); long generation=state.pickupConfirmationSequence(entityId);
        // Missing vitals count as dead, so the pickup is rejected.
        if(map==null||before==null||target==null||state.phase()!=ClientPhase.READY||state.vitals().map(v->v.dead()).orElse(true))
            return submit("relocation",30,()->new CommandResult(30,0,0,CommandStatus.REJECTED,"DROP_NOT_READY"),()->false,timeout);
        // Unlike the portal approach, this uses straight-line (Euclidean) distance.
        double distance=Math.hypot(target.x()-before.x(), target.y()-before.y());
        if(!Double.isFinite(distance)||distance>5000.0) return submit("relocation",30,()->new CommandResult(30,0,0,CommandStatus.REJECTED,"INVALID_DROP_DISTANCE"),()->false,timeout);
        // Within 1.0 of the item, no moves are sent. Otherwise steps are at most 0.25 long; for
        // example, a distance of 2.6 gives ceil(10.4)=11 moves.
        int segments=distance<=1.0?0:(int)Math.ceil(distance/0.25d); CommandTicket ticket=submit("relocation",30,()->new CommandResult(30,0,0),()->state.pickupConfirmationSequence(entityId)>generation,timeout);
        if(ticket.future().isDone()) return ticket; AtomicReference<ScheduledFuture<?>> task=new AtomicReference<>(); ticket.future().whenComplete((ignored,ignoredError)->{ScheduledFuture<?> current=task.get(); if(current!=null) current.cancel(false);});
        // sent is set once the pickup itself has gone out. After that, each run only watches the
        // session and the item.
        class Pickup implements Runnable { int step; boolean sent; public void run(){ synchronized(domains){ if(ticket.future().isDone()) return; try {
            // The map is compared by identity, so any new map snapshot cancels the pickup, just as
            // a player change or death does.
            if(closed.get()||!sendPermit.getAsBoolean()||state.phase()!=ClientPhase.READY||state.currentMap().orElse(null)!=map||state.currentPlayer().map(p->p.playerId()!=before.playerId()).orElse(true)||state.vitals().map(v->v.dead()).orElse(true)){ticket.future().complete(ticket.accepted().withStatus(CommandStatus.CANCELLED,"PICKUP_SESSION_CHANGED"));return;}
            // If the confirmation has already arrived, the step stops and the poll completes the
            // ticket. If the item is gone or its snapshot no longer equals the original, the
            // ticket is rejected.
            if(state.pickupConfirmationSequence(entityId)>generation) return; DroppedItemSnapshot current=state.droppedItems().get(entityId); if(!target.equals(current)){ticket.future().complete(ticket.accepted().withStatus(CommandStatus.REJECTED,"DROP_UNAVAILABLE"));return;}
            if(!sent) {
            // Moves interpolate from the starting position toward the item; the pickup is sent
            // only after the last move. A send that wrote no transport bytes counts as rejected.
            CommandResult result; if(step<segments){float f=++step/(float)segments; result=commands instanceof DefaultTlntCommands d?d.positionForPortal(before.x()+(target.x()-before.x())*f,before.y()+(target.y()-before.y())*f):commands.move(before.x()+(target.x()-before.x())*f,before.y()+(target.y()-before.y())*f);}
            else {result=commands.pickupDroppedItem(entityId); sent=true;} if(result.status()==CommandStatus.REJECTED||result.transportBytes()<=0){ ticket.future().complete(ticket.accepted().withStatus(CommandStatus.REJECTED,"PICKUP_SEND_REJECTED"));return;}
            }
            // Keeps running every 50 ms after the pickup is sent, so a vanished item or a session
            // change still ends the ticket. Before the pickup send, the delay is 150 ms.
            task.set(scheduler.schedule(this,step==segments&&!sent?150L:50L,TimeUnit.MILLISECONDS));
            } catch(RuntimeException error){ ticket.future().completeExceptionally(error); } } } }
        // The first step runs at once, with no initial delay.
        try { task.set(scheduler.schedule(new Pickup(),0,TimeUnit.MILLISECONDS)); } catch(RejectedExecutionException error){ ticket.cancel(); } return ticket;
    }

    public CommandTicket reviveAndWait(Duration timeout) {
        // These values are captured before the revive is sent. after holds the player's position
        // at that moment.
        PlayerVitalsSnapshot before=state.vitals().orElse(null); int mapId=state.currentMap().map(MapSnapshot::mapId).orElse(-1);
        int playerId=state.currentPlayer().map(PlayerSnapshot::playerId).orElse(-1); EntityPosition after=state.position(playerId).orElse(null);
        return submit("relocation",23,commands::reviveToVillage, () -> {
            // Revival counts only when the player was dead at the start and is alive now. A change
            // of map id or of position also confirms the command.
            boolean revived = before != null && before.dead() && state.vitals().map(v -> !v.dead()).orElse(false);
            boolean relocated = mapId >= 0 && state.currentMap().map(map -> map.mapId() != mapId).orElse(false);
            boolean moved = after != null && state.position(playerId).map(p -> p.x() != after.x() || p.y() != after.y()).orElse(false);
            return revived || relocated || moved;
        }, timeout);
    }

    public CommandTicket interactNpcAndWait(int entityId, int menuId, Duration timeout) {
        // Completes when a new dialog object appears for this entity whose template id equals
        // menuId.
        DialogSnapshot before=state.currentDialog().orElse(null);
        return submit("npc-dialog",24,()->commands.interactNpc(entityId,menuId),
        ()->state.currentDialog().filter(dialog->dialog.entityId()==entityId&&dialog.templateId()==menuId&&dialog!=before).isPresent(),timeout);
    }

    public CommandTicket selectNpcOptionAndWait(int entityId, int menuId, int selection, Duration timeout) {
        DialogSnapshot dialog=state.currentDialog().orElse(null); ShopSnapshot shop=state.currentShop().orElse(null);
        // Any replacement of the dialog or shop snapshot confirms the selection, whichever entity
        // it belongs to. A dialog or shop that disappears does not count.
        return submit("npc-dialog",24,()->commands.selectNpcOption(entityId,menuId,selection),
        ()->state.currentDialog().map(next->next!=dialog).orElse(false)||state.currentShop().map(next->next!=shop).orElse(false),timeout);
    }
    public CommandTicket buyShopItemAndWait(int itemId, int amount, int quantity, int price, Duration timeout) {
        // Completes when the client has received more command-55 messages than it had before
        // sending.
        long confirmations=state.receivedCommandCounts().getOrDefault(55,0L);
        return submit("shop-purchase",55,()->commands.buyShopItem(itemId,amount,quantity,price),
                ()->state.receivedCommandCounts().getOrDefault(55,0L)>confirmations,timeout);
    }
    public CommandTicket attackAndWait(int level, int skill, int target, Duration timeout) {
        // When the entity was unknown at the start, only the attack confirmation sequence can
        // complete the ticket.
        EntitySnapshot before=state.entities().get(target);
        long sequence=state.attackConfirmationSequence(level,skill,target);
        // The domain is keyed by target, so attacks on different targets can be pending at once.
        // submit rejects any of them while a relocation is pending.
        return submit("attack:"+target,21,()->combat.attack(level,skill,target),() -> {
            EntitySnapshot after=state.entities().get(target);
            return state.attackConfirmationSequence(level,skill,target)>sequence||before!=null&&(after==null||after.currentHp()!=before.currentHp()||after.visible()!=before.visible());
        },timeout);
    }

    /**
     * Sends one attack without tracking or awaiting it, under the same permit and relocation
     * checks as withoutRelocation.
     */
    public CommandResult sendAttack(int level, int skill, int target) { return withoutRelocation(() -> combat.attack(level, skill, target)); }
    public boolean relocationPending() { return active.containsKey("relocation"); }
    /**
     * The checks and the send all happen under the domains lock. A relocation therefore cannot be
     * submitted between the relocation check and the send.
     */
    public CommandResult withoutRelocation(Supplier<CommandResult> command) { synchronized(domains){ if(closed.get())throw new IllegalStateException("Command tracker is closed"); if(!sendPermit.getAsBoolean()) return new CommandResult(-1,0,0,CommandStatus.REJECTED,"Session sends suspended"); if(relocationPending()) return new CommandResult(-1,0,0,CommandStatus.REJECTED,"Relocation pending"); return command.get(); }}
    /**
     * The player id is read before sending, and -1 is used when no player is known. The target is
     * reached when both axes are within tolerance; a tolerance of 0 needs an exact match.
     */
    public CommandTicket moveAndWait(float x,float y,float tolerance,Duration timeout) { if(!Float.isFinite(tolerance)||tolerance<0)throw new IllegalArgumentException("tolerance must be finite and non-negative"); int player=state.currentPlayer().map(p->p.playerId()).orElse(-1); return submit("relocation",5,()->commands.move(x,y),()->state.position(player).map(p->Math.abs(p.x()-x)<=tolerance&&Math.abs(p.y()-y)<=tolerance).orElse(false),timeout); }
    /** Waits until the client reaches the READY phase. */
    public CommandTicket awaitReady(Duration timeout) { return submit("ready",-1,()->new CommandResult(-1,0,0),()->state.phase()==ClientPhase.READY,timeout); }
    /** Cancels unresolved commands in a domain; "zone-transition" is treated as "relocation". */
    public int cancelCorrelationDomain(String domain) { if(domain==null||domain.isBlank())throw new IllegalArgumentException("domain cannot be blank"); if(domain.equals("zone-transition"))domain="relocation"; int cancelled=0; for(PendingCommand command:Set.copyOf(pending)) if(domain.equals(command.domain)&&!command.future.isDone()&&command.future.complete(command.accepted.withStatus(CommandStatus.CANCELLED,"Command replaced by a newer request"))) cancelled++; return cancelled; }

    /**
     * Checks run in a fixed order: closed, then timeout, then send permit, then domain
     * availability. Only then is the sender called, and if it throws, the domain token is removed
     * so the domain is not left blocked.
     */
    private CommandTicket submit(String domain,int command,Supplier<CommandResult> sender,BooleanSupplier predicate,Duration timeout) {
        synchronized(domains) { if(closed.get())throw new IllegalStateException("Command tracker is closed"); if(timeout==null||timeout.isNegative()||timeout.isZero())throw new IllegalArgumentException("timeout must be positive"); if(!sendPermit.getAsBoolean()) { CommandResult rejected=new CommandResult(command,0,0,CommandStatus.REJECTED,"Session sends suspended"); return new CommandTicket(rejected,CompletableFuture.completedFuture(rejected),null); } Object token=new Object(); if(domain.startsWith("attack:")&&relocationPending()||active.putIfAbsent(domain,token)!=null) { CommandResult rejected=new CommandResult(command,0,0,CommandStatus.REJECTED,"A command is already pending in correlation domain "+domain); return new CommandTicket(rejected,CompletableFuture.completedFuture(rejected),null); } CommandResult accepted; try { accepted=Objects.requireNonNull(sender.get(),"command sender returned null"); } catch(RuntimeException error) { active.remove(domain,token); throw error; } return await(domain,token,accepted,predicate,timeout); }
    }

    private CommandTicket await(String domain,Object identity,CommandResult accepted,BooleanSupplier predicate,Duration timeout) {
        // A rejected send frees the domain at once and returns an already completed future.
        CompletableFuture<CommandResult> future=new CompletableFuture<>(); if(accepted.status()==CommandStatus.REJECTED){ active.remove(domain,identity); future.complete(accepted); return new CommandTicket(accepted,future,null); }
        // The deadline is measured from after the send, not from when submit was called.
        long deadline=System.nanoTime()+timeout.toNanos(); PendingCommand command=new PendingCommand(domain,identity,accepted,future); pending.add(command);
        // Whatever completes the future, including close or cancelCorrelationDomain, this callback
        // drops the command from pending and frees its domain.
        future.whenComplete((ignored,error)->{ pending.remove(command); active.remove(domain,identity); });
        // Re-checks the predicate every 50 ms until it holds, the deadline passes, the session ends or
        // the ticket's canceller releases the command.
        class Poll implements Runnable { ScheduledFuture<?> task; public void run() { try {
            // The command is no longer in pending once the ticket's canceller has released it, so
            // the poll stops without completing the future.
            if(future.isDone()||!pending.contains(command))return; if(closed.get()){ release(domain,command); future.complete(accepted.withStatus(CommandStatus.CANCELLED,"Client closed")); return; }
            if(state.phase()==ClientPhase.DISCONNECTED||state.phase()==ClientPhase.FAILED||state.phase()==ClientPhase.CLOSED){ release(domain,command); future.complete(accepted.withStatus(CommandStatus.CANCELLED,"Client session ended: "+state.phase())); return; }
            if(predicate.getAsBoolean()){ release(domain,command); future.complete(accepted.withStatus(CommandStatus.COMPLETED,"")); return; }
            if(System.nanoTime()>=deadline){ release(domain,command); future.complete(accepted.withStatus(CommandStatus.TIMEOUT,"Command timed out")); return; }
            // If the scheduler has been shut down, scheduling throws RejectedExecutionException.
            // The catch below then completes the future exceptionally and releases the domain.
            task=scheduler.schedule(this,50,TimeUnit.MILLISECONDS);
        } catch(RuntimeException error){ release(domain,command); future.completeExceptionally(error); } } }
        Poll poll=new Poll(); poll.task=scheduler.schedule(poll,0,TimeUnit.MILLISECONDS);
        // The canceller stops further polls and frees the domain. It does not complete the future
        // itself.
        return new CommandTicket(accepted,future,()->{ if(poll.task!=null) poll.task.cancel(false); release(domain,command); });
    }

    /**
     * The two-argument remove frees the domain only if it is still held by this command's token.
     */
    private void release(String domain,PendingCommand command) { pending.remove(command); active.remove(domain,command.identity); }
    @Override public void close() {
        // compareAndSet makes close idempotent; only the first call does the work.
        if(!closed.compareAndSet(false,true))return;
        // Futures are completed before an owned scheduler stops, so callers see CANCELLED rather
        // than waiting forever; a caller's scheduler is left running.
        active.clear(); for(PendingCommand command:pending) command.future.complete(command.accepted.withStatus(CommandStatus.CANCELLED,"Client closed")); pending.clear(); active.clear(); if(ownsScheduler) scheduler.shutdownNow();
    }
    /**
     * identity is the token stored in active, which ties a pending command to the domain entry it
     * holds.
     */
    private record PendingCommand(String domain,Object identity,CommandResult accepted,CompletableFuture<CommandResult> future) {}
}
