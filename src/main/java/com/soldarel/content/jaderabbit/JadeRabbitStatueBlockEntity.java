/*
 * Tracks a statue's short jump and its landing, with the server owning the timing and clients only
 * reacting. activate stores the start game time, clears landed, pushes the new state to clients,
 * schedules a block tick 12 ticks ahead on the statue's own block and plays a chime. land does
 * nothing until 12 ticks have passed and the jump hasn't landed yet, then fires block event 1,
 * plays a hit sound and throws stone particles. triggerEvent hands event 1 on the client to the
 * replaceable clientImpact hook. Both fields go to disk and to clients through the update tag, so
 * jumpStart is readable on either side.
 */
package com.soldarel.content.jaderabbit;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class JadeRabbitStatueBlockEntity extends BlockEntity {
  /** Client-side hook run when the statue lands; a no-op unless client code replaces it. */
  public static BiConsumer<Level, BlockPos> clientImpact = (level, pos) -> {};

  /**
   * Long.MIN_VALUE means no jump has ever started, and loading falls back to it when the key is
   * absent.
   */
  private long jumpStart = Long.MIN_VALUE;
  private boolean landed = true;

  public JadeRabbitStatueBlockEntity(BlockPos pos, BlockState state) {
    super(JadeRelics.STATUE_ENTITY.get(), pos, state);
  }

  public long jumpStart() { return this.jumpStart; }

  public boolean activate() {
    if (!(this.level instanceof ServerLevel level)) return false;
    long now = level.getGameTime();
    // Ignore activation while a jump is still running.
    if (this.jumpStart != Long.MIN_VALUE && now >= this.jumpStart && now - this.jumpStart < 40L) return false;
    this.jumpStart = now;
    this.landed = false;
    this.setChanged();
    // This update carries getUpdatePacket to watching clients, so they receive the new jumpStart.
    level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
    // The 12-tick delay matches the minimum that land waits for, so a tick landing at that time
    // passes land's check.
    level.scheduleTick(this.worldPosition, this.getBlockState().getBlock(), 12);
    level.playSound(null, this.worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6F, 1.4F);
    return true;
  }

  public void land() {
    // Started at 100, a call at 111 returns and one at 112 lands, and the landed flag makes later
    // calls return early.
    if (!(this.level instanceof ServerLevel level) || this.landed || this.jumpStart == Long.MIN_VALUE
        || level.getGameTime() - this.jumpStart < 12L) return;
    this.landed = true;
    this.setChanged();
    // Block event 1 reaches triggerEvent on clients, which run the impact hook.
    level.blockEvent(this.worldPosition, this.getBlockState().getBlock(), 1, 0);
    level.playSound(null, this.worldPosition, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.65F, 0.75F);
    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
        this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 0.05, this.worldPosition.getZ() + 0.5, 12, 0.3, 0.03, 0.3, 0.03);
  }

  @Override
  public boolean triggerEvent(int id, int data) {
    if (id != 1) return super.triggerEvent(id, data);
    // Id 1 returns true on both sides, while the hook runs only client-side.
    if (this.level != null && this.level.isClientSide()) clientImpact.accept(this.level, this.worldPosition);
    return true;
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.putLong("JumpStart", this.jumpStart);
    tag.putBoolean("Landed", this.landed);
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    this.jumpStart = tag.contains("JumpStart") ? tag.getLong("JumpStart") : Long.MIN_VALUE;
    // A missing Landed key reads as false.
    this.landed = tag.getBoolean("Landed");
  }

  /**
   * The update tag is the full saved data, so clients get JumpStart and Landed.
   */
  @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return this.saveWithoutMetadata(registries); }
  @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
