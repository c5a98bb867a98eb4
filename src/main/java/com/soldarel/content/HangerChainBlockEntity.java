/*
 * Provides a block entity that holds at most one armor piece. Every 40 server ticks, if it is
 * daytime and raining at the open sky above the block, there is a 50% chance to repair one
 * durability point. Changes to the armor or its damage go through changed(), which saves the block
 * and resends its data. Clients get the full saved data through the update tag and packet.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class HangerChainBlockEntity extends BlockEntity {
    private static final String ARMOR_TAG = "Armor";
    private static final String REPAIR_TICKS_TAG = "RepairTicks";
    /**
     * At 20 ticks per second this is a 2-second interval; with the coin flip, repairs average one
     * point per 4 seconds in suitable weather.
     */
    private static final int REPAIR_INTERVAL = 40;

    /**
     * Either empty or a single-item stack, because setArmor copies with count 1.
     */
    private ItemStack armor = ItemStack.EMPTY;
    private int repairTicks;

    public HangerChainBlockEntity(BlockPos pos, BlockState state) {
        super(Soldarel.HANGER_CHAIN_BLOCK_ENTITY.get(), pos, state);
    }

    public ItemStack getArmor() {
        return armor;
    }

    public void setArmor(ItemStack stack) {
        // A one-item copy is stored and the repair timer restarts, so new armor waits a full
        // interval.
        armor = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        repairTicks = 0;
        changed();
    }

    public ItemStack takeArmor() {
        // Hands back the held stack itself, not a copy, and leaves the entity empty.
        ItemStack result = armor;
        armor = ItemStack.EMPTY;
        repairTicks = 0;
        changed();
        return result;
    }

    // Repairs only happen in daytime rain under open sky.
    public boolean canRepairInCurrentWeather() {
        // No level exists before the entity is attached to a world.
        if (level == null) {
            return false;
        }
        // floorMod keeps the time of day in 0..23999 for any day time; for example, 30000 gives
        // 6000, which counts as day because it is below 12000.
        long timeOfDay = Math.floorMod(level.getDayTime(), 24000L);
        // Sky and rain are both checked at the block above the hanger.
        return timeOfDay < 12000L && level.canSeeSky(worldPosition.above()) && level.isRainingAt(worldPosition.above());
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, HangerChainBlockEntity hanger) {
        // Empty hangers hold the counter at zero so the next armor starts a fresh interval.
        if (hanger.armor.isEmpty()) {
            hanger.repairTicks = 0;
            return;
        }

        hanger.repairTicks++;
        if (hanger.repairTicks < REPAIR_INTERVAL) {
            return;
        }
        // The counter resets whether or not the repair attempt below succeeds.
        hanger.repairTicks = 0;

        // On any failed condition, only setChanged is called, so the counter is saved but no block
        // update is sent.
        if (!hanger.canRepairInCurrentWeather() || !hanger.armor.isDamageableItem() || hanger.armor.getDamageValue() <= 0 || !level.random.nextBoolean()) {
            hanger.setChanged();
            return;
        }

        // A successful attempt repairs exactly one point, and changed() pushes the new damage
        // value to clients.
        hanger.armor.setDamageValue(hanger.armor.getDamageValue() - 1);
        hanger.changed();
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5D, pos.getY() + 0.7D, pos.getZ() + 0.5D, 3, 0.18D, 0.18D, 0.18D, 0.0D);
        }
    }

    private void changed() {
        setChanged();
        if (level != null) {
            // The old and new state are the same; the call only triggers resending the block
            // entity data.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!armor.isEmpty()) {
            // The armor key is written only when armor is present; loading treats a missing key as
            // empty.
            tag.put(ARMOR_TAG, armor.save(registries));
        }
        tag.putInt(REPAIR_TICKS_TAG, repairTicks);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // 10 is the NBT compound tag type; anything else under the key loads as empty.
        armor = tag.contains(ARMOR_TAG, 10) ? ItemStack.parseOptional(registries, tag.getCompound(ARMOR_TAG)) : ItemStack.EMPTY;
        // A negative stored counter is raised to 0.
        repairTicks = Math.max(0, tag.getInt(REPAIR_TICKS_TAG));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full saved data, so clients receive the armor for rendering.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
