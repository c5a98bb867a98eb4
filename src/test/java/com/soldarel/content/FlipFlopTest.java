/*
 * Tests the flip-flop item. It is thrown only after a long enough charge and loses one point of
 * durability per throw or melee hit. It gathers dirt while worn and is washed cleaner by water,
 * and a fully dirty one lying on the ground drives mobs away. Dirt is stored on the stack and
 * shows through custom model data, which crafted flip-flops also get from their variant.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class FlipFlopTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos);
    private final FlipFlopItem item = Soldarel.FLIP_FLOP.get();

    private List<ThrownFlipFlop> thrown() {
        return level.getEntitiesOfClass(ThrownFlipFlop.class, new AABB(pos).inflate(4));
    }

    @Test
    void aChargedFlipFlopIsThrownAndAShortDrawIsNot() {
        ItemStack flipFlop = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, flipFlop);
        item.use(level, player, InteractionHand.MAIN_HAND);
        // The last argument is the number of use ticks left: duration - 7 means a 7-tick charge,
        // which is too short, while duration - 40 is a 40-tick charge that throws.
        item.releaseUsing(flipFlop, level, player, item.getUseDuration(flipFlop, player) - 7);
        assertTrue(thrown().isEmpty());

        item.releaseUsing(flipFlop, level, player, item.getUseDuration(flipFlop, player) - 40);
        assertEquals(1, thrown().size());
        // The projectile carries the stack with one point of damage, and the hand is left empty.
        assertEquals(1, thrown().getFirst().getItem().getDamageValue());
        assertTrue(player.getMainHandItem().isEmpty());

        ItemStack melee = new ItemStack(item);
        // Hitting a mob in melee also costs one point of durability.
        item.postHurtEnemy(melee, EntityType.ZOMBIE.create(level), player);
        assertEquals(1, melee.getDamageValue());
    }

    @Test
    void aFlipFlopThrownIntoWaterComesOutOneStageCleaner() {
        // A 7 by 3 by 7 block of water around the thrower makes the throw land in water on the
        // first tick.
        for (BlockPos water : BlockPos.betweenClosed(pos.offset(-3, 0, -3), pos.offset(3, 2, 3))) {
            level.setBlock(water, Blocks.WATER.defaultBlockState(), 3);
        }
        ItemStack flipFlop = new ItemStack(item);
        FlipFlopItem.addDirt(flipFlop, 5000);
        player.setItemInHand(InteractionHand.MAIN_HAND, flipFlop);
        item.use(level, player, InteractionHand.MAIN_HAND);
        item.releaseUsing(flipFlop, level, player, item.getUseDuration(flipFlop, player) - 40);
        TestBoot.mod().runTicks(1);
        assertTrue(thrown().isEmpty());
        ItemEntity dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(4)).getFirst();
        // Water turns the projectile back into a dropped item, and its dirt drops from 5000 to
        // 1000.
        assertEquals(1000, FlipFlopItem.getDirt(dropped.getItem()));
    }

    @Test
    void wornFlipFlopsGetDirtyAndShowIt() {
        ItemStack flipFlop = new ItemStack(item);
        // 3999 dirt plus 20 worn ticks reaches 4000, which the test expects to show as model data
        // 1.
        FlipFlopItem.addDirt(flipFlop, 3999);
        player.setItemSlot(EquipmentSlot.FEET, flipFlop);
        TestBoot.mod().runTicks(20);
        assertEquals(4000, FlipFlopItem.getDirt(flipFlop));
        assertEquals(1, flipFlop.get(DataComponents.CUSTOM_MODEL_DATA).value());
    }

    @Test
    void aFilthyDroppedFlipFlopDrivesCreaturesAway() {
        ItemStack flipFlop = new ItemStack(item);
        // At MAX_DIRT, the dropped item pushes the zombie, which stands 2 blocks east of it,
        // further east and clears its target within one tick.
        FlipFlopItem.addDirt(flipFlop, FlipFlopItem.MAX_DIRT);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(zombie);
        zombie.setTarget(player);
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, flipFlop));
        TestBoot.mod().runTicks(1);
        assertTrue(zombie.getDeltaMovement().x > 0.0);
        assertNull(zombie.getTarget());
    }

    @Test
    void craftedFlipFlopsGetAVariant() {
        ItemStack crafted = new ItemStack(item);
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, crafted, new SimpleContainer(9)));
        // The craft event writes a variant, and the model data is ten times that value; for
        // example, variant 2 gives 20.
        int variant = crafted.get(Soldarel.FLIP_FLOP_VARIANT.get());
        assertEquals(variant * 10, crafted.get(DataComponents.CUSTOM_MODEL_DATA).value());
    }
}
