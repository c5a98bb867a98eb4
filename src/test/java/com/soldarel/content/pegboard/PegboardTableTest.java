/*
 * Tests the pegboard table block and its block entity the way a player would use them. Clicks are
 * simulated on the table top with held items, and menu actions arrive as payloads run through
 * their registered codecs. Results are read from the entity's canvas, the player's inventory, the
 * packets sent and the player's advancements. table places the block and aims the player at it,
 * beaded builds on it a common start state, and click follows the game's order of block use and
 * then item use, so insertion, removal and ironing take the same routes as in play. The static
 * receive and sent helpers are also used by the other pegboard tests.
 */
package com.soldarel.content.pegboard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.network.PegboardPayloads;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class PegboardTableTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos.offset(0, 0, 1));

    /**
     * Places the table with flag 3, which notifies neighbours and clients, and creates its block
     * entity. The player then stands at z + 1.5 facing north (yaw 180) and looking 45 degrees
     * down, so they look at the table from the south side.
     */
    private PegboardTableBlockEntity table() {
        level.setBlock(pos, PegboardContent.TABLE.get().defaultBlockState(), 3);
        player.moveTo(pos.getX() + .5, pos.getY(), pos.getZ() + 1.5, 180, 45);
        return (PegboardTableBlockEntity) level.getBlockEntity(pos);
    }

    /** A table with a 16 board, a box of 20 beads of colour 7 and 3 placed beads of it at (2,3), (4,3) and (3,5). */
    private PegboardTableBlockEntity beaded() {
        PegboardTableBlockEntity table = table();
        // The board, box and bag must be clicked in this order, since a box is refused while no
        // board is present.
        click(new ItemStack(PegboardContent.BOARD_16.get()), .5, .5);
        click(new ItemStack(PegboardContent.BOX.get()), .5, .5);
        click(PegboardItem.bag(7, 20), .5, .5);
        for (int[] at : new int[][] {{2, 3}, {4, 3}, {3, 5}}) {
            // placeAutomatic takes beads from the box stock, so 20 - 3 = 17 beads of colour 7
            // remain. The menu and breaking tests rely on that count.
            assertTrue(table.canvas.placeAutomatic(at[0], at[1], 7));
        }
        return table;
    }

    /** A right click on the table top at (x, z) within the block, handed to the block and then the item as the game does. */
    private void click(ItemStack held, double x, double z) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit lies on the top face at y + 1, with x and z as fractions within the block.
        // Different offsets therefore reach different parts of the table.
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + x, pos.getY() + 1, pos.getZ() + z), Direction.UP, pos, false);
        BlockState state = level.getBlockState(pos);
        // A sneaking player holding an item skips the block and goes straight to the item's useOn.
        // PASS_TO_DEFAULT_BLOCK_INTERACTION runs the empty-hand block use,
        // SKIP_DEFAULT_BLOCK_INTERACTION falls through to the item, and any other result ends the
        // click.
        if (!player.isSecondaryUseActive() || held.isEmpty()) {
            ItemInteractionResult result = state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                state.useWithoutItem(level, player, hit);
                return;
            } else if (result != ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION) {
                return;
            }
        }
        held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    private ItemStack find(Item item) {
        return player.getInventory().items.stream().filter(stack -> stack.is(item)).findFirst().orElse(ItemStack.EMPTY);
    }

    /** Hands a payload from the player's client to its registered handler, through its codec. */
    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        // The registration is looked up by payload id, so an unregistered payload fails at
        // orElseThrow. The encode and decode round trip also makes codec errors fail the test. The
        // handler then runs with the player as its context.
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        registration.codec().encode(buffer, payload);
        registration.handler().handle(registration.codec().decode(buffer), () -> player);
    }

    /**
     * Collects, in send order, each custom payload of the given type recorded on the player's
     * connection; callers usually read the last one.
     */
    static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        return player.connection.sentPackets().stream().filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload()).filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void tableTakesBoardBoxAndBeadsInOrderAndShiftHandsThemBack() {
        PegboardTableBlockEntity table = table();
        ItemStack box = new ItemStack(PegboardContent.BOX.get());
        // A box clicked before any board stays in the hand, still with a count of 1.
        click(box, .5, .5);
        assertFalse(table.canvas.box(), "a box needs a board first");
        assertEquals(1, box.getCount());
        click(new ItemStack(PegboardContent.BOARD_32.get()), .5, .5);
        click(box, .5, .5);
        assertEquals(32, table.canvas.size());
        assertTrue(table.canvas.box());
        click(PegboardItem.bag(7, 50), .5, .5);
        assertEquals(50, table.canvas.available(7));
        // Emptying the bag into the box leaves an empty bag in the hand.
        assertTrue(player.getMainHandItem().is(PegboardContent.EMPTY_BAG.get()));
        // Clicking that empty bag at (.05, .17) refills it with all 50 beads of colour 7, and the
        // box stock falls to 0.
        click(player.getMainHandItem(), .05, .17);
        assertEquals(50, PegboardItem.beadCount(player.getMainHandItem()));
        assertEquals(7, PegboardItem.color(player.getMainHandItem()));
        assertEquals(0, table.canvas.available(7));

        // With sneak on and an empty hotbar slot selected, empty-hand clicks hand the parts back.
        // A click at x .1 returns the box, then a click at the centre returns the board and leaves
        // size 0.
        player.setShiftKeyDown(true);
        player.getInventory().selected = 8;
        click(ItemStack.EMPTY, .1, .5);
        assertFalse(table.canvas.box());
        click(ItemStack.EMPTY, .5, .5);
        assertEquals(0, table.canvas.size());
        assertFalse(find(PegboardContent.BOX.get()).isEmpty());
        assertFalse(find(PegboardContent.BOARD_32.get()).isEmpty());
    }

    @Test
    void menuPlacesErasesPensAndPacksBeadsByPayload() throws InterruptedException {
        PegboardTableBlockEntity table = beaded();
        click(ItemStack.EMPTY, .5, .5);
        PegboardMenu menu = assertInstanceOf(PegboardMenu.class, player.containerMenu);
        int id = menu.containerId;
        // Pixels are stored as colour + 1, so a bead of colour 7 placed at index 0 reads 8, and
        // the box stock drops from 17 to 16.
        receive(player, new PegboardPayloads.Action(id, 0, 1, 7, 0));
        receive(player, new PegboardPayloads.Action(id, 1, 1, 0, 0));
        assertEquals(8, table.canvas.pixel(0));
        // Erasing the bead at (2, 3), index 3 * 16 + 2 = 50, returns it to the box, bringing the
        // stock back from 16 to 17.
        receive(player, new PegboardPayloads.Action(id, 3, 1, 2, 3));
        assertEquals(0, table.canvas.pixel(3 * 16 + 2));
        assertEquals(17, table.canvas.available(7));

        receive(player, new PegboardPayloads.Action(id, 5, 2, 1, 0));
        receive(player, new PegboardPayloads.Action(id, 6, 3, 7, 0));
        // Wall-clock time of 110 ms passes between these actions. After them, index 17 = 1 * 16 +
        // 1 must hold colour 7, which takes the stock to 16.
        Thread.sleep(110);
        receive(player, new PegboardPayloads.Action(id, 7, 4, 1, 1));
        assertEquals(8, table.canvas.pixel(17));
        receive(player, new PegboardPayloads.Action(id, 5, 5, 0, 0));

        // An empty bag in slot 0 gives the packing action a target. It ends with 16 beads of
        // colour 7, and the box is left at 0.
        player.getInventory().setItem(0, new ItemStack(PegboardContent.EMPTY_BAG.get()));
        receive(player, new PegboardPayloads.Action(id, 0, 6, 7, 0));
        receive(player, new PegboardPayloads.Action(id, 4, 6, 27, 0));
        assertEquals(16, PegboardItem.beadCount(player.getInventory().getItem(0)));
        assertEquals(7, PegboardItem.color(player.getInventory().getItem(0)));
        assertEquals(0, table.canvas.available(7));
        // The State payload is only read after one mod tick has run, and it must carry this menu's
        // id and the current canvas.
        TestBoot.mod().runTicks(1);
        PegboardPayloads.State state = sent(player, PegboardPayloads.State.class).getLast();
        assertEquals(id, state.menu());
        assertArrayEquals(table.canvas.pixels(), state.pixels(), "what was queued within the tick is sent with the next");
    }

    @Test
    void ironingACoveredBoardForSixtyTicksMakesTheCroppedArtwork() {
        PegboardTableBlockEntity table = beaded();
        click(new ItemStack(PegboardContent.PAPER.get()), .5, .5);
        // Plain pegboard paper on a beaded board marks the canvas as covered.
        assertTrue(table.canvas.paper());
        ItemStack iron = new ItemStack(PegboardContent.IRON.get());
        click(iron, .5, .5);
        assertTrue(table.ironing());
        // Remaining use time counts down from 72000 for at most 100 calls, and the loop stops as
        // soon as the player stops using the iron.
        for (int remaining = 72000; player.isUsingItem() && remaining > 71900; remaining--) {
            iron.getItem().onUseTick(level, player, iron, remaining);
        }
        ItemStack artwork = find(PegboardContent.ARTWORK.get());
        CompoundTag data = PegboardItem.data(artwork);
        // The finished artwork is cropped to 4 by 4 instead of the full 16 board.
        assertEquals(4, data.getInt("Width"));
        assertEquals(4, data.getInt("Height"));
        assertTrue(PegboardVillagers.artworkValue(artwork) > 0);
        // The iron takes one point of damage, the paper is used up and the board is cleared of
        // beads.
        assertEquals(1, iron.getDamageValue());
        assertFalse(table.canvas.paper());
        assertFalse(table.canvas.hasBeads());
    }

    @Test
    void lookingAwayFromTheBoardStopsTheIron() {
        PegboardTableBlockEntity table = beaded();
        click(new ItemStack(PegboardContent.PAPER.get()), .5, .5);
        ItemStack iron = new ItemStack(PegboardContent.IRON.get());
        click(iron, .5, .5);
        // Pitch -45 looks up and away from the board. A single use tick then ends both the use and
        // the ironing, and the beads remain.
        player.setXRot(-45);
        iron.getItem().onUseTick(level, player, iron, 72000);
        assertFalse(player.isUsingItem());
        assertFalse(table.ironing());
        assertTrue(table.canvas.hasBeads());
    }

    @Test
    void aBoxPlusHoldsFortyEightColoursWhereABoxHoldsTwentyFour() {
        PegboardTableBlockEntity table = table();
        click(new ItemStack(PegboardContent.BOARD_16.get()), .5, .5);
        click(new ItemStack(PegboardContent.BOX_PLUS.get()), .5, .5);
        // Colours 0 to 48 make 49 one-bead bags, but the box plus has only 48 slots, so the bag of
        // colour 48 stays in the hand.
        for (int color = 0; color <= 48; color++) {
            click(PegboardItem.bag(color, 1), .5, .5);
        }
        assertTrue(player.getMainHandItem().is(PegboardContent.BAG.get()), "the 49th colour finds no slot");
        assertEquals(48, table.canvas.boxSlots());
        assertEquals(-1, table.canvas.slotOf(48));
        player.setShiftKeyDown(true);
        player.getInventory().selected = 8;
        // Taking the box plus back with a sneak click at x .1 keeps 1 bead in slot 47. Putting it
        // in again places colour 47 in slot 47, so the item keeps the slot order.
        click(ItemStack.EMPTY, .1, .5);
        ItemStack box = find(PegboardContent.BOX_PLUS.get());
        assertEquals(1, PegboardData.box(PegboardItem.data(box)).counts()[47]);
        player.setShiftKeyDown(false);
        click(box, .5, .5);
        assertEquals(47, table.canvas.slotOf(47));
    }

    @Test
    void plainPaperRecordsThePatternAndThePatternMountsAsReference() {
        PegboardTableBlockEntity table = beaded();
        // One of the two vanilla papers is used to record the pattern, and the pattern's pixels
        // must equal the canvas.
        click(new ItemStack(Items.PAPER, 2), .5, .5);
        assertEquals(1, player.getMainHandItem().getCount());
        int slot = player.getInventory().items.indexOf(find(PegboardContent.PATTERN_PAPER.get()));
        ItemStack pattern = player.getInventory().removeItemNoUpdate(slot);
        assertArrayEquals(table.canvas.pixels(), BeadPatternPaper.pixels(pattern));
        // Clicking with the pattern mounts it as the reference and takes it from the hand. A sneak
        // click with an empty hand clears the reference to length 0 and returns the pattern.
        click(pattern, .5, .5);
        assertArrayEquals(table.canvas.pixels(), table.referencePixels());
        assertTrue(player.getMainHandItem().isEmpty());
        player.setShiftKeyDown(true);
        click(ItemStack.EMPTY, .5, .5);
        assertEquals(0, table.referencePixels().length);
        assertFalse(find(PegboardContent.PATTERN_PAPER.get()).isEmpty());
    }

    @Test
    void breakingTheTableDropsItsParts() {
        beaded();
        click(new ItemStack(PegboardContent.PAPER.get()), .5, .5);
        // Replacing the table with air drops the board, the cover paper and the box. The box's
        // first slot still holds the 17 beads left after beaded placed 3 of 20.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(stack -> stack.is(PegboardContent.BOARD_16.get())));
        assertTrue(drops.stream().anyMatch(stack -> stack.is(PegboardContent.PAPER.get())));
        assertTrue(drops.stream().anyMatch(stack -> stack.is(PegboardContent.BOX.get())
                && PegboardData.box(PegboardItem.data(stack)).counts()[0] == 17));
    }

    @Test
    void savedTableComesBackAndOldDataTakesTheOldColours() {
        PegboardTableBlockEntity table = beaded();
        // A save and load round trip must keep both the pixels and the bead stock.
        CompoundTag saved = table.saveWithoutMetadata(level.registryAccess());
        PegboardTableBlockEntity loaded = new PegboardTableBlockEntity(pos, table.getBlockState());
        loaded.loadWithComponents(saved, level.registryAccess());
        assertArrayEquals(table.canvas.pixels(), loaded.canvas.pixels());
        assertArrayEquals(table.canvas.stock(), loaded.canvas.stock());

        // A tag in the older layout, with BoardSize, byte Pixels, HasBox and int Beads, still
        // loads. Pixel 5 must then read as palette code H4, and code H1 must have 9 beads
        // available.
        CompoundTag old = new CompoundTag();
        old.putInt("BoardSize", 16);
        byte[] pixels = new byte[256];
        pixels[5] = 3;
        old.putByteArray("Pixels", pixels);
        old.putBoolean("HasBox", true);
        old.putIntArray("Beads", new int[] {0, 9});
        loaded.loadWithComponents(old, level.registryAccess());
        assertEquals("H4", BeadPalette.code(loaded.canvas.pixel(5) - 1));
        assertEquals(9, loaded.canvas.available(BeadPalette.find("h1")));
    }

    @Test
    void anUncolouredBagTakesAColourInTheInventory() {
        ItemStack bag = new ItemStack(PegboardContent.BAG.get());
        // A new bag has colour -1 until an inventory tick gives it a valid palette colour and 160
        // beads.
        assertEquals(-1, PegboardItem.color(bag));
        bag.getItem().inventoryTick(bag, level, player, 0, false);
        assertTrue(BeadPalette.valid(PegboardItem.color(bag)));
        assertEquals(160, PegboardItem.beadCount(bag));
    }

    @Test
    void anHourAtTheTableEarnsTheTimeKillerMinutes() {
        beaded();
        CompoundTag persisted = new CompoundTag();
        // Progress kept under PlayerPersisted starts one tick short of two minutes, at 2 *
        // TICKS_PER_MINUTE - 1. Opening the menu and running one tick brings it to 2 minutes,
        // which grants criterion minute_2 but not minute_3.
        persisted.putInt(PegboardProgress.KEY, 2 * PegboardProgress.TICKS_PER_MINUTE - 1);
        player.getPersistentData().put("PlayerPersisted", persisted);
        click(ItemStack.EMPTY, .5, .5);
        TestBoot.mod().runTicks(1);
        assertEquals(2, PegboardProgress.minutes(player));
        var advancement = level.getServer().getAdvancements().get(Soldarel.id("adventure/time_killer"));
        List<String> remaining = new ArrayList<>();
        player.getAdvancements().getOrStartProgress(advancement).getRemainingCriteria().forEach(remaining::add);
        assertFalse(remaining.contains("minute_2"));
        assertTrue(remaining.contains("minute_3"));
    }

    @Test
    void everyPegboardItemIsInTheModsCreativeTab() {
        Collection<ItemStack> shown = Soldarel.SOLDAREL_TAB.get().getDisplayItems();
        // Each item in creativeItems must appear among the mod tab's display items, and a failure
        // names the item's id.
        for (var item : PegboardContent.creativeItems()) {
            assertTrue(shown.stream().anyMatch(stack -> stack.is(item.get())), item.getId().toString());
        }
    }
}
