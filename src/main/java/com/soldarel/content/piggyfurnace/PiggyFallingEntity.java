/*
 * Falling block that carries a new small piggy furnace, with the baby's block-entity data, down
 * from origin and settles the outcome once the vanilla tick removes it. A block entity at its
 * final position whose identity matches the carried PiggyId counts as success and gives hearts and
 * 1 to 3 experience. Anything else, or being killed first, counts as failure. Failure notifies
 * both recorded parents through PiggyFamilyData and drops four cobblestone. resolved limits each
 * entity to one outcome.
 */
package com.soldarel.content.piggyfurnace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public final class PiggyFallingEntity extends FallingBlockEntity {
    private boolean resolved;

    public PiggyFallingEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Configures the entity through its own save-data reader; DropItem false means the carried
     * block never drops as an item.
     */
    public static PiggyFallingEntity create(ServerLevel level, BlockPos origin, CompoundTag baby) {
        PiggyFallingEntity entity = new PiggyFallingEntity(PiggyFurnaceContent.FALLING.get(), level);
        CompoundTag data = new CompoundTag();
        data.put("BlockState", NbtUtils.writeBlockState(PiggyFurnaceContent.SMALL.get().defaultBlockState()));
        data.putInt("Time", 1);
        data.putBoolean("DropItem", false);
        // The baby's block-entity data is applied to the placed block when it lands.
        data.put("TileEntityData", baby);
        entity.readAdditionalSaveData(data);
        entity.setPos(origin.getX() + 0.5D, origin.getY() + 1.1D, origin.getZ() + 0.5D);
        entity.setStartPos(origin);
        return entity;
    }

    @Override
    public void tick() {
        // Horizontal motion into an unloaded chunk is cancelled, so the entity only falls straight
        // down there.
        if (level() instanceof ServerLevel level && !level.hasChunkAt(
                BlockPos.containing(position().add(getDeltaMovement())))) {
            setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
        }
        super.tick();
        // Acts only after super.tick has removed the entity, and only once.
        if (!isRemoved() || !(level() instanceof ServerLevel level) || resolved) return;
        resolved = true;

        if (level.hasChunkAt(blockPosition())
                && level.getBlockEntity(blockPosition()) instanceof PiggyFurnaceBlockEntity baby
                && blockData != null && blockData.hasUUID("PiggyId")
                && baby.identity.equals(blockData.getUUID("PiggyId"))) {
            level.sendParticles(ParticleTypes.HEART, getX(), getY() + 0.8D, getZ(), 10, 0.6D, 0.4D, 0.6D, 0.02D);
            // Awards 1 to 3 experience, since nextInt(3) yields 0 to 2.
            ExperienceOrb.award(level, position(), 1 + level.random.nextInt(3));
        } else {
            failed(level);
        }
    }

    private void failed(ServerLevel level) {
        if (blockData != null) {
            PiggyFamilyData data = PiggyFamilyData.get(level);
            for (String key : new String[]{"ParentA", "ParentB"}) {
                if (blockData.hasUUID(key)) {
                    // Each parent's position is read from the key name plus "Pos"; a missing
                    // parent UUID is skipped.
                    data.notifyDeath(level, blockData.getUUID(key), BlockPos.of(blockData.getLong(key + "Pos")));
                }
            }
        }
        spawnAtLocation(new ItemStack(Items.COBBLESTONE, 4));
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Killing it before it resolved counts as failure; setting resolved keeps tick from
        // reporting again.
        if (reason == Entity.RemovalReason.KILLED && !resolved && level() instanceof ServerLevel level) {
            resolved = true;
            failed(level);
        }
        super.remove(reason);
    }
}
