/*
 * Checks how golems built by a player near that player's ring table become park guards and how
 * guards behave. Each golem is added with the builder's UUID in its persistent data, and the
 * server is ticked so the mod can process it. Guard state is then read from a compound under
 * `GUARD_KEY` and from the guard list in `ParkData`. Break, damage, retarget and drop events are
 * posted on the NeoForge bus to observe what the guard handlers cancel or change.
 */
package com.soldarel.content.amusement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;
import com.soldarel.content.ringtoss.RingTableBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class AmusementSecurityTest {
    private final ServerLevel level = TestBoot.level();

    /** A golem its builder made next to the builder's table, as the pumpkin placement records it. */
    private <T extends Mob> T built(EntityType<T> type, ServerPlayer builder, BlockPos pos) {
        // Creates the golem, centres it on the block and tags it with its builder; `BUILDER_KEY`
        // must be set before `addFreshEntity` so the join is seen as built by that player.
        T golem = type.create(level);
        golem.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        golem.getPersistentData().putUUID(AmusementSecurity.BUILDER_KEY, builder.getUUID());
        level.addFreshEntity(golem);
        // One tick lets the mod hire the golem before the caller inspects it.
        TestBoot.mod().runTicks(1);
        return golem;
    }

    /**
     * Returns the guard compound, or an empty compound for a golem that is not hired, so `hasUUID`
     * and `getInt` read as absent or 0.
     */
    private static CompoundTag guard(Mob golem) {
        return golem.getPersistentData().getCompound(AmusementSecurity.GUARD_KEY);
    }

    @Test
    void aGolemBuiltNearItsBuildersTableIsHiredWithAHatAndReleasedWhenTheTableGoes() {
        BlockPos pos = TestBoot.area();
        ServerPlayer owner = TestBoot.player(pos);
        RingTableBlockEntity table = AmusementParkTest.table(owner, pos.offset(5, 0, 0));
        SnowGolem snow = built(EntityType.SNOW_GOLEM, owner, pos.offset(10, 0, 0));
        assertTrue(AmusementSecurity.isGuard(snow));
        assertEquals(owner.getUUID(), AmusementSecurity.guardOwner(snow));
        // Hiring replaces the snow golem's pumpkin with the security hat.
        assertTrue(snow.getItemBySlot(EquipmentSlot.HEAD).is(AmusementContent.SECURITY_HAT.get()));
        assertFalse(snow.hasPumpkin());
        assertEquals(List.of(snow.getUUID()), ParkData.get(level).guards(owner.getUUID()));
        Mob far = built(EntityType.IRON_GOLEM, owner, pos.offset(40, 0, 0));
        assertFalse(AmusementSecurity.isGuard(far));

        // Removing the table and waiting ten ticks releases the guard: the hat comes off and the
        // pumpkin returns.
        level.setBlock(table.getBlockPos(), Blocks.AIR.defaultBlockState(), 3);
        TestBoot.mod().runTicks(10);
        assertFalse(AmusementSecurity.isGuard(snow));
        assertTrue(snow.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertTrue(snow.hasPumpkin());
        // Golems are discarded by hand because the level outlives the test.
        snow.discard();
        far.discard();
    }

    @Test
    void guardsPursueStrangersWhoBreakBlocksInTheParkButSpareManagers() {
        BlockPos pos = TestBoot.area();
        ServerPlayer owner = TestBoot.player(pos);
        AmusementParkTest.table(owner, pos.offset(5, 0, 0));
        Mob golem = built(EntityType.IRON_GOLEM, owner, pos.offset(8, 0, 0));
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos.offset(5, 0, 0), Blocks.STONE.defaultBlockState(), owner));
        assertFalse(guard(golem).hasUUID("Target"));
        ServerPlayer stranger = TestBoot.player(pos.offset(3, 0, 3));
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos.offset(5, 0, 0), Blocks.STONE.defaultBlockState(), stranger));
        assertEquals(stranger.getUUID(), guard(golem).getUUID("Target"));
        assertEquals(1, guard(golem).getInt("Reason"));

        LivingIncomingDamageEvent friendly = new LivingIncomingDamageEvent(owner, golem.damageSources().mobAttack(golem), 5);
        // The guard's damage to the owner is cancelled and any attempt to retarget the owner is
        // cleared to null.
        assertTrue(NeoForge.EVENT_BUS.post(friendly).isCanceled());
        LivingChangeTargetEvent retarget = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(golem, owner));
        assertNull(retarget.getNewAboutToBeSetTarget());
        golem.discard();
    }

    @Test
    void guardsChaseBlacklistedMobsAndDropTheirOriginalHeadOnDeath() {
        BlockPos pos = TestBoot.area();
        ServerPlayer owner = TestBoot.player(pos);
        AmusementParkTest.table(owner, pos.offset(5, 0, 0));
        ParkData.get(level).edit(owner.getUUID(), 2, "minecraft:zombie", true);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(pos.getX() + 6.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(zombie);
        Mob golem = EntityType.IRON_GOLEM.create(level);
        // The golem is built by hand with a creeper head so that the drop check can see the
        // original headgear come back.
        golem.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CREEPER_HEAD));
        golem.moveTo(pos.getX() + 8.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        golem.getPersistentData().putUUID(AmusementSecurity.BUILDER_KEY, owner.getUUID());
        level.addFreshEntity(golem);
        TestBoot.mod().runTicks(20);
        assertEquals(zombie.getUUID(), guard(golem).getUUID("Target"));
        // A blacklisted mob becomes the target with reason 0, unlike the reason 1 given to a block
        // breaker.
        assertEquals(0, guard(golem).getInt("Reason"));

        List<ItemEntity> drops = new ArrayList<>();
        // The drop list starts empty and is filled by the mod's drops handler; the head the golem
        // wore before hiring must be among the results.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(golem, golem.damageSources().generic(), drops, false));
        assertTrue(drops.stream().anyMatch(drop -> drop.getItem().is(Items.CREEPER_HEAD)));
        zombie.discard();
        golem.discard();
    }
}
