/*
 * Grants the handover advancements to the player who handed over a certificate, looking each one
 * up by id on the server.
 */
package com.soldarel.content.awards;

import com.soldarel.Soldarel;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Advancements for handing over certificates: any handover grants {@link #GIVER}, and handing over a
 * certificate for one step of the chain grants the next.
 */
public final class AwardProgress {

    public static final ResourceLocation GIVER = Soldarel.id("adventure/award_giver");
    public static final ResourceLocation GIVER_TWICE = Soldarel.id("adventure/award_giver_twice");
    public static final ResourceLocation GIVER_THRICE = Soldarel.id("adventure/award_giver_thrice");
    public static final ResourceLocation ENOUGH = Soldarel.id("adventure/awards_enough");

    /**
     * Every handover grants GIVER; handing over a certificate whose id is GIVER grants
     * GIVER_TWICE, GIVER_TWICE grants GIVER_THRICE, and GIVER_THRICE grants ENOUGH. Any other
     * content grants only GIVER, so the chain is climbed one certificate at a time.
     */
    static void handedOver(ServerPlayer giver, ResourceLocation content) {
        grant(giver, GIVER);
        if (GIVER.equals(content)) grant(giver, GIVER_TWICE);
        else if (GIVER_TWICE.equals(content)) grant(giver, GIVER_THRICE);
        else if (GIVER_THRICE.equals(content)) grant(giver, ENOUGH);
    }

    /**
     * An id with no loaded advancement is skipped; otherwise the criterion named given is awarded,
     * which has no effect unless the advancement defines a criterion of that name.
     */
    private static void grant(ServerPlayer player, ResourceLocation id) {
        AdvancementHolder advancement = player.server.getAdvancements().get(id);
        if (advancement != null) player.getAdvancements().award(advancement, "given");
    }

    private AwardProgress() {
    }
}
