/*
 * Block entity that keeps a numeric uid, the last follower count fetched for it and a short-lived
 * gain notice. While a uid is set, its server tick asks StatisticsTheoryManager for a count every
 * 600 ticks. The manager calls applyFollowerCount back on the server thread, which records any
 * increase as a notice lasting 120 ticks. Changes are saved to NBT, sent to clients through the
 * full update tag, and carried on the dropped item when a uid is set.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StatisticsTheoryBlockEntity extends BlockEntity {
    /**
     * Matches one to twenty ASCII digits and nothing else.
     */
    private static final Pattern NUMERIC_UID = Pattern.compile("[0-9]{1,20}");
    private static final String UID_TAG = "BilibiliUid";
    private static final String FOLLOWERS_TAG = "FollowerCount";
    private static final String NOTICE_GAIN_TAG = "FollowerGain";
    private static final String NOTICE_UNTIL_TAG = "FollowerNoticeUntil";
    private static final String NEXT_POLL_TAG = "NextFollowerPoll";

    private String uid = "";
    /**
     * -1 means no count has been received yet for the current uid.
     */
    private int followerCount = -1;
    private int noticeGain;
    private long noticeUntil;
    /**
     * A value of 0 makes the next server tick poll at once.
     */
    private long nextPollGameTime;

    public StatisticsTheoryBlockEntity(BlockPos pos, BlockState state) {
        super(Soldarel.STATISTICS_THEORY_BLOCK_ENTITY.get(), pos, state);
    }

    public String getUid() {
        return uid;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getNoticeGain() {
        return noticeGain;
    }

    public boolean isNoticeVisible() {
        // Visible only while the game time is before noticeUntil and a positive gain has been
        // recorded.
        return this.level != null && noticeGain > 0 && this.level.getGameTime() < noticeUntil;
    }

    public boolean hasValidUid() {
        // Every assignment goes through normalizeUid, so a non-empty uid is always digits only.
        return !uid.isEmpty();
    }

    public void setUid(String requestedUid) {
        String normalized = normalizeUid(requestedUid);
        // Re-entering the same uid keeps the count and notice and only schedules an immediate
        // poll.
        if (uid.equals(normalized)) {
            refreshPolling();
            return;
        }
        uid = normalized;
        // A new uid discards the old account's count, so its first response sets a baseline
        // instead of a gain.
        followerCount = -1;
        noticeGain = 0;
        noticeUntil = 0L;
        refreshPolling();
        changed();
    }

    public void refreshPolling() {
        // Zero is never ahead of the game time, so the next server tick polls.
        nextPollGameTime = 0L;
        setChanged();
    }

    public static String normalizeUid(String value) {
        if (value == null) {
            return "";
        }
        // For example, " 123 " becomes "123", while "12a" or a 21-digit value becomes empty.
        String normalized = value.trim();
        return NUMERIC_UID.matcher(normalized).matches() ? normalized : "";
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StatisticsTheoryBlockEntity tomb) {
        if (level.isClientSide() || tomb.uid.isEmpty() || level.getGameTime() < tomb.nextPollGameTime) {
            return;
        }
        // Poll again after 600 ticks
        tomb.nextPollGameTime = level.getGameTime() + 600L;
        tomb.setChanged();
        // The next poll time is set before the request, so a slow or failed request is retried
        // only after 600 ticks, not on every tick.
        StatisticsTheoryManager.requestFollowerCount(tomb);
    }

    public void applyFollowerCount(String responseUid, int count) {
        // Drops calls without a server level, negative counts, and responses for a uid that has
        // since changed.
        if (this.level == null || this.level.isClientSide() || !uid.equals(responseUid) || count < 0) {
            return;
        }
        // Show a gain notice only when a previous count is known
        if (followerCount >= 0 && count > followerCount) {
            // For example, 100 followed by 105 gives a gain of 5 shown for 120 ticks; an equal or
            // lower count leaves any current notice as it is.
            noticeGain = count - followerCount;
            noticeUntil = this.level.getGameTime() + 120L;
        } else if (followerCount < 0) {
            // The first count for a uid only sets the baseline.
            noticeGain = 0;
            noticeUntil = 0L;
        }
        followerCount = count;
        changed();
    }

    private void changed() {
        setChanged();
        if (this.level != null) {
            // Flags the block for a client update so the new state reaches clients.
            this.level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public ItemStack createDropStack() {
        ItemStack stack = new ItemStack(Soldarel.STATISTICS_THEORY_ITEM.get());
        if (!uid.isEmpty() && this.level != null) {
            // Only a placed block with a uid gives the item data. saveWithoutMetadata leaves out
            // the position, and the id names the block entity type for the data component.
            CompoundTag data = saveWithoutMetadata(this.level.registryAccess());
            data.putString("id", "soldarel:statistics_theory");
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
        }
        return stack;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty uid is not written; loading reads a missing string as empty and normalizes it
        // again.
        if (!uid.isEmpty()) {
            tag.putString(UID_TAG, uid);
        }
        tag.putInt(FOLLOWERS_TAG, followerCount);
        tag.putInt(NOTICE_GAIN_TAG, noticeGain);
        tag.putLong(NOTICE_UNTIL_TAG, noticeUntil);
        tag.putLong(NEXT_POLL_TAG, nextPollGameTime);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        uid = normalizeUid(tag.getString(UID_TAG));
        // A missing count reads as unknown (-1), while the other missing values read as 0.
        followerCount = tag.contains(FOLLOWERS_TAG) ? tag.getInt(FOLLOWERS_TAG) : -1;
        noticeGain = tag.getInt(NOTICE_GAIN_TAG);
        noticeUntil = tag.getLong(NOTICE_UNTIL_TAG);
        nextPollGameTime = tag.getLong(NEXT_POLL_TAG);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the same fields as the save, so the uid, count and notice are all visible to
        // them.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
