/*
 * Runs pencil drawing sessions on banners, filled maps and writable books, from the first
 * right-click to the final save. A right-click event handler checks the player and target, builds
 * an Open payload with a random token and the current image, and start stores a Session keyed by
 * player UUID before sending that payload to the client. The client's staged pages go through
 * stage into the session's change map, and finish consumes the session. Before writing, finish
 * re-checks that the same pencil stack, target and original image are still in place. Logout,
 * dimension change and server stop discard sessions, and broken banners pass their drawing on to
 * dropped banner items.
 */
package com.soldarel.content.pencil;

import com.soldarel.network.PencilDrawingPayloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "soldarel")
public final class PencilDrawingEdits {
    private PencilDrawingEdits() {
    }

    /**
     * At most one open session per player UUID; a new start replaces any earlier session, so its
     * token stops matching.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * Keeps the exact pencil and target stack instances plus the original images, so finish can
     * detect by identity and equality whether anything moved or changed meanwhile; changes maps
     * page index to the staged image.
     */
    private record Session(PencilDrawingPayloads.Open open, ItemStack pencil, ItemStack target,
                           BannerBlockEntity banner, MapItemSavedData map, PencilArt book,
                           Map<Integer, SignDrawing> changes) {
    }

    /**
     * Comparing containerMenu with inventoryMenu rejects players who have any other menu open.
     */
    private static boolean canUse(Player player) {
        return player.isAlive()
                && !player.isSpectator()
                && player.containerMenu == player.inventoryMenu;
    }

    /**
     * LOWEST priority runs after other handlers, so a deny set earlier through getUseBlock or
     * getUseItem stops the editor from opening.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void useBanner(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (!canUse(player)
                || !player.mayBuild()
                || event.getUseBlock().isFalse()
                || event.getUseItem().isFalse()
                || !RocketPencil.canWrite(event.getItemStack())
                || !(event.getLevel().getBlockEntity(event.getPos()) instanceof BannerBlockEntity banner)) {
            return;
        }
        // On the client the event is only cancelled with a success result; only the server builds
        // the payload and opens the session.
        if (player instanceof ServerPlayer server) {
            if (!server.serverLevel().mayInteract(server, event.getPos())
                    || !server.canInteractWithBlock(event.getPos(), 1)) {
                return;
            }
            boolean front = frontOfBanner(server, banner);
            // Banner pages are indexed 0 for the front and 1 for the back, the same numbering
            // finish and targetMatches use.
            SignDrawing image = PencilArt.banner(banner).page(front ? 0 : 1, DrawingSurface.BANNER);
            PencilDrawingPayloads.Open open = new PencilDrawingPayloads.Open(UUID.randomUUID(),
                    DrawingSurface.BANNER, event.getHand(), event.getPos().immutable(), front, 0, new byte[0], image);
            start(server, open, ItemStack.EMPTY, banner, null);
        }
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        event.setCanceled(true);
    }

    /**
     * The banner's facing yaw is compared with the yaw from the banner centre toward the player,
     * so standing within 90 degrees of the facing counts as the front. For example, a player 1
     * block south (x offset 0, z offset +1) gives atan2(1, 0) = 90 degrees, minus 90 is 0; a wall
     * banner facing south has yaw 0, the difference is 0, and the result is true.
     */
    public static boolean frontOfBanner(Player player, BannerBlockEntity banner) {
        BlockState state = banner.getBlockState();
        float rotation = state.getBlock() instanceof WallBannerBlock
                ? state.getValue(WallBannerBlock.FACING).toYRot()
                : RotationSegment
                .convertToDegrees(state.getValue(BannerBlock.ROTATION));
        double x = player.getX() - banner.getBlockPos().getX() - 0.5D;
        double z = player.getZ() - banner.getBlockPos().getZ() - 0.5D;
        float angle = (float) Math.toDegrees(Mth.atan2(z, x)) - 90.0F;
        return Mth.degreesDifferenceAbs(rotation, angle) <= 90.0F;
    }

    /**
     * Only fires for a main-hand pencil, and the offhand must hold a filled map that carries a map
     * id or a writable book; any other offhand item leaves the event untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void useOffhandPaper(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !canUse(player)
                || !RocketPencil.canWrite(event.getItemStack())) {
            return;
        }
        ItemStack target = player.getOffhandItem();
        var id = target.get(DataComponents.MAP_ID);
        boolean map = target.is(Items.FILLED_MAP) && id != null;
        if (!map && !target.is(Items.WRITABLE_BOOK)) {
            return;
        }
        if (player instanceof ServerPlayer server) {
            MapItemSavedData data = map ? server.serverLevel().getMapData(id) : null;
            // A map id whose saved data cannot be found aborts without cancelling the event.
            if (map && data == null) {
                return;
            }
            // Map sessions send a clone of the map's colour array and its current pencil ink,
            // while book sessions start from the empty book image with no pixel data.
            PencilDrawingPayloads.Open open = map
                    ? new PencilDrawingPayloads.Open(UUID.randomUUID(), DrawingSurface.MAP, event.getHand(),
                    BlockPos.ZERO, true, id.id(), data.colors.clone(), PencilMapInk.get(data))
                    : new PencilDrawingPayloads.Open(UUID.randomUUID(), DrawingSurface.BOOK, event.getHand(),
                    BlockPos.ZERO, true, 0, new byte[0], DrawingSurface.BOOK.empty);
            start(server, open, target, null, data);
        }
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        event.setCanceled(true);
    }

    private static void start(ServerPlayer player, PencilDrawingPayloads.Open open, ItemStack target,
                              BannerBlockEntity banner, MapItemSavedData map) {
        // Captures the stack currently in the session's hand; finish later requires that exact
        // instance to still be there.
        Session session = new Session(open, player.getItemInHand(open.hand()), target, banner, map,
                PencilArt.book(target), new HashMap<>());
        SESSIONS.put(player.getUUID(), session);
        PacketDistributor.sendToPlayer(player, open);
    }

    public static void stage(ServerPlayer player, PencilDrawingPayloads.Page page) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !session.open.token().equals(page.token())) {
            return;
        }
        DrawingSurface surface = session.open.surface();
        // Books accept pages 0 to 99, and maps and banners accept only page 0, so a staged
        // out-of-range page is dropped.
        int limit = surface == DrawingSurface.BOOK ? 100 : 1;
        if (page.page() < 0 || page.page() >= limit) {
            return;
        }
        // Pixels that fail to decode are ignored silently, and restaging a page index overwrites
        // the earlier image for it.
        surface.decodeResult(page.pixels()).result().ifPresent(image -> session.changes.put(page.page(), image));
    }

    public static boolean finish(ServerPlayer player, PencilDrawingPayloads.Finish finish) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !session.open.token().equals(finish.token())) {
            return false;
        }
        // The session is removed before any check, so each token can finish only once, even when
        // the save is cancelled or rejected.
        SESSIONS.remove(player.getUUID());
        if (!finish.save() || session.changes.isEmpty()) {
            return false;
        }
        // The pencil is compared by reference, so swapping or replacing the held stack fails the
        // save and shows the "changed" message.
        if (!canUse(player) || player.getItemInHand(session.open.hand()) != session.pencil
                || !RocketPencil.canWrite(session.pencil) || !targetMatches(player, session)) {
            player.displayClientMessage(Component.translatableWithFallback(
                    "gui.soldarel.drawing.changed",
                    "Drawing changed or unavailable"), true);
            return false;
        }

        DrawingSurface surface = session.open.surface();
        if (surface == DrawingSurface.BOOK) {
            PencilArt result = session.book.withChanges(session.changes);
            // A book whose merged result equals its original costs no pencil wear; wearTip
            // returning false also aborts before anything is written.
            if (result.equals(session.book) || !RocketPencil.wearTip(player, session.open.hand())) {
                return false;
            }
            result.setOnBook(session.target);
            WritableBookContent content = session.target.get(DataComponents.WRITABLE_BOOK_CONTENT);
            // When the drawing spans more pages than the book has text pages, empty pass-through
            // pages are appended until the counts match. For example, 2 text pages and a pageCount
            // of 4 gives two added empty pages.
            if (content != null && content.pages().size() < result.pageCount()) {
                List<Filterable<String>> pages = new ArrayList<>(content.pages());
                while (pages.size() < result.pageCount()) {
                    pages.add(Filterable.passThrough(""));
                }
                session.target.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(pages));
            }
            // Marks the inventory changed and broadcasts the menu so the client sees the edited
            // book.
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            return true;
        }
        // For maps and banners stage only accepts page 0, and the change map is known to be
        // non-empty here, so this entry exists.
        SignDrawing image = session.changes.get(0);
        if (image.equals(session.open.image()) || !RocketPencil.wearTip(player, session.open.hand())) {
            return false;
        }
        if (surface == DrawingSurface.MAP) {
            ((PencilMapInk) session.map).soldarel$setMapInk(image);
        } else {
            int side = session.open.front() ? 0 : 1;
            // Only the edited side is replaced; the other side's image is carried over from the
            // banner's current art.
            PencilArt.banner(session.banner).withChanges(Map.of(side, image)).setOn(session.banner);
            session.banner.setChanged();
            var state = session.banner.getBlockState();
            // Flag 2 sends the block update to clients so they redraw the banner.
            player.serverLevel().sendBlockUpdated(session.open.pos(), state, state, 2);
        }
        return true;
    }

    /**
     * Banners must still be the same block entity instance, in a loaded chunk, editable and within
     * reach, and must still show the image sent at open. That last check makes the save fail if
     * anyone changed the banner in the meantime.
     */
    private static boolean targetMatches(ServerPlayer player, Session session) {
        if (session.open.surface() == DrawingSurface.BANNER) {
            BlockPos pos = session.open.pos();
            ServerLevel level = player.serverLevel();
            return player.mayBuild()
                    && level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) == session.banner
                    && level.mayInteract(player, pos)
                    && player.canInteractWithBlock(pos, 1.0)
                    && PencilArt.banner(session.banner)
                    .page(session.open.front() ? 0 : 1, DrawingSurface.BANNER).equals(session.open.image());
        }

        // Books and maps must still be the identical offhand stack instance that was captured at
        // open.
        if (player.getOffhandItem() != session.target) {
            return false;
        }
        if (session.open.surface() == DrawingSurface.BOOK) {
            return session.target.is(Items.WRITABLE_BOOK)
                    && PencilArt.book(session.target).equals(session.book);
        }
        // Map saves also require the same map id, the same saved-data object, and an unchanged ink
        // image.
        var id = session.target.get(DataComponents.MAP_ID);
        return id != null
                && id.id() == session.open.mapId()
                && player.serverLevel().getMapData(id) == session.map
                && PencilMapInk.get(session.map).equals(session.open.image());
    }

    /**
     * Without this, a session would stay keyed by the UUID after the player leaves.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears every session so none carries over between server runs.
        SESSIONS.clear();
    }

    // Copy a broken banner's drawing onto the banner items it drops.
    @SubscribeEvent
    public static void keepBannerDrawing(BlockDropsEvent event) {
        if (!(event.getBlockEntity() instanceof BannerBlockEntity banner)) {
            return;
        }
        PencilArt art = PencilArt.banner(banner);
        // A banner with no images keeps its drops unchanged.
        if (art.images().isEmpty()) {
            return;
        }
        // Every banner item among the drops gets the art component; other dropped items are not
        // touched.
        for (ItemEntity drop : event.getDrops()) {
            if (drop.getItem().getItem() instanceof BannerItem) {
                drop.getItem().set(PencilArt.BANNER, art);
            }
        }
    }
}
