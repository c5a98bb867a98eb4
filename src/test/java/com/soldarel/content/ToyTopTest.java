/*
 * Exercises the toy top on the server: placing tops from a stack, mounting a tool, hitting them
 * with a leather whip or copper belt, and the topification enchantment making a baby pig spin and
 * dash like a top. placeTop lays stone, places a top through the item's useOn and pins it with no
 * gravity. hit sets the held item and deals one point of player-attack damage, and the outcome
 * depends on that held item. Tests then tick the game and check health, removal, inventory and
 * advancements. Config values changed for a test are put back in a finally block.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.TestBoot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.Test;

class ToyTopTest {
    private static final ServerLevel LEVEL = TestBoot.level();

    /**
     * Uses the exact coordinates given, with no block centring, so callers can place a mob on a
     * top or at a fractional offset from it.
     */
    private static <T extends LivingEntity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.create(LEVEL);
        entity.moveTo(x, y, z, 0, 0);
        LEVEL.addFreshEntity(entity);
        return entity;
    }

    /** A player south of pos, facing north, who places a top from the stack on stone at pos; it cannot fall through. */
    private static ToyTopEntity placeTop(ServerPlayer player, BlockPos pos, ItemStack stack) {
        // The stone below gives the top a surface to stand on at pos.
        LEVEL.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        // The player stands 2.5 blocks south of the block corner, on its x centre, and at yaw 180
        // faces north toward the spot.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5, 180.0F, 0.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The click lands at pos's floor height, y equal to pos.getY(), on the up face of the
        // stone below.
        Soldarel.TOY_TOP.get().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(pos.getCenter().add(0, -0.5, 0), Direction.UP, pos.below(), false)));
        // getFirst throws if no top appeared within a block of pos, which fails the test at the
        // placement.
        ToyTopEntity top = LEVEL.getEntitiesOfClass(ToyTopEntity.class, new AABB(pos).inflate(1)).getFirst();
        // With no gravity the top stays exactly where it was placed while later ticks run.
        top.setNoGravity(true);
        return top;
    }

    private static void hit(ToyTopEntity top, ServerPlayer player, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Only the held stack varies between callers; the damage is always one point of player
        // attack.
        top.hurt(player.damageSources().playerAttack(player), 1.0F);
    }

    private static boolean done(ServerPlayer player, ResourceLocation advancement) {
        // getOrStartProgress yields a progress record even for an untouched advancement, which
        // reads as not done.
        return player.getAdvancements().getOrStartProgress(player.server.getAdvancements().get(advancement)).isDone();
    }

    @Test
    void aWhippedTopSpinsItsMountedSwordIntoNeighboursAndBitesWhenPickedUp() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        ItemStack named = new ItemStack(Soldarel.TOY_TOP.get(), 2);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Tes fan"));
        // inventoryTick derives custom model data from the stack's custom name; the assert pins
        // the value this name yields.
        Soldarel.TOY_TOP.get().inventoryTick(named, LEVEL, player, 0, false);
        assertEquals(905249, named.get(DataComponents.CUSTOM_MODEL_DATA).value());
        ToyTopEntity top = placeTop(player, pos, named);
        // Placing takes one top from the stack of two and carries the named look over as the red
        // skin.
        assertTrue(top.isRedSkin() && named.getCount() == 1);
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        top.interact(player, InteractionHand.MAIN_HAND);
        // Using the top with a sword mounts it as the left tool and empties the player's sword
        // stack.
        assertTrue(top.getLeftTool().is(Items.IRON_SWORD) && sword.isEmpty());
        hit(top, player, new ItemStack(Soldarel.LEATHER_WHIP.get()));
        assertTrue(top.isSpinningFast() && done(player, Soldarel.ARTIFICIAL_NOT_INTELLIGENCE_ADVANCEMENT));
        var golem = spawn(EntityType.IRON_GOLEM, top.getX(), top.getY(), top.getZ());
        // The iron golem stands on the spinning top, and two ticks are enough for the mounted
        // sword to hurt it.
        TestBoot.mod().runTicks(2);
        assertTrue(golem.getHealth() < golem.getMaxHealth());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        top.interact(player, InteractionHand.MAIN_HAND);
        assertTrue(top.isRemoved() && player.getHealth() < player.getMaxHealth());
        // The named stack left in hand was replaced by the sword earlier, so the one top counted
        // is the one just picked up, and the sword comes back with it.
        assertTrue(player.getInventory().countItem(Soldarel.TOY_TOP.get()) == 1 && player.getInventory().countItem(Items.IRON_SWORD) == 1);

        ToyTopEntity plain = placeTop(player, pos.offset(5, 0, 0), new ItemStack(Soldarel.TOY_TOP.get()));
        assertFalse(plain.isRedSkin());
        hit(plain, player, ItemStack.EMPTY);
        assertTrue(plain.isRemoved());
        // The plain top is unnamed, so it has no red skin. An empty-handed hit removes it and
        // drops a top item within a block.
        assertTrue(LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(plain.blockPosition()).inflate(1)).getFirst().getItem().is(Soldarel.TOY_TOP.get()));
    }

    @Test
    void aCopperBeltChargesATopThatThenDashesThroughWhatIsAhead() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        TestBoot.mod().runTicks(5); // a full attack charge
        ToyTopEntity top = placeTop(player, pos, new ItemStack(Soldarel.TOY_TOP.get()));
        // The zombie stands 1.2 blocks north of the top, the way the placing player faced. With
        // health 1 any hit kills it.
        Zombie zombie = spawn(EntityType.ZOMBIE, top.getX(), pos.getY(), top.getZ() - 1.2);
        zombie.setHealth(1.0F);
        double maxEnergy = SoldarelConfig.COMMON.copperBeltTopMaxEnergy.get();
        // Lowering the maximum energy to 1.0 lets the single belt hit fill the top. The finally
        // restores the config even if the hit throws.
        SoldarelConfig.COMMON.copperBeltTopMaxEnergy.set(1.0);
        try {
            hit(top, player, new ItemStack(Soldarel.COPPER_BELT.get()));
        } finally {
            SoldarelConfig.COMMON.copperBeltTopMaxEnergy.set(maxEnergy);
        }
        assertTrue(top.isCopperMaxed());
        TestBoot.mod().runTicks(19);
        assertTrue(zombie.isAlive(), "it holds still while charging");
        // The dash must land within ten ticks after the 19 ticks of charging, so between ticks 20
        // and 29 after the hit.
        for (int tick = 0; tick < 10 && zombie.isAlive(); tick++) {
            TestBoot.mod().runTicks(1);
        }
        assertFalse(zombie.isAlive());
        assertTrue(done(player, Soldarel.WHIP_OUT_OF_REACH_ADVANCEMENT));
    }

    @Test
    void aTopifiedBabySpinsThenDashesIntoItsKind() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        TestBoot.mod().runTicks(5); // a full attack charge
        // Yaw -90 turns the player east, toward +x, where the baby pig stands on the centre of the
        // block two east.
        player.moveTo(player.getX(), player.getY(), player.getZ(), -90.0F, 0.0F);
        ItemStack belt = new ItemStack(Soldarel.COPPER_BELT.get());
        belt.enchant(LEVEL.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Soldarel.TOPIFICATION_ENCHANTMENT), 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, belt);
        Pig baby = spawn(EntityType.PIG, pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        baby.setBaby(true);
        // The sweep strikes the baby with the belt held, which carries topification level 1.
        LeatherWhipItem.performSweep(player, false);
        // The second pig is spawned only after the sweep, so the sweep itself cannot have touched
        // it.
        Pig other = spawn(EntityType.PIG, baby.getX(), baby.getY(), baby.getZ());
        float yaw = baby.getYRot();
        TestBoot.mod().runTicks(19);
        assertTrue(baby.getYRot() != yaw && other.getHealth() == other.getMaxHealth(), "it spins on the spot");
        TestBoot.mod().runTicks(2);
        assertTrue(baby.getDeltaMovement().x > 0.5, "then dashes the way it was hit");
        // With power 0.35 + 0.75 = 1.1, the other pig must lose (1 + 1.1 * 1.5) * 2 = 5.3 health
        // and the baby must lose 0.5 + 1.1 * 0.45 = 0.995.
        float power = 0.35F + 0.75F;
        assertEquals(other.getMaxHealth() - (1 + power * 1.5F) * 2, other.getHealth(), 1e-4);
        assertEquals(baby.getMaxHealth() - (0.5F + power * 0.45F), baby.getHealth(), 1e-4);
        TestBoot.mod().runTicks(25);
        // By this point the topification power has been cleared from the baby's persistent data.
        assertFalse(baby.getPersistentData().contains("SoldarelTopificationPower"));
    }
}
