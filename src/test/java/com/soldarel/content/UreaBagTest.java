/*
 * Tests the urea bag: packing what stands on it through the pack payload, letting it out when
 * broken, carrying it, setting it down, handing it to a villager, throwing it with heavy slam, a
 * packed player struggling free, and zombies spawning with a bag. Helpers place the bag on stone
 * through the item's useOn, spawn entities just above a block's floor, and pick the bag up with a
 * sneaking use. Server handlers are reached directly, either through receive or by posting
 * NeoForge events on the event bus. Results are read from UreaBagBlockEntity,
 * UreaBagManager.isCarrying and player flags such as invisibility and no gravity.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.TestBoot;
import com.soldarel.network.SoldarelNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class UreaBagTest {
    private static final ServerLevel LEVEL = TestBoot.level();

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        // Runs the registered handler for the payload's id with a context that returns the player;
        // orElseThrow fails the test when none is registered.
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        registration.handler().handle(payload, () -> player);
    }

    private static BlockHitResult top(BlockPos pos) {
        // Hit result at the centre of pos's top face: the block centre raised by half a block.
        return new BlockHitResult(pos.getCenter().add(0, 0.5, 0), Direction.UP, pos, false);
    }

    /** Lays the bag on stone at pos; with a zombie, the zombie stands on it and the player packs it. */
    private static UreaBagBlockEntity bag(ServerPlayer player, BlockPos pos, ItemStack bag, boolean zombie) {
        // Clicking the top of the stone below places the bag at pos itself.
        LEVEL.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, bag);
        bag.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, top(pos.below())));
        if (zombie) {
            spawn(EntityType.ZOMBIE, pos);
            // A drag of 2.0 is enough to pack a zombie, while the first test shows 1.0 is not.
            receive(new SoldarelNetwork.ServerboundPackUreaBagPayload(pos, 2.0F), player);
        }
        // The cast fails if no bag block entity stands at pos, which fails the test at the
        // placement.
        return (UreaBagBlockEntity) LEVEL.getBlockEntity(pos);
    }

    private static <T extends Entity> T spawn(EntityType<T> type, BlockPos pos) {
        T entity = type.create(LEVEL);
        // Spawned 0.2 above the block's floor, on the block's x and z centre.
        entity.moveTo(pos.getX() + 0.5, pos.getY() + 0.2, pos.getZ() + 0.5, 0, 0);
        LEVEL.addFreshEntity(entity);
        return entity;
    }

    private static <T extends Entity> List<T> near(Class<T> type, BlockPos pos) {
        // inflate(1.5) turns the one-block box into a 4x4x4 search box.
        return LEVEL.getEntitiesOfClass(type, new AABB(pos).inflate(1.5));
    }

    private static void carry(ServerPlayer player, BlockPos pos) {
        // Picking the bag up needs a sneaking use, and sneak is reset at once so that later
        // actions do not sneak.
        player.setShiftKeyDown(true);
        LEVEL.getBlockState(pos).useWithoutItem(LEVEL, player, top(pos));
        player.setShiftKeyDown(false);
    }

    private static ItemEntity coal(BlockPos pos) {
        // Three coal, 0.3 above the floor, so the bag has a counted stack to pack and give back.
        ItemEntity coal = new ItemEntity(LEVEL, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5, new ItemStack(Items.COAL, 3));
        LEVEL.addFreshEntity(coal);
        return coal;
    }

    @Test
    void aBagPacksWhatStandsOnItAsFarAsTheDragReachesAndLetsItOutWhenBroken() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
        UreaBagBlockEntity bag = bag(player, pos, new ItemStack(Soldarel.UREA_BAG_ITEM.get()), false);
        Zombie zombie = spawn(EntityType.ZOMBIE, pos);
        ItemEntity coal = coal(pos);
        receive(new SoldarelNetwork.ServerboundPackUreaBagPayload(pos, 1.0F), player);
        // A drag of 1.0 leaves the zombie and coal where they are; the next request, at 2.0, packs
        // both.
        assertFalse(bag.isPacked(), "a zombie is taller than that drag");
        receive(new SoldarelNetwork.ServerboundPackUreaBagPayload(pos, 2.0F), player);
        assertTrue(bag.isPacked() && zombie.isRemoved() && coal.isRemoved());
        assertTrue(player.getAdvancements().getOrStartProgress(player.server.getAdvancements().get(Soldarel.BAG_CREATIVE_ADVANCEMENT)).isDone());
        // Breaking with drops on releases the packed zombie and the coal stack of three, and drops
        // the bag as an item.
        LEVEL.destroyBlock(pos, true);
        assertEquals(1, near(Zombie.class, pos).size());
        List<ItemStack> drops = near(ItemEntity.class, pos).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(stack -> stack.is(Items.COAL) && stack.getCount() == 3));
        assertTrue(drops.stream().anyMatch(stack -> stack.is(Soldarel.UREA_BAG_ITEM.get())));

        BlockPos chest = pos.offset(4, 0, 0);
        bag(player, chest, new ItemStack(Soldarel.UREA_BAG_ITEM.get()), false);
        coal(chest);
        // This bag holds only coal and the drag sent is 0.0; using the block then opens a
        // ChestMenu with the coal in its first slot.
        receive(new SoldarelNetwork.ServerboundPackUreaBagPayload(chest, 0.0F), player);
        LEVEL.getBlockState(chest).useWithoutItem(LEVEL, player, top(chest));
        assertTrue(assertInstanceOf(ChestMenu.class, player.containerMenu).getSlot(0).getItem().is(Items.COAL), "items only: a chest");
    }

    @Test
    void aCarriedBagWeighsOnItsCarrierAndIsSetDownOrHandedToAVillager() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
        bag(player, pos, new ItemStack(Soldarel.UREA_BAG_ITEM.get()), true);
        // Picking up a packed bag leaves air where it stood, and the manager marks the player as
        // carrying it.
        carry(player, pos);
        assertTrue(LEVEL.getBlockState(pos).isAir() && UreaBagManager.isCarrying(player));
        // The slowness appears only after a tick passes.
        TestBoot.mod().runTicks(1);
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        BlockPos floor = pos.offset(3, -1, 0);
        LEVEL.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        // The hand is emptied because setting down is driven by an empty-handed right-click on a
        // block.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, floor, top(floor)));
        // The bag is set down on top of the clicked floor block, still packed, and carrying and
        // slowness end.
        assertTrue(((UreaBagBlockEntity) LEVEL.getBlockEntity(floor.above())).isPacked());
        assertFalse(UreaBagManager.isCarrying(player) || player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        carry(player, floor.above());
        Villager villager = spawn(EntityType.VILLAGER, pos.offset(0, 0, 3));
        // Interacting with the villager while carrying hands the bag over: the carrying moves from
        // player to villager.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, villager));
        assertFalse(UreaBagManager.isCarrying(player));
        assertTrue(UreaBagManager.isCarrying(villager));
    }

    @Test
    void aPackedPlayerIsHiddenAndHeldUntilItStrugglesFree() {
        BlockPos pos = TestBoot.area();
        ServerPlayer packer = TestBoot.player(pos.offset(0, 0, 2));
        UreaBagBlockEntity bag = bag(packer, pos, new ItemStack(Soldarel.UREA_BAG_ITEM.get()), false);
        ServerPlayer prisoner = TestBoot.player(pos);
        // The prisoner is lifted 0.2 above the floor, the same height that spawn uses for mobs to
        // be packed.
        prisoner.moveTo(prisoner.getX(), pos.getY() + 0.2, prisoner.getZ(), 0, 0);
        receive(new SoldarelNetwork.ServerboundPackUreaBagPayload(pos, 2.0F), packer);
        assertEquals(List.of(prisoner.getUUID()), bag.getContainedPlayers());
        assertTrue(prisoner.isInvisible() && prisoner.isNoGravity());
        // Teleporting the prisoner five blocks east must not free it: after one tick it is back on
        // the bag's x centre.
        prisoner.teleportTo(pos.getX() + 5.5, pos.getY(), pos.getZ() + 0.5);
        TestBoot.mod().runTicks(1);
        assertEquals(pos.getX() + 0.5, prisoner.getX(), 0.01, "held in the bag");
        // The struggle payloads carrying 1 to 7 leave the prisoner held; the one carrying 8 frees
        // it, restoring visibility and gravity and emptying the bag's list.
        for (int i = 1; i < 8; i++) {
            receive(new SoldarelNetwork.ServerboundUreaBagStrugglePayload(i), prisoner);
        }
        assertTrue(prisoner.isInvisible());
        receive(new SoldarelNetwork.ServerboundUreaBagStrugglePayload(8), prisoner);
        assertFalse(prisoner.isInvisible() || prisoner.isNoGravity());
        assertTrue(bag.getContainedPlayers().isEmpty());
    }

    @Test
    void aPlayerStrugglingOutOfACarriedBagStaysOut() {
        BlockPos pos = TestBoot.area();
        ServerPlayer carrier = TestBoot.player(pos.offset(0, 0, 2));
        bag(carrier, pos, new ItemStack(Soldarel.UREA_BAG_ITEM.get()), false);
        ServerPlayer prisoner = TestBoot.player(pos);
        prisoner.moveTo(prisoner.getX(), pos.getY() + 0.2, prisoner.getZ(), 0, 0);
        receive(new SoldarelNetwork.ServerboundPackUreaBagPayload(pos, 2.0F), carrier);
        // The bag holding the prisoner is picked up before the struggle, so the player frees
        // itself from a carried bag rather than a placed one.
        carry(carrier, pos);
        TestBoot.mod().runTicks(1);
        for (int i = 1; i <= 8; i++) {
            receive(new SoldarelNetwork.ServerboundUreaBagStrugglePayload(i), prisoner);
        }
        // After a further tick the prisoner must stay visible, and the carrier's stored bag must
        // list no players.
        TestBoot.mod().runTicks(1);
        assertFalse(prisoner.isInvisible(), "not shut in again by the carrier's bag");
        // getList with type 10 reads the Players entry as a list of compound tags.
        assertTrue(carrier.getPersistentData().getCompound(UreaBagManager.CARRIED_BAG_KEY).getList("Players", 10).isEmpty());
    }

    @Test
    void aHeavySlamBagIsThrownWhenSneakingAndBurstsWhereItLands() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
        ItemStack item = new ItemStack(Soldarel.UREA_BAG_ITEM.get());
        item.enchant(LEVEL.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Soldarel.HEAVY_SLAM_ENCHANTMENT), 1);
        bag(player, pos, item, true);
        carry(player, pos);
        // Without sneaking, the throw payload leaves the bag carried.
        receive(new SoldarelNetwork.ServerboundThrowUreaBagPayload(0), player);
        assertTrue(UreaBagManager.isCarrying(player));
        player.setShiftKeyDown(true);
        // A stone column stands one block past the player along z, from one to four blocks above
        // pos, so the throw has no room and the bag stays carried.
        for (int y = 1; y <= 4; y++) {
            LEVEL.setBlock(pos.offset(0, y, 3), Blocks.STONE.defaultBlockState(), 3);
        }
        receive(new SoldarelNetwork.ServerboundThrowUreaBagPayload(1), player);
        assertTrue(UreaBagManager.isCarrying(player) && LEVEL.getBlockState(pos.offset(0, 1, 3)).is(Blocks.STONE), "no room to throw into");
        for (int y = 1; y <= 4; y++) {
            LEVEL.setBlock(pos.offset(0, y, 3), Blocks.AIR.defaultBlockState(), 3);
        }
        receive(new SoldarelNetwork.ServerboundThrowUreaBagPayload(1), player);
        assertFalse(UreaBagManager.isCarrying(player));
        BlockPos landing = pos.offset(0, 0, 6);
        // onBrokenAfterFall is called directly at a landing spot six blocks along z, with the
        // falling bag found within four blocks, so the test does not wait for the fall.
        Soldarel.UREA_BAG.get().onBrokenAfterFall(LEVEL, landing,
                LEVEL.getEntitiesOfClass(FallingBlockEntity.class, new AABB(pos).inflate(4)).getFirst());
        Zombie zombie = near(Zombie.class, landing).getFirst();
        // The bursting bag releases the packed zombie, which must have lost exactly 8 health, and
        // drops the bag item with its enchantment kept.
        assertEquals(zombie.getMaxHealth() - 8.0F, zombie.getHealth(), 1e-4);
        ItemStack dropped = near(ItemEntity.class, landing).getFirst().getItem();
        assertTrue(dropped.is(Soldarel.UREA_BAG_ITEM.get()) && dropped.isEnchanted());
    }

    @Test
    void zombiesMaySpawnCarryingAFilledBagThatStaysWhereTheyDie() {
        BlockPos pos = TestBoot.area();
        LEVEL.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        Zombie zombie = spawn(EntityType.ZOMBIE, pos);
        double chance = SoldarelConfig.COMMON.zombieUreaBagSpawnChance.get();
        boolean enabled = SoldarelConfig.COMMON.zombieUreaBagEnabled.get();
        // A spawn chance of 1.0 and the feature switched on make the spawn event always give the
        // zombie a bag. The old values are restored in finally.
        SoldarelConfig.COMMON.zombieUreaBagSpawnChance.set(1.0);
        SoldarelConfig.COMMON.zombieUreaBagEnabled.set(true);
        try {
            NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(zombie, LEVEL, new DifficultyInstance(Difficulty.NORMAL, 0, 0, 0),
                    MobSpawnType.NATURAL, null));
        } finally {
            SoldarelConfig.COMMON.zombieUreaBagSpawnChance.set(chance);
            SoldarelConfig.COMMON.zombieUreaBagEnabled.set(enabled);
        }
        assertTrue(UreaBagManager.isCarrying(zombie));
        // Posting the death event directly, without killing the zombie, must end the carrying and
        // place the bag.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(zombie, LEVEL.damageSources().generic()));
        assertFalse(UreaBagManager.isCarrying(zombie));
        boolean placed = false;
        // The packed bag may land anywhere from two blocks around pos on x and z and from one
        // below to two above, a 5x4x5 box.
        for (BlockPos each : BlockPos.betweenClosed(pos.offset(-2, -1, -2), pos.offset(2, 2, 2))) {
            placed |= LEVEL.getBlockEntity(each) instanceof UreaBagBlockEntity bag && bag.isPacked();
        }
        assertTrue(placed);
    }
}
