package com.soldarel.content.lightbulb;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the bulb item behind a placed bulb or a mouth light, so its enchantments keep working and a broken
 * bulb drops as it was placed. Synced to clients, whose sky reads the daylight lamps around them.
 */
public final class LightBulbBlockEntity extends BlockEntity {
	private ItemStack item = ItemStack.EMPTY;

	public LightBulbBlockEntity(BlockPos pos, BlockState state) {
		super(LightBulbContent.ENTITY.get(), pos, state);
	}

	/** A copy of the stored bulb; a plain bulb when none was stored. */
	public ItemStack item() {
		// Callers get a copy so they cannot change the stored bulb. An empty slot, never stored or
		// loaded without an "Item" key, yields a new plain bulb.
		return item.isEmpty() ? new ItemStack(LightBulbContent.ITEM.get()) : item.copy();
	}

	public void store(ItemStack stack) {
		// Only one item is kept, whatever the stack count.
		ItemStack next = stack.copyWithCount(1);
		// Storing an equal bulb skips the save mark and the client packet.
		if (ItemStack.matches(item, next))
			return;
		item = next;
		setChanged();
		// Clients learn of the new bulb only through this update; the client side sends nothing.
		if (level != null && !level.isClientSide)
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		// An empty bulb writes no key. On load getCompound then gives an empty tag, which
		// parseOptional turns back into EMPTY.
		if (!item.isEmpty())
			tag.put("Item", item.save(registries));
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		item = ItemStack.parseOptional(registries, tag.getCompound("Item"));
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The full tag, bulb included, goes to clients when the chunk is sent.
		return saveWithoutMetadata(registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
