/*
 * Tests of the snack cart. Each test places a cart at the shared test area and drives it as its
 * owner, a player standing one block south, then checks the cart block entity after menu clicks,
 * button presses or ticks of the world. Offers are set by dropping carried stacks into menu slots
 * through simulated pickup clicks. What the sign shows is read from a second block entity loaded
 * from the cart's update tag, as a client would receive it. The vendor test ticks the mod so that
 * the cart can turn a nearby villager into its vendor and later turn it back.
 */
package com.soldarel.content.snackcart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.Test;

class SnackCartTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer owner = TestBoot.player(pos.offset(0, 0, 1));

    private SnackCartBlockEntity placeCart() {
        BlockState state = SnackCartContent.TABLE.get().defaultBlockState();
        level.setBlock(pos, state, 3);
        // setBlock does not run the placement hook, so it is called by hand with the owner as
        // placer; the access checks in later tests depend on that placer being the one who may
        // open and manage the cart.
        state.getBlock().setPlacedBy(level, pos, state, owner, new ItemStack(SnackCartContent.TABLE_ITEM.get()));
        return (SnackCartBlockEntity) level.getBlockEntity(pos);
    }

    private SnackCartMenu open(ServerPlayer player) {
        // Simulates a right click on the top face of the cart; if the click opens no
        // SnackCartMenu, for instance because the player is refused, the helper answers null.
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
        return player.containerMenu instanceof SnackCartMenu menu ? menu : null;
    }

    private static void put(SnackCartMenu menu, ServerPlayer player, int slot, ItemStack stack) {
        // Carrying a stack and then left-clicking a slot with PICKUP places the stack the way a
        // player would, so the slot's own rules decide whether it is accepted.
        menu.setCarried(stack);
        menu.clicked(slot, 0, ClickType.PICKUP, player);
    }

    @Test
    void ownerSetsAnOfferRowThatTheSignShows() {
        SnackCartBlockEntity cart = placeCart();
        SnackCartMenu menu = open(owner);
        // Slot 27 takes the price and slot 28 the goods of row 0; after both clicks row 0 is
        // configured with a price of 3, the emerald count.
        put(menu, owner, 27, new ItemStack(Items.EMERALD, 3));
        put(menu, owner, 28, new ItemStack(Items.APPLE, 2));
        assertTrue(cart.configured(0));
        assertEquals(3, cart.price(0));
        // Slot 30 accepts only food or drink, so the cobblestone stays carried and the slot stays
        // empty.
        put(menu, owner, 30, new ItemStack(Items.COBBLESTONE));
        assertTrue(menu.getSlot(30).getItem().isEmpty(), "only food or drink is a template");

        // The update tag is what a client receives; loading it into a fresh block entity at the
        // same position shows what the sign would display.
        CompoundTag sign = cart.getUpdateTag(level.registryAccess());
        SnackCartBlockEntity client = new SnackCartBlockEntity(pos, cart.getBlockState());
        client.handleUpdateTag(sign, level.registryAccess());
        assertTrue(client.getSignItem(0).is(Items.APPLE));
        assertEquals(3, client.getSignPrice(0));
        // Row 1 has no configured offer, so with default trades allowed the sign fills it with
        // cotton candy at DEFAULT_PRICE.
        assertTrue(client.getSignItem(1).is(SnackCartContent.COTTON_CANDY.get()), "default offer fills the free row");
        assertEquals(SnackCartContent.DEFAULT_PRICE, client.getSignPrice(1));
    }

    @Test
    void buttonsToggleAccessAndDefaultsButNotRows() {
        SnackCartBlockEntity cart = placeCart();
        ServerPlayer stranger = TestBoot.player(pos.offset(1, 0, 0));
        // The cart starts private, so the stranger one block east cannot open it and open answers
        // null.
        assertNull(open(stranger));
        SnackCartMenu menu = open(owner);
        // Button 0 returns false and leaves the row count at OFFER_ROWS.
        assertFalse(menu.clickMenuButton(owner, 0));
        assertEquals(SnackCartContent.OFFER_ROWS, cart.rows());
        // Button 3 makes the cart public, after which the stranger can open it.
        assertTrue(menu.clickMenuButton(owner, 3));
        assertTrue(cart.publicAccess());
        assertInstanceOf(SnackCartMenu.class, open(stranger));
        // Opening is not managing: the stranger's press of button 2 is refused.
        assertFalse(menu.clickMenuButton(stranger, 2), "only a manager may change the cart");
        // Button 2 turns default trades off; with no configured row, row 0 of the sign becomes
        // empty with a price of 0.
        assertTrue(menu.clickMenuButton(owner, 2));
        assertFalse(cart.allowDefaultTrades());
        assertEquals(0, cart.getSignPrice(0));
        assertTrue(cart.getSignItem(0).isEmpty());
    }

    @Test
    void cartHiresANearbyVillagerAsVendorWhoSellsAndRevertsWhenTheCartGoes() {
        SnackCartBlockEntity cart = placeCart();
        cart.setItem(0, new ItemStack(Items.EMERALD));
        Villager villager = EntityType.VILLAGER.create(level);
        // Puts the villager at the centre of the block south of the cart, inside the four-block
        // search box used below.
        villager.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0, 0);
        // The mark follows the villager's identity: the vendor must not carry it, and the villager
        // restored afterwards must carry it again.
        villager.getPersistentData().putString("mark", "original");
        level.addFreshEntity(villager);
        // Twenty ticks give the cart time to hire the villager, which is then removed and replaced
        // by one SnackVendor.
        TestBoot.mod().runTicks(20);

        assertTrue(villager.isRemoved());
        List<SnackVendor> vendors = level.getEntitiesOfClass(SnackVendor.class, new AABB(pos).inflate(4));
        assertEquals(1, vendors.size());
        SnackVendor vendor = vendors.getFirst();
        assertEquals(vendor, cart.trader());
        List<ItemStack> sold = vendor.getOffers().stream().map(MerchantOffer::getResult).toList();
        // No row is configured, so the vendor sells only the two defaults, popcorn first and
        // cotton candy second.
        assertEquals(2, sold.size());
        assertTrue(sold.get(0).is(SnackCartContent.POPCORN.get()));
        assertTrue(sold.get(1).is(SnackCartContent.COTTON_CANDY.get()));
        assertFalse(vendor.getPersistentData().contains("mark"));

        // Removing the block without drops and ticking again should remove the vendor and bring
        // back exactly one villager that carries the original mark.
        level.removeBlock(pos, false);
        TestBoot.mod().runTicks(20);
        assertTrue(vendor.isRemoved());
        List<Villager> back = level.getEntitiesOfClass(Villager.class, new AABB(pos).inflate(4));
        assertEquals(1, back.size());
        assertEquals("original", back.getFirst().getPersistentData().getString("mark"));
    }
}
