package com.soldarel.content.lightbulb;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The thrown bulb. It is removed on the first hit: a player with an empty head slot gets the bulb put on, anything
 * else makes it shatter into glass particles.
 */
public final class LightBulbProjectile extends ThrowableItemProjectile {

    /** Whether the hit put the bulb on a player's head, so it must not shatter. */
    private boolean attached;

    public LightBulbProjectile(EntityType<? extends LightBulbProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDefaultItem() {
        return LightBulbContent.ITEM.get();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        // Server only, and only onto an empty head slot, so a worn helmet is never replaced.
        if (!level().isClientSide() && hit.getEntity() instanceof Player head && head.isAlive() && !head.isSpectator()
                && head.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            // Exactly one bulb goes on the head, however many the thrown stack holds.
            head.setItemSlot(EquipmentSlot.HEAD, getItem().copyWithCount(1));
            LightBulbItem.bind(head);
            attached = true;
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        // Once discarded, any further hit is ignored, so one bulb never shatters or equips twice.
        if (isRemoved()) {
            return;
        }
        // super.onHit dispatches to onHitEntity, which sets attached, so it has to run before the
        // check below.
        super.onHit(hit);
        if (level() instanceof ServerLevel server) {
            if (!attached) {
                shatter(server, hit.getLocation());
            }
            discard();
        }
    }

    /** Glass-break sound and glass block particles at the given point. */
    private void shatter(ServerLevel server, Vec3 at) {
        server.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 0.8F, 1.5F);
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()),
                at.x, at.y, at.z, 16, 0.12, 0.12, 0.12, 0.05);
    }

    @Override
    public void tick() {
        // Shatters after 200 ticks or before moving into a chunk that isn't loaded.
        if (level() instanceof ServerLevel server && (tickCount >= 200
                || !server.hasChunkAt(BlockPos.containing(position().add(getDeltaMovement()))))) {
            shatter(server, position());
            discard();
            return;
        }
        // The check comes before super.tick so the bulb is gone before it moves; 200 ticks is ten
        // seconds at 20 ticks per second.
        super.tick();
    }
}
