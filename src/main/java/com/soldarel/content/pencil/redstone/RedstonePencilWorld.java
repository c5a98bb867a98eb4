/*
 * Server and client hooks for ink pixels drawn with a redstone-tipped pencil on the faces of
 * polished diorite blocks, stored per level in RedstonePencilData. Client input packets reach
 * input, which checks them against a server-side ray, permission hooks and the pencil's pixel
 * budget before adding ink bits. Left-clicking an inked pixel erases ink instead of starting to
 * mine. signal and connects let redstone code query the ink, reading level data on the server and
 * cached RedstonePencilClientState on the client. Block, neighbor, tick and chunk events are
 * passed on to the level data.
 */
package com.soldarel.content.pencil.redstone;

import com.soldarel.content.pencil.RocketPencil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class RedstonePencilWorld {
    /**
     * Per-player stroke state; weak keys let an entry go once nothing else holds the player
     * object.
     */
    private static final Map<ServerPlayer, InputState> INPUT = new WeakHashMap<>();

    private RedstonePencilWorld() {
    }

    /**
     * Returns the first hand in InteractionHand order holding a redstone-tipped pencil that is
     * either in instant-build mode or has pixel budget left. Returns null for a dead, spectating,
     * item-using or non-building player.
     */
    public static InteractionHand drawingHand(Player player) {
        if (!player.isAlive() || player.isSpectator() || player.isUsingItem() || !player.mayBuild()) return null;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (RocketPencil.hasRedstoneTip(stack) && (player.getAbilities().instabuild || RocketPencil.redstonePixelBudget(stack) > 0)) return hand;
        }
        return null;
    }

    static void input(ServerPlayer player, RedstonePencilPayloads.Input packet) {
        InputState state = INPUT.computeIfAbsent(player, ignored -> new InputState());
        ServerLevel level = player.serverLevel();
        // A packet without a face ends the stroke, so the next press starts fresh instead of
        // joining onto the old cell.
        if (packet.face() == null) {
            state.stroke = null;
            return;
        }
        long tick = level.getGameTime();
        // At most one request per player per game tick is processed; lastRequest starts at
        // Long.MIN_VALUE so the first packet is never skipped.
        if (state.level == level && state.lastRequest == tick) return;
        // Read before state is updated so the joining check below sees the stroke from the earlier
        // request.
        Stroke previous = state.stroke;
        state.level = level;
        state.lastRequest = tick;

        InteractionHand hand = drawingHand(player);
        // Switching hands, losing the pencil or having any container other than the player's own
        // inventory open breaks the stroke.
        if (hand == null || hand != packet.hand() || player.containerMenu != player.inventoryMenu) {
            state.stroke = null;
            return;
        }
        BlockPos pos = packet.face().pos();
        BlockHitResult trustedHit = playerRay(player);
        // The face must be the one the server's own ray hits, and the pixel is taken from that
        // server hit point. A mismatch skips this request but keeps the stroke.
        if (!matches(trustedHit, pos, packet.face().side()) || !canDrawAt(player, packet.face())) return;
        // Fires the usual right-click-block event so protection handlers can veto drawing; a
        // cancel or a denied item use ends the stroke.
        PlayerInteractEvent.RightClickBlock permission = CommonHooks.onRightClickBlock(player, hand, pos, trustedHit);
        if (permission.isCanceled() || permission.getUseItem().isFalse()) {
            state.stroke = null;
            return;
        }
        ItemStack stack = player.getItemInHand(hand);

        RedstonePencilFace.Cell current = new RedstonePencilFace.Cell(packet.face(), packet.face().pixel(trustedHit.getLocation()));
        // Requests with the same level, hand and stack instance at most 3 ticks apart are joined
        // using RedstonePencilFace.stroke from the previous cell. For example, 100 then 103 joins,
        // but 100 then 104 draws only the current cell.
        List<RedstonePencilFace.Cell> cells = previous != null && previous.level == level && previous.hand == hand && previous.stack == stack && tick - previous.tick <= 3L ? RedstonePencilFace.stroke(previous.cell, current) : List.of(current);
        // If the joined path touches any face the player may not draw on, only the single current
        // cell is kept.
        if (cells.stream().map(RedstonePencilFace.Cell::face).distinct().anyMatch(face -> !canDrawAt(player, face))) cells = List.of(current);

        RedstonePencilData data = RedstonePencilData.get(level);
        boolean creative = player.getAbilities().instabuild;
        int budget = creative ? Integer.MAX_VALUE : RocketPencil.redstonePixelBudget(stack);
        int added = 0;
        Map<RedstonePencilFace, Long> additions = new LinkedHashMap<>();
        for (RedstonePencilFace.Cell cell : cells) {
            // With a budget of 2 and three uninked cells, only the first two are inked.
            if (added == budget) break;
            long bit = RedstonePencilFace.bit(cell.pixel());
            // Pixels already inked in the world or already queued in this pass are skipped and
            // cost nothing.
            if (((data.ink(cell.face()) | additions.getOrDefault(cell.face(), 0L)) & bit) != 0L) continue;
            additions.merge(cell.face(), bit, (a, b) -> a | b);
            added++;
        }
        // The pencil is charged for exactly the new pixels before the ink is written.
        if (added > 0 && !creative) {
            RocketPencil.drawRedstonePixels(player, hand, added);
        }
        additions.forEach((face, mask) -> data.setInk(face, data.ink(face) | mask));
        // The stack is read again after charging, because the next request's joining check
        // compares stacks by identity.
        state.stroke = new Stroke(level, hand, player.getItemInHand(hand), current, tick);
    }

    /**
     * Drawable only on a loaded polished diorite block that the level lets the player modify and
     * that is within normal interaction range.
     */
    private static boolean canDrawAt(ServerPlayer player, RedstonePencilFace face) {
        ServerLevel level = player.serverLevel();
        BlockState state = RedstonePencilData.blockIfLoaded(level, face.pos());
        return state != null && state.is(Blocks.POLISHED_DIORITE) && level.mayInteract(player, face.pos()) && player.canInteractWithBlock(face.pos(), 0.0D);
    }

    /**
     * Runs at lowest priority. Only the start of a left click, with item use not denied and not
     * from a spectator, can erase.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || event.getUseItem().isFalse() || event.getEntity().isSpectator()) return;
        Player player = event.getEntity();
        BlockPos pos = event.getPos();
        Direction side = event.getFace();
        RedstonePencilFace face = new RedstonePencilFace(pos, side);
        BlockHitResult trustedHit = playerRay(player);
        // On both sides, the clicked face must match the player's own ray, and the block must be
        // in reach and be polished diorite.
        if (!matches(trustedHit, pos, side)
                || !player.canInteractWithBlock(pos, 0.0D)
                || !player.level().getBlockState(pos).is(Blocks.POLISHED_DIORITE)) return;
        // Index of the hit point on the face: a bit in the server mask and an index into the
        // client pixel array.
        int pixel = face.pixel(trustedHit.getLocation());

        if (player instanceof ServerPlayer serverPlayer) {
            ServerLevel level = serverPlayer.serverLevel();
            if (!level.mayInteract(serverPlayer, pos) || serverPlayer.blockActionRestricted(level, pos, serverPlayer.gameMode.getGameModeForPlayer())) return;
            RedstonePencilData data = RedstonePencilData.get(level);
            long mask = data.ink(face);
            long bit = RedstonePencilFace.bit(pixel);
            // An uninked pixel returns without cancelling, so mining goes on normally.
            if ((mask & bit) == 0L) return;
            // Clears every bit RedstonePencilFace.component returns for this pixel, not just the
            // clicked bit.
            data.setInk(face, mask & ~RedstonePencilFace.component(mask, bit));
        } else {
            // The client predicts the same outcome from its cached pixels, so it cancels locally
            // too.
            byte[] pixels = RedstonePencilClientState.pixels(player.level(), face);
            if (pixels == null || pixels[pixel] == 0) return;
        }
        // Cancelling keeps the block from being mined when the click hit ink.
        event.setCanceled(true);
    }

    /**
     * Uses the player's block reach and a partial tick of 1, and ignores fluids. A miss is
     * rejected by matches through its type.
     */
    private static BlockHitResult playerRay(Player player) {
        return (BlockHitResult) player.pick(player.blockInteractionRange(), 1.0F, false);
    }

    private static boolean matches(BlockHitResult hit, BlockPos pos, Direction side) {
        return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(pos)
                && hit.getDirection() == side;
    }

    /**
     * Ink signal at pos toward a receiver in direction fromReceiver, read from the side facing it;
     * edge picks the edge lookup. Any view other than a ServerLevel gives 0.
     */
    public static int signal(BlockGetter view, BlockPos pos, Direction fromReceiver, boolean edge) {
        if (view instanceof ServerLevel level) {
            RedstonePencilData data = RedstonePencilData.get(level);
            Direction receiverSide = fromReceiver.getOpposite();
            return edge ? data.edgeSignalAt(pos, receiverSide) : data.signal(new RedstonePencilFace(pos, receiverSide));
        }
        return 0;
    }

    public static boolean connects(BlockGetter view, BlockPos pos, Direction fromWire, boolean edge) {
        if (fromWire == null) return false;
        Direction receiverSide = fromWire.getOpposite();
        if (view instanceof ServerLevel level) {
            RedstonePencilData data = RedstonePencilData.get(level);
            return edge ? data.edgeConnectsAt(pos, receiverSide) : data.ink(new RedstonePencilFace(pos, receiverSide)) != 0L;
        }
        if (view instanceof Level level && level.isClientSide()) {
            // On the client, a face connects when any pixel data is cached for it.
            if (!edge) return RedstonePencilClientState.pixels(level, new RedstonePencilFace(pos, receiverSide)) != null;
            // For an edge, checks each of the four neighbors around receiverSide's axis. The face
            // that points back at pos is checked for any inked pixel on its rim toward
            // receiverSide.
            for (Direction adjacent : Direction.values()) {
                if (adjacent.getAxis() == receiverSide.getAxis()) continue;
                RedstonePencilFace source = new RedstonePencilFace(pos.relative(adjacent.getOpposite()), adjacent);
                byte[] pixels = RedstonePencilClientState.pixels(level, source);
                if (pixels == null) continue;
                // Walks the set bits of the rim: numberOfTrailingZeros gives the lowest pixel
                // index and rim &= rim - 1 clears it. For example, 0b1010 visits 1 then 3.
                for (long rim = RedstonePencilFace.rim(adjacent, receiverSide); rim != 0L; rim &= rim - 1L)
                    if (pixels[Long.numberOfTrailingZeros(rim)] != 0) return true;
            }
        }
        return false;
    }

    public static void blockChanged(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        // States are compared by reference; any real change refreshes sources at pos, and losing
        // diorite also reports lost support.
        if (before == after) return;
        RedstonePencilData data = RedstonePencilData.get(level);
        if (before.is(Blocks.POLISHED_DIORITE) && !after.is(Blocks.POLISHED_DIORITE)) data.supportRemoved(pos);
        data.sourceChanged(pos);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void neighborsChanged(BlockEvent.NeighborNotifyEvent event) {
        if (event.getLevel() instanceof ServerLevel level) RedstonePencilData.get(level).sourceChanged(event.getPos());
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) RedstonePencilData.get(level).tick(level);
    }

    @SubscribeEvent
    public static void loadChunk(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) RedstonePencilData.get(level).chunkChanged(event.getChunk().getPos());
    }

    @SubscribeEvent
    public static void unloadChunk(ChunkEvent.Unload event) {
        // Load and unload both refresh the server data; a client unload drops that chunk's cached
        // pixels.
        if (event.getLevel() instanceof ServerLevel level) RedstonePencilData.get(level).chunkChanged(event.getChunk().getPos());
        else if (event.getLevel() instanceof Level level && level.isClientSide()) RedstonePencilClientState.forget(level, event.getChunk().getPos());
    }

    @SubscribeEvent
    public static void watch(ChunkWatchEvent.Sent event) {
        // Sends a chunk's ink each time the server sends that chunk to a player.
        RedstonePencilPayloads.sendChunk(event.getLevel(), event.getPos(), event.getPlayer());
    }

    private static final class InputState {
        ServerLevel level;
        long lastRequest = Long.MIN_VALUE;
        Stroke stroke;
    }

    /**
     * Last drawn cell of a stroke; stack is compared by identity when joining the next request.
     */
    private record Stroke(ServerLevel level, InteractionHand hand, ItemStack stack,
                          RedstonePencilFace.Cell cell, long tick) {
    }
}
