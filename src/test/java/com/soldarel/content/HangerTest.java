/*
 * Tests the hanger chain block, which holds one armour piece and mends it in daytime rain, and the
 * hanger item, which launches itself when drawn with no arrows. click reproduces a block
 * right-click: the item interaction runs first, and the empty-hand interaction runs only when that
 * passes. hungDamage reads the damage of the armour held by the chain's block entity, so it needs
 * the chain block at pos.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.Test;

class HangerTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos.relative(Direction.WEST));

    /**
     * Runs the same two-step order as a real block click. useWithoutItem runs only when useItemOn
     * answers PASS_TO_DEFAULT_BLOCK_INTERACTION, so an empty hand reaches the chain's take-back
     * path.
     */
    private void click(ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(pos.getCenter(), Direction.WEST, pos, false);
        if (state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit) == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
            state.useWithoutItem(level, player, hit);
        }
    }

    private int hungDamage() {
        // The cast fails unless the block entity at pos is a HangerChainBlockEntity, so this may
        // only be called while the chain is placed.
        return ((HangerChainBlockEntity) level.getBlockEntity(pos)).getArmor().getDamageValue();
    }

    @Test
    void theChainHoldsOneArmourPieceThatDaytimeRainMends() {
        level.setBlock(pos, Soldarel.HANGER_CHAIN.get().defaultBlockState(), 3);
        ItemStack helmet = new ItemStack(Soldarel.BINOCULARS_HELMET.get());
        // Damage 30 leaves room to see mending: the rain phase below may remove at most 20 points
        // of it.
        helmet.setDamageValue(30);
        click(helmet);
        // Hanging moves the whole stack onto the chain, so the held stack becomes empty.
        assertTrue(helmet.isEmpty());
        assertEquals(30, hungDamage());
        try {
            // Day time 1000 is morning and 13000 is night. Weather stays dry until setRainLevel
            // below.
            level.setDayTime(1000);
            TestBoot.mod().runTicks(400);
            assertEquals(30, hungDamage(), "dry weather mends nothing");
            level.setRainLevel(1.0F);
            level.setDayTime(13000);
            TestBoot.mod().runTicks(400);
            assertEquals(30, hungDamage(), "nor does rain at night");
            level.setDayTime(1000);
            TestBoot.mod().runTicks(800);
            int mended = 30 - hungDamage();
            // 800 ticks is forty seconds, which gives 20 checks at one every two seconds. Each
            // check has a half chance, so the test accepts between 1 and 20 mended points. Zero
            // would require all 20 checks to fail, a 1 in 2^20 chance.
            assertTrue(mended >= 1 && mended <= 20, "a half chance every two seconds for forty seconds: " + mended);
        } finally {
            // Rain is cleared in finally so that a failed assertion does not leave the shared
            // level raining for other tests.
            level.setRainLevel(0.0F);
        }
        // Clicking with an empty hand takes the armour back into the player's inventory.
        click(ItemStack.EMPTY);
        assertEquals(1, player.getInventory().countItem(Soldarel.BINOCULARS_HELMET.get()));

        click(player.getInventory().items.stream().filter(stack -> stack.is(Soldarel.BINOCULARS_HELMET.get())).findFirst().orElseThrow());
        // Removing the chain with armour on it must drop exactly that one armour item.
        level.removeBlock(pos, false);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().getItem().is(Soldarel.BINOCULARS_HELMET.get()));
    }

    @Test
    void drawnWithoutArrowsTheHangerFliesItself() {
        HangerItem hanger = Soldarel.HANGER.get();
        ItemStack stack = new ItemStack(hanger);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        hanger.use(level, player, InteractionHand.MAIN_HAND);
        // Releasing with the full use duration minus 20 means the hanger was drawn for 20 ticks.
        // The player has no arrows, so the hanger itself is thrown: the stack empties and one
        // ThrownHanger appears within three blocks.
        hanger.releaseUsing(stack, level, player, hanger.getUseDuration(stack, player) - 20);
        assertTrue(stack.isEmpty());
        assertEquals(1, level.getEntitiesOfClass(ThrownHanger.class, new AABB(pos).inflate(3)).size());
    }
}
