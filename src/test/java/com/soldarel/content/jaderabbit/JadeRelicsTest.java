/*
 * Exercises the jade rabbit relics on the shared test level: whether the moon disc drops from
 * creeper deaths, how long the statue's hop lasts, and what the creative tabs list. Each test
 * posts NeoForge events or calls block and block entity methods directly, then reads the result
 * back. A test that changes the shared day time or the guaranteed-drop option restores both in a
 * finally block, so later tests start from the same clock and configuration.
 */
package com.soldarel.content.jaderabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.TestBoot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

class JadeRelicsTest {
    private final ServerLevel level = TestBoot.level();

    /**
     * Builds a creeper and a killer of the given type without adding either to the world. It posts
     * a LivingDropsEvent whose damage source is the killer's mob attack and whose drop list starts
     * empty, then reports whether any listener added the moon disc. Because the list starts empty,
     * a true result can only come from the event handlers.
     */
    private boolean dropsDisc(EntityType<? extends LivingEntity> killer) {
        LivingEntity creeper = EntityType.CREEPER.create(level);
        LivingEntity attacker = killer.create(level);
        List<ItemEntity> drops = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(creeper, creeper.damageSources().mobAttack(attacker), drops, false));
        return drops.stream().anyMatch(drop -> drop.getItem().is(JadeRabbitContent.MUSIC_DISC.get()));
    }

    @Test
    void aCreeperShotBySkeletonUnderAFullMoonDropsTheJadeMoonDisc() {
        long dayTime = level.getDayTime();
        try {
            // 192000 ticks is eight 24000-tick days, one full moon-phase cycle, and 18000 is
            // midnight. For example, a day time of 50000 gives (0 + 1) * 192000 + 18000 = 210000,
            // which is midnight of the next full-moon night and always lies ahead of the current
            // clock.
            level.setDayTime((dayTime / 192000 + 1) * 192000 + 18000);
            assertTrue(dropsDisc(EntityType.SKELETON));
            // The same full moon gives nothing when the killer is a zombie rather than a skeleton.
            assertFalse(dropsDisc(EntityType.ZOMBIE));
            // With the guarantee turned off, the test expects no disc from a skeleton kill in this
            // run.
            SoldarelConfig.COMMON.jadeMoonDiscGuaranteedDrop.set(false);
            assertFalse(dropsDisc(EntityType.SKELETON));
            SoldarelConfig.COMMON.jadeMoonDiscGuaranteedDrop.set(true);
            // A day later the moon is no longer full, so even the guaranteed drop is withheld.
            level.setDayTime(level.getDayTime() + 24000);
            assertFalse(dropsDisc(EntityType.SKELETON));
        } finally {
            SoldarelConfig.COMMON.jadeMoonDiscGuaranteedDrop.set(true);
            level.setDayTime(dayTime);
        }
    }

    @Test
    void theStatueHopsWhenUsedAndLandsTwelveTicksLater() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(2, 0, 0));
        level.setBlock(pos, JadeRelics.STATUE.get().defaultBlockState(), 3);
        JadeRabbitStatueBlockEntity statue = (JadeRabbitStatueBlockEntity) level.getBlockEntity(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // An empty-handed use on the statue has to consume the action.
        assertTrue(level.getBlockState(pos).useWithoutItem(level, player, hit).consumesAction());
        // The use stamps the current game time as the start of the jump.
        assertEquals(level.getGameTime(), statue.jumpStart());
        // While that hop is running, a second activation is refused.
        assertFalse(statue.activate());
        // Landed is still false after 11 ticks and true after the 12th, which pins landing to
        // exactly twelve ticks after jumpStart. The flag is read from the block entity's saved
        // NBT.
        TestBoot.mod().runTicks(11);
        assertFalse(statue.saveWithoutMetadata(level.registryAccess()).getBoolean("Landed"));
        TestBoot.mod().runTicks(1);
        assertTrue(statue.saveWithoutMetadata(level.registryAccess()).getBoolean("Landed"));
    }

    @Test
    void creativeTabsShowTheJadeRabbitItems() {
        // Called only for its side effect, before any tab's display items are read.
        TestBoot.mod();
        assertTrue(shows(Soldarel.SOLDAREL_TAB.get(), JadeRabbitContent.creativeItems().stream().map(item -> new ItemStack(item.get())).toList()));
        assertTrue(shows(tab(CreativeModeTabs.SPAWN_EGGS), List.of(new ItemStack(JadeRabbitContent.SPAWN_EGG.get()))));
        assertTrue(shows(tab(CreativeModeTabs.FOOD_AND_DRINKS), List.of(new ItemStack(JadeRabbitContent.MOONCAKE.get()))));
        assertTrue(shows(tab(CreativeModeTabs.TOOLS_AND_UTILITIES), List.of(new ItemStack(JadeRabbitContent.MUSIC_DISC.get()))));
    }

    private static CreativeModeTab tab(ResourceKey<CreativeModeTab> key) {
        return BuiltInRegistries.CREATIVE_MODE_TAB.get(key);
    }

    /**
     * Matches by item alone, so counts and components are ignored. Every wanted stack must be
     * found, and an empty collection passes.
     */
    private static boolean shows(CreativeModeTab tab, Collection<ItemStack> wanted) {
        return wanted.stream().allMatch(want -> tab.getDisplayItems().stream().anyMatch(shown -> shown.is(want.getItem())));
    }
}
