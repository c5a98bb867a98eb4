/*
 * Counts baked potatoes a player takes from a furnace or smoker menu, keeps the running total in
 * the player's persistent data, and awards one advancement criterion for each full 64 taken, up to
 * six stacks (384). When those criteria finish the advancement and the item can be obtained, the
 * player receives one tough potato, or it is dropped at their position if it does not fit. Once
 * the advancement is done, counting stops.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "soldarel")
public final class ToughPotatoProgress {
    private static final ResourceLocation ADVANCEMENT = Soldarel.id("adventure/maybe_overcooked");
    private static final String PERSISTED_COUNT_KEY = "SoldarelToughPotatoesTaken";
    private static final int POTATOES_PER_STACK = 64;
    /**
     * 64 * 6 = 384 potatoes; the stored count never goes above this.
     */
    private static final int REQUIRED_POTATOES = POTATOES_PER_STACK * 6;

    private ToughPotatoProgress() {
    }

    @SubscribeEvent
    public static void onItemSmelted(PlayerEvent.ItemSmeltedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only furnace and smoker menus count; blast furnaces and any other menu are ignored.
        if (!(player.containerMenu instanceof FurnaceMenu || player.containerMenu instanceof SmokerMenu)) {
            return;
        }

        ItemStack taken = event.getSmelting();
        if (taken.isEmpty() || !taken.is(Items.BAKED_POTATO) || taken.getCount() <= 0) {
            return;
        }

        AdvancementHolder advancement = player.server.getAdvancements().get(ADVANCEMENT);
        // Stops early once the advancement is complete, so the reward below is given only on the
        // call that completes it.
        if (advancement == null || player.getAdvancements().getOrStartProgress(advancement).isDone()) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        // A missing sub-tag comes back as a new empty tag, which is why it is written back into
        // the parent after updating.
        CompoundTag playerData = persistentData.getCompound("PlayerPersisted");
        // The stored value is clamped first, so a corrupted or negative count cannot take the
        // total outside 0..384.
        int previous = Math.clamp(playerData.getInt(PERSISTED_COUNT_KEY), 0, REQUIRED_POTATOES);
        int total = Math.min(REQUIRED_POTATOES, previous + taken.getCount());
        // Nothing is added once the count is already at 384.
        if (total <= previous) {
            return;
        }
        playerData.putInt(PERSISTED_COUNT_KEY, total);
        persistentData.put("PlayerPersisted", playerData);

        int completedStacks = total / POTATOES_PER_STACK;
        // Every completed stack is awarded each time, not just the newest, so any earlier missed
        // criterion is caught up; for example, going from 120 to 140 gives 2 stacks and awards
        // stack_1 and stack_2.
        for (int stack = 1; stack <= completedStacks; stack++) {
            player.getAdvancements().award(advancement, "stack_" + stack);
        }

        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        // The reward also requires ItemAvailability.canObtain to accept the tough potato.
        if (progress.isDone() && ItemAvailability.canObtain(Soldarel.TOUGH_POTATO.get())) {
            ItemStack reward = new ItemStack(Soldarel.TOUGH_POTATO.get());
            // If the inventory cannot take the potato, it is dropped at the player instead of
            // being lost.
            if (!player.getInventory().add(reward)) {
                player.drop(reward, false);
            }
        }
    }
}
