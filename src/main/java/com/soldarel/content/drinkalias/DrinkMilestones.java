/*
 * Records a player's first endorsed drink, grants the mod's adventure advancements and sends the
 * client a milestone packet that carries the first drink as an item stack. Endorsement and unlock
 * both end in sync, which also fills in a missing first drink from the current one.
 */
package com.soldarel.content.drinkalias;

import com.soldarel.Soldarel;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Endorsement milestones, rescue advancements and their client syncs. */
public final class DrinkMilestones {

    private DrinkMilestones() {
    }

    /**
     * Only the first endorsement sets firstDrink. The data is marked dirty before syncing so the
     * change is saved.
     */
    public static void endorsed(ServerPlayer player, ItemStack drink) {
        DrinkEndorsementData.Profile profile = DrinkEndorsement.profile(player);
        if (profile.firstDrink.isEmpty()) {
            profile.firstDrink = BuiltInRegistries.ITEM.getKey(drink.getItem()).toString();
        }

        DrinkEndorsementData.get(player.serverLevel()).setDirty();
        sync(player, false);
        award(player, "drink_era");
    }

    public static void rescued(ServerPlayer player) {
        award(player, "cyber_life_and_death");
    }

    /**
     * Grants the criterion named done on the advancement at adventure/<path>; if no such
     * advancement is loaded, nothing happens.
     */
    private static void award(ServerPlayer player, String path) {
        AdvancementHolder advancement = player.server.getAdvancements()
                .get(Soldarel.id("adventure/" + path));
        if (advancement != null) {
            player.getAdvancements().award(advancement, "done");
        }
    }

    public static void sync(ServerPlayer player, boolean newChapter) {
        DrinkEndorsementData data = DrinkEndorsementData.get(player.serverLevel());
        DrinkEndorsementData.Profile profile = data.byPlayer(player.getUUID());
        // profile is null for a player with no endorsement data; then no fill-in runs and the
        // packet carries an empty stack.
        if (profile != null && profile.firstDrink.isEmpty() && !profile.drink.isEmpty()) {
            profile.firstDrink = profile.drink;
            data.setDirty();
            award(player, "drink_era");
        }

        // An id that fails to parse also yields an empty stack.
        ResourceLocation first = profile == null ? null : ResourceLocation.tryParse(profile.firstDrink);
        ItemStack archive = first == null ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.get(first));
        PacketDistributor.sendToPlayer(player, new DrinkAliasNetwork.Milestone(archive, newChapter));
    }

    public static void unlocked(ServerPlayer player) {
        DrinkEndorsementData.Profile profile = DrinkEndorsement.profile(player);
        // Only the first unlock sends true: the flag is set and saved before sync, so later
        // unlocks send false.
        boolean newChapter = !profile.secretToastShown;
        if (newChapter) {
            profile.secretToastShown = true;
            DrinkEndorsementData.get(player.serverLevel()).setDirty();
        }

        sync(player, newChapter);
    }
}
