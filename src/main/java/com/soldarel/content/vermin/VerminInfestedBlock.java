/*
 * A block that stands in for a host block state kept in its block entity, taking the host's light,
 * shading and mining time, and letting out a silverfish when broken. When no matching block entity
 * is present, the host falls back to stone. A player break goes through playerDestroy, which parks
 * the block entity in a thread-local so the silverfish spawned in spawnAfterBreak still gets the
 * stored impaling level. release lets other code clear the block or turn it back into its host
 * directly.
 */
package com.soldarel.content.vermin;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

public final class VerminInfestedBlock extends BaseEntityBlock {
    /**
     * Holds the block entity being broken by a player on this thread, and only for the length of
     * playerDestroy; storedImpaling reads it first because the world lookup finds nothing once the
     * block is gone.
     */
    private static final ThreadLocal<VerminInfestedBlockEntity> BREAKING = new ThreadLocal<>();

    public static final MapCodec<VerminInfestedBlock> CODEC = simpleCodec(VerminInfestedBlock::new);

    public VerminInfestedBlock(Properties properties) { super(properties); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override public boolean hasDynamicLightEmission(BlockState state) { return true; }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        AuxiliaryLightManager lights = level.getAuxLightManager(pos);
        // The block entity writes its host's emission into the auxiliary light manager; with no
        // manager here the block gives off 0.
        return lights == null ? 0 : lights.getLightAt(pos);
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Uses the host captured in model data first and falls back to the block entity lookup
        // when the model data doesn't carry one.
        BlockState snapshot = level.getModelData(pos).get(VerminInfestedBlockEntity.HOST_MODEL_PROPERTY);
        return (snapshot == null ? host(level, pos) : snapshot).getShadeBrightness(level, pos);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VerminInfestedBlockEntity(pos, state);
    }

    public static BlockState host(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof VerminInfestedBlockEntity be
                ? be.host()
                : Blocks.STONE.defaultBlockState();
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = host(level, pos).getDestroySpeed(level, pos) / 2.0F;
        // Hardness is half the host's, and speed comes from the player against this infested
        // state, not the host. Stone (1.5) gives 0.75, so speed 1 yields 1 / 0.75 / 30 ≈ 0.044
        // progress per tick. A negative host hardness makes the block unbreakable, and zero breaks
        // it instantly.
        return hardness < 0.0F ? 0.0F : hardness == 0.0F ? 1.0F : player.getDestroySpeed(state) / hardness / 30.0F;
    }

    @Override
    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean experience) {
        super.spawnAfterBreak(state, level, pos, tool, experience);
        // Spawns only when block drops are on and the tool has no enchantment tagged to prevent
        // infested spawns; this silverfish gets no target.
        if (level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS)
                && !EnchantmentHelper.hasTag(tool, EnchantmentTags.PREVENTS_INFESTED_SPAWNS)) {
            spawn(level, pos, null);
        }
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
            @Nullable BlockEntity blockEntity, ItemStack tool) {
        // The old value is saved and put back in finally, so a nested break on the same thread
        // keeps its own entity and nothing stays parked after an exception.
        VerminInfestedBlockEntity previous = BREAKING.get();
        // A block entity of another type clears the slot, so an entity parked earlier can't be
        // used by mistake.
        if (blockEntity instanceof VerminInfestedBlockEntity be) BREAKING.set(be);
        else BREAKING.remove();
        try {
            super.playerDestroy(level, player, pos, state, blockEntity, tool);
        } finally {
            if (previous == null) BREAKING.remove();
            else BREAKING.set(previous);
        }
    }

    private static int storedImpaling(ServerLevel level, BlockPos pos) {
        VerminInfestedBlockEntity breaking = BREAKING.get();
        // The parked entity is used only when both level and position match; otherwise the chunk
        // is read only if already loaded, and an unloaded chunk or missing entity gives 0.
        if (breaking != null && breaking.getLevel() == level && breaking.getBlockPos().equals(pos))
            return breaking.impalingLevel();
        // Shifting by 4 turns block coordinates into chunk coordinates; x = -1 gives chunk -1 and
        // x = 17 gives chunk 1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.getBlockEntity(pos) instanceof VerminInfestedBlockEntity be
                ? be.impalingLevel() : 0;
    }

    public static void spawn(ServerLevel level, BlockPos pos, @Nullable LivingEntity attacker) {
        spawn(level, pos, attacker, storedImpaling(level, pos));
    }

    private static void spawn(ServerLevel level, BlockPos pos, @Nullable LivingEntity attacker, int impalingLevel) {
        Silverfish fish = EntityType.SILVERFISH.create(level);
        // When creation yields null, nothing spawns.
        if (fish == null) return;
        // Centred on the block horizontally, standing on its bottom face.
        fish.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        VerminDash.empower(fish, impalingLevel);
        // Only a living attacker becomes the target.
        if (attacker != null && attacker.isAlive()) fish.setTarget(attacker);
        // The spawn puff plays only when the level actually accepted the silverfish.
        if (level.addFreshEntity(fish)) fish.spawnAnim();
    }

    public static boolean release(ServerLevel level, BlockPos pos, @Nullable LivingEntity attacker, boolean restoreHost) {
        // Does nothing and returns false when the chunk isn't loaded or the block is no longer
        // infested.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null
                || !(level.getBlockState(pos).getBlock() instanceof VerminInfestedBlock)) return false;
        BlockState host = host(level, pos);
        // Host and impaling level are read before setBlock, because replacing the block takes its
        // block entity away.
        int impalingLevel = storedImpaling(level, pos);
        if (!level.setBlock(pos, restoreHost ? host : Blocks.AIR.defaultBlockState(), 18, 0)) return false;
        // Turning back into the host spawns nothing; clearing to air spawns a silverfish aimed at
        // the attacker, but only while block drops are on.
        if (!restoreHost && level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS))
            spawn(level, pos, attacker, impalingLevel);
        return true;
    }
}
