// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.event;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/** The game's calls into NeoForge: each posts its event, or gives the plain answer where no event stands in. */
public final class EventHooks {
    private EventHooks() {
    }

    /** Whether the entity may change blocks: the mobGriefing game rule. */
    public static boolean canEntityGrief(Level level, @Nullable Entity entity) {
        // Ignores the entity and posts no event, unlike NeoForge, which posts
        // EntityMobGriefingEvent when the entity is not null.
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /** Posts FinalizeSpawnEvent, then finalizes the mob unless the event was cancelled. */
    @Nullable
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        FinalizeSpawnEvent event = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, difficulty, spawnType, spawnData));
        return event.isCanceled() ? null : mob.finalizeSpawn(level.getLevel(), event.getDifficulty(), event.getSpawnType(), event.getSpawnData());
    }

    /** The cost of an enchanting table row; nothing changes it here. */
    public static int onEnchantmentLevelSet(Level level, BlockPos pos, int enchantRow, int power, ItemStack itemStack, int enchantLevel) {
        return enchantLevel;
    }

    /** Whether the entity may destroy the block; nothing forbids it here. */
    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) {
        return true;
    }

    /** Whether a brew is stopped; nothing stops it here. */
    public static boolean onPotionAttemptBrew(NonNullList<ItemStack> stacks) {
        return false;
    }

    /**
     * Empty here; NeoForge posts PotionBrewEvent.Post.
     */
    public static void onPotionBrewed(NonNullList<ItemStack> brewingItemStacks) {
    }

    /** Posts ProjectileImpactEvent; true when a listener cancelled the hit. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray)).isCanceled();
    }
}
