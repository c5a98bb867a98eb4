/*
 * Exercises the ring toss content in the shared test level: thrown rings and their return, prizes
 * won from dropped items and item frames, the owner-only ring table menu, and a wanderer hired by
 * a stocked table who sells rings, refills frames and fires rockets. Helpers build each scene:
 * throwRing charges and releases the held ring, table places a block with an owner, hire turns a
 * nearby wanderer into the table's vendor, dropRing lets a ring fall onto a point, and serve
 * drives the vendor's service goal. Time only advances through TestBoot's runTicks.
 */
package com.soldarel.content.ringtoss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class RingTossTest {
    /**
     * Built locally and never registered; it only gives the test's ItemFrame instances an entity
     * type with a 0.5 by 0.5 box.
     */
    private static final EntityType<ItemFrame> FRAME = EntityType.Builder.<ItemFrame>of(ItemFrame::new, MobCategory.MISC)
            .sized(0.5F, 0.5F).build("item_frame");
    private final ServerLevel level = TestBoot.level();
    private final BlockPos area = TestBoot.area();

    static {
        // Registers a bare Loyalty enchantment into the level's registry when none is there, so
        // getHolderOrThrow in the loyal ring test finds it; the check skips registration when the
        // registry already holds one.
        Registry<Enchantment> registry = TestBoot.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        if (registry.getHolder(Enchantments.LOYALTY).isEmpty()) {
            // No supported or primary items, weight 1, max level 3, flat costs of 1, anvil cost 1,
            // no slots, no exclusive set and no effects.
            registry.register(Enchantments.LOYALTY, new Enchantment(Component.literal("loyalty"), new Enchantment.EnchantmentDefinition(
                    HolderSet.direct(List.of()), Optional.empty(), 1, 3, new Enchantment.Cost(1, 1), new Enchantment.Cost(1, 1), 1,
                    List.of()), HolderSet.direct(List.of()), DataComponentMap.EMPTY));
        }
    }

    private ThrownRing throwRing(ServerPlayer player) {
        ItemStack rings = player.getMainHandItem();
        // use starts the hold; releaseUsing with 72000 - 20 ticks left reports 20 ticks of charge
        // against a 72000-tick use, and stopUsingItem then ends the hold.
        rings.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertTrue(player.isUsingItem());
        rings.getItem().releaseUsing(rings, level, player, 72000 - 20);
        player.stopUsingItem();
        return level.getEntitiesOfClass(ThrownRing.class, player.getBoundingBox().inflate(2)).getFirst();
    }

    private RingTableBlockEntity table(BlockPos pos, ServerPlayer owner) {
        // Flag 3 sends a block update and syncs clients; setPlacedBy is called by hand because
        // setBlock does not run it, and it receives the owner as the placer.
        level.setBlock(pos, RingContent.TABLE.get().defaultBlockState(), 3);
        RingContent.TABLE.get().setPlacedBy(level, pos, level.getBlockState(pos), owner, RingContent.TABLE_ITEM.toStack());
        return (RingTableBlockEntity) level.getBlockEntity(pos);
    }

    private RingTrader hire(RingTableBlockEntity table, BlockPos at) {
        // Every hire puts one emerald in slot 0; the wanderer must be gone after 20 ticks, and
        // whatever table.trader() then returns is handed back.
        table.setItem(0, new ItemStack(Items.EMERALD));
        WanderingTrader wanderer = EntityType.WANDERING_TRADER.create(level);
        wanderer.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        level.addFreshEntity(wanderer);
        TestBoot.mod().runTicks(20);
        assertTrue(wanderer.isRemoved());
        return table.trader();
    }

    private ThrownRing dropRing(ServerPlayer player, Vec3 onto) {
        ThrownRing ring = new ThrownRing(level, player, new ItemStack(RingContent.LIME.get()));
        // Starting 0.6 above the point and falling 0.3 per tick, the ring reaches it within about
        // two ticks; after three ticks it is discarded so it takes no further part, and the
        // discarded ring is still returned for hasCaughtPrize.
        ring.setPos(onto.x, onto.y + 0.6, onto.z);
        ring.setDeltaMovement(0, -0.3, 0);
        level.addFreshEntity(ring);
        TestBoot.mod().runTicks(3);
        ring.discard();
        return ring;
    }

    /** Runs the vendor's service goal as its goal selector would, while the world ticks. */
    private void serve(RingTrader trader, int ticks) {
        // Picks the first registered goal whose class is nested in RingTrader and fails if there
        // is none; each step ticks the world once and calls tick only while canUse holds, never
        // start or stop.
        Goal service = trader.goalSelector.getAvailableGoals().stream().map(WrappedGoal::getGoal)
                .filter(goal -> goal.getClass().getEnclosingClass() == RingTrader.class).findFirst().orElseThrow();
        for (int i = 0; i < ticks; i++) {
            TestBoot.mod().runTicks(1);
            if (service.canUse()) {
                service.tick();
            }
        }
    }

    @Test
    void aChargedRingFliesOffAndHittingItTakesItBack() {
        ServerPlayer player = TestBoot.player(area);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RingContent.BLUE.get(), 4));
        ThrownRing ring = throwRing(player);
        // One of the four rings leaves the stack when thrown, so 3 remain; the cancelled attack on
        // the player's own ring removes it and puts it back, making 4 again.
        assertEquals(3, player.getMainHandItem().getCount());
        assertEquals(player.getUUID(), ring.throwerId());
        assertTrue(ring.getDeltaMovement().length() > 0.45);
        assertTrue(player.getCooldowns().isOnCooldown(RingContent.BLUE.get()));
        assertTrue(NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, ring)).isCanceled());
        assertTrue(ring.isRemoved());
        assertEquals(4, player.getMainHandItem().getCount());
    }

    @Test
    void aLoyalRingFliesBackToItsThrowerAfterHittingSomething() {
        ServerPlayer player = TestBoot.player(area);
        ItemStack loyal = new ItemStack(RingContent.PURPLE.get());
        loyal.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.LOYALTY), 1);
        WanderingTrader target = EntityType.WANDERING_TRADER.create(level);
        target.moveTo(area.getX() + 0.5, area.getY(), area.getZ() + 4.5, 0, 0);
        level.addFreshEntity(target);
        ThrownRing ring = new ThrownRing(level, player, loyal);
        // The ring starts 1.2 blocks short of the target on z and one block up, moving +0.6 per
        // tick toward it, so the hit comes within about two ticks; the 40 ticks leave time for the
        // return and pickup.
        ring.setPos(target.getX(), target.getY() + 1, target.getZ() - 1.2);
        ring.setDeltaMovement(0, 0, 0.6);
        level.addFreshEntity(ring);
        TestBoot.mod().runTicks(40);
        assertTrue(ring.isRemoved());
        assertEquals(1, player.getInventory().countItem(RingContent.PURPLE.get()));
        target.discard();
    }

    @Test
    void aRingLandingOnADroppedItemWinsItForTheThrower() {
        ServerPlayer player = TestBoot.player(area);
        ItemEntity diamond = new ItemEntity(level, area.getX() + 0.5, area.getY(), area.getZ() + 3.5, new ItemStack(Items.DIAMOND));
        level.addFreshEntity(diamond);
        assertTrue(dropRing(player, diamond.position()).hasCaughtPrize());
        assertTrue(diamond.isRemoved());
        TestBoot.mod().runTicks(40);
        assertTrue(player.getInventory().contains(new ItemStack(Items.DIAMOND)));
    }

    @Test
    void theOwnerChangesTheTableSettingsThroughItsMenu() {
        ServerPlayer owner = TestBoot.player(area);
        ServerPlayer stranger = TestBoot.player(area.offset(-1, 0, 0));
        BlockPos pos = area.offset(1, 0, 0);
        RingTableBlockEntity table = table(pos, owner);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        level.getBlockState(pos).useWithoutItem(level, stranger, hit);
        assertFalse(stranger.containerMenu instanceof RingTableMenu);
        level.getBlockState(pos).useWithoutItem(level, owner, hit);
        RingTableMenu menu = (RingTableMenu) owner.containerMenu;
        // With 5 levels, buttons 0, 1 and 3 together leave rows at 2, levels at 0, foreign rings
        // off and public access on; a second press of button 0 then fails.
        owner.experienceLevel = 5;
        assertTrue(menu.clickMenuButton(owner, 0) && menu.clickMenuButton(owner, 1) && menu.clickMenuButton(owner, 3));
        assertEquals(List.of(2, 0, false, true), List.of(table.rows(), owner.experienceLevel, table.allowForeignRings(), table.publicAccess()));
        assertFalse(menu.clickMenuButton(owner, 0));
        // Once public access is on, the stranger's use does open the menu, so the cast succeeds,
        // but settings button 1 is still refused.
        level.getBlockState(pos).useWithoutItem(level, stranger, hit);
        assertFalse(((RingTableMenu) stranger.containerMenu).clickMenuButton(stranger, 1));
    }

    @Test
    void aStockedTableHiresAWandererWhoSellsItsRingsForEmeralds() {
        ServerPlayer owner = TestBoot.player(area);
        BlockPos pos = area.offset(1, 0, 0);
        RingTableBlockEntity table = table(pos, owner);
        level.getBlockState(pos).useWithoutItem(level, owner, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        RingTableMenu menu = (RingTableMenu) owner.containerMenu;
        // Slot 1 holds ten orange rings, and slots 27 and 28 hold the 3 emeralds and 4 orange
        // rings of the sale checked below; after hiring, the vendor lists 5 offers.
        menu.getSlot(1).set(new ItemStack(RingContent.ORANGE.get(), 10));
        menu.getSlot(27).set(new ItemStack(Items.EMERALD, 3));
        menu.getSlot(28).set(new ItemStack(RingContent.ORANGE.get(), 4));
        owner.closeContainer();
        RingTrader trader = hire(table, area.offset(2, 0, 1));
        assertNotNull(trader);
        assertEquals(5, trader.getOffers().size());

        ServerPlayer customer = TestBoot.player(area.offset(-1, 0, 0));
        trader.mobInteract(customer, InteractionHand.MAIN_HAND);
        RingMerchantMenu shop = (RingMerchantMenu) customer.containerMenu;
        // The hint selects the fifth offer, and moving result slot 2 buys it once: the customer
        // pays 3 of 5 emeralds (2 left) for 4 orange rings, slot 28 empties, slot 0 goes from the
        // hire's 1 emerald to 4, and turnover becomes 3.
        shop.setSelectionHint(4);
        shop.getSlot(0).set(new ItemStack(Items.EMERALD, 5));
        assertFalse(shop.quickMoveStack(customer, 2).isEmpty());
        assertEquals(4, customer.getInventory().countItem(RingContent.ORANGE.get()));
        assertEquals(2, shop.getSlot(0).getItem().getCount());
        assertTrue(table.getItem(28).isEmpty());
        assertEquals(4, table.getItem(0).getCount());
        assertEquals(3, table.turnover());

        // After the table is destroyed with drops, 20 ticks later the vendor is gone and a plain
        // WanderingTrader stands within a block of where it was.
        level.destroyBlock(pos, true, owner, 512);
        TestBoot.mod().runTicks(20);
        assertTrue(trader.isRemoved());
        assertFalse(level.getEntitiesOfClass(WanderingTrader.class, trader.getBoundingBox().inflate(1)).isEmpty());
    }

    @Test
    void theVendorRefillsAWonFrameFromTheTableStock() {
        ServerPlayer owner = TestBoot.player(area);
        RingTableBlockEntity table = table(area.offset(1, 0, 0), owner);
        RingTrader trader = hire(table, area.offset(2, 0, 1));
        // Slot 3 holds 2 diamonds; after the frame's diamond is won, 40 served ticks put a diamond
        // back in the frame and leave 1 in slot 3.
        table.setItem(3, new ItemStack(Items.DIAMOND, 2));
        ItemFrame frame = new ItemFrame(FRAME, level, area.offset(3, 0, 2), Direction.UP);
        frame.setItem(new ItemStack(Items.DIAMOND));
        level.addFreshEntity(frame);
        assertTrue(dropRing(owner, frame.position()).hasCaughtPrize());
        assertTrue(frame.getItem().isEmpty());
        serve(trader, 40);
        assertTrue(frame.getItem().is(Items.DIAMOND));
        assertEquals(1, table.getItem(3).getCount());
    }

    @Test
    void threeQuickWinsMakeTheVendorFireAHarmlessRocketFromTheTable() {
        ServerPlayer player = TestBoot.player(area);
        RingTableBlockEntity table = table(area.offset(1, 0, 0), player);
        RingTrader trader = hire(table, area.offset(2, 0, 1));
        table.setItem(4, new ItemStack(Items.FIREWORK_ROCKET, 2));
        // Three prizes placed one block apart along x are won in quick succession; the vendor then
        // takes one of the 2 rockets in slot 4, and the rocket found near it carries no
        // explosions.
        for (int win = 0; win < 3; win++) {
            ItemEntity prize = new ItemEntity(level, area.getX() + 3.5 + win, area.getY(), area.getZ() - 1.5, new ItemStack(Items.APPLE));
            level.addFreshEntity(prize);
            assertTrue(dropRing(player, prize.position()).hasCaughtPrize());
        }
        serve(trader, 30);
        assertEquals(1, table.getItem(4).getCount());
        FireworkRocketEntity rocket = level.getEntitiesOfClass(FireworkRocketEntity.class, trader.getBoundingBox().inflate(3)).getFirst();
        assertTrue(rocket.getItem().get(DataComponents.FIREWORKS).explosions().isEmpty());
    }

    @Test
    void framesAndTablesOfAnActiveGameResistStrangers() {
        ServerPlayer owner = TestBoot.player(area);
        ServerPlayer stranger = TestBoot.player(area.offset(-1, 0, 0));
        BlockPos pos = area.offset(1, 0, 0);
        RingTableBlockEntity table = table(pos, owner);
        hire(table, area.offset(2, 0, 1));
        ItemFrame frame = new ItemFrame(FRAME, level, area.offset(3, 1, 0), Direction.NORTH);
        frame.setItem(new ItemStack(Items.DIAMOND));
        level.addFreshEntity(frame);
        // While the hired vendor's game runs, attacking the frame and breaking the table are
        // cancelled for the stranger but not for the owner.
        assertTrue(NeoForge.EVENT_BUS.post(new AttackEntityEvent(stranger, frame)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new AttackEntityEvent(owner, frame)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), stranger)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), owner)).isCanceled());
    }
}
