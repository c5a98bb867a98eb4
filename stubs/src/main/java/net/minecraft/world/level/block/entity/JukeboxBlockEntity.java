// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;
    private final JukeboxSongPlayer jukeboxSongPlayer;

    public JukeboxBlockEntity(BlockPos pos, BlockState blockState) {
        super(BlockEntityType.JUKEBOX, pos, blockState);
        this.jukeboxSongPlayer = new JukeboxSongPlayer(this::setChanged, pos);
    }

    public JukeboxSongPlayer getSongPlayer() {
        return jukeboxSongPlayer;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The song's playback position is not restored, unlike Minecraft, which also reads
        // ticks_since_song_started.
        item = tag.contains("RecordItem", 10) ? ItemStack.parse(registries, tag.getCompound("RecordItem")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!item.isEmpty()) {
            tag.put("RecordItem", item.save(registries));
        }
    }

    public ItemStack getTheItem() {
        return item;
    }

    /** Holds the record and starts its song, as inserting a disc does. */
    public void setTheItem(ItemStack stack) {
        this.item = stack;
        // Unlike Minecraft, the HAS_RECORD state is left unchanged, and a non-empty stack without
        // a song does not stop the current one.
        if (level != null) {
            JukeboxSong.fromStack(level.registryAccess(), stack).ifPresent(song -> jukeboxSongPlayer.play(level, song));
            if (stack.isEmpty()) {
                jukeboxSongPlayer.stop(level, getBlockState());
            }
        }
        setChanged();
    }

    /** Drops the held record above the jukebox and stops the song. */
    public void popOutTheItem() {
        if (level != null && !level.isClientSide && !item.isEmpty()) {
            ItemStack dropped = item.copy();
            setTheItem(ItemStack.EMPTY);
            Block.popResource(level, worldPosition.above(), dropped);
        }
    }
}
