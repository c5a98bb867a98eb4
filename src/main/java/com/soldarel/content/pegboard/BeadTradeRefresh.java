/*
 * Turns a level-five artist villager's trade list into one that ends with a paid reroll entry, and
 * carries out that reroll on the server. ensureLast keeps a single refresh offer at the end of the
 * list. selected and preview let the trade screen show the refresh result while an emerald sits in
 * an input slot. purchase checks the session, builds a new list with reroll, and only then takes
 * the emerald and replaces the villager's offers in place. A bead bag in the other input slot acts
 * as a filter that recolors rolled bag trades within the bag's color family.
 */
package com.soldarel.content.pegboard;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;

/** Artist-only manual reroll trade. */
public final class BeadTradeRefresh {
    private BeadTradeRefresh() {
    }

    /** Recognise the action by its result and its one-emerald cost. */
    public static boolean action(MerchantOffer offer) {
        // The base cost must be exactly one emerald, so a refresh item offered at any other base
        // count is not treated as the action.
        return offer != null
                && offer.getResult().is(PegboardContent.REFRESH.get())
                && offer.getBaseCostA().is(Items.EMERALD)
                && offer.getBaseCostA().getCount() == 1;
    }

    /** Reserve at most the last slot for the action. */
    public static void ensureLast(Villager villager, MerchantOffers offers) {
        // Only artists at level five or above get the slot; any other villager's list is left
        // untouched.
        if (!PegboardVillagers.artist(villager)
                || villager.getVillagerData().getLevel() < 5) {
            return;
        }
        // Scanning from the end makes the first action found the one nearest the end; it is kept
        // as pass, earlier duplicates are removed, and buyback offers are dropped outright.
        // Removing index i while walking downward leaves the lower, unvisited indices unchanged.
        MerchantOffer pass = null;
        for (int i = offers.size() - 1; i >= 0; i--) {
            MerchantOffer offer = offers.get(i);
            if (PegboardVillagers.buyback(offer)) {
                offers.remove(i);
            } else if (action(offer)) {
                if (pass == null) {
                    pass = offer;
                } else {
                    offers.remove(i);
                }
            }
        }
        // There are three outcomes. If no action existed, a fresh one is built with unlimited uses
        // and no xp or price multiplier. If the kept action is already last, only its uses and
        // special price are reset. Otherwise it is moved to the end. Every path leaves exactly one
        // action as the final offer.
        if (pass == null) {
            pass = new MerchantOffer(
                    new ItemCost(Items.EMERALD, 1),
                    new ItemStack(PegboardContent.REFRESH.get()),
                    Integer.MAX_VALUE,
                    0,
                    0.0F);
        } else if (offers.getLast() == pass) {
            pass.resetUses();
            pass.resetSpecialPriceDiff();
            return;
        } else {
            offers.remove(pass);
        }
        pass.resetUses();
        pass.resetSpecialPriceDiff();
        offers.add(pass);
    }

    public static boolean master(Merchant merchant) {
        // Requires the level to equal five, while ensureLast accepts five or more.
        return merchant instanceof Villager villager
                && PegboardVillagers.artist(villager)
                && villager.getVillagerData().getLevel() == 5;
    }

    /** Bead family: the leading letters of the bag's color code, or empty. */
    public static String family(ItemStack stack) {
        // Non-bags, empty bags and color indices outside 0 to 290 all give the empty family, which
        // callers treat as no filter.
        if (!stack.is(PegboardContent.BAG.get()) || PegboardItem.beadCount(stack) <= 0) {
            return "";
        }
        int index = PegboardItem.color(stack);
        if (index < 0 || index >= 291) {
            return "";
        }
        String code = BeadPalette.CODES[index];
        int letters = 0;
        // Counts the leading letters. For a code such as "AB12" this stops at index 2 and returns
        // "AB"; a code that starts with a digit gives the empty family.
        while (letters < code.length() && Character.isLetter(code.charAt(letters))) {
            letters++;
        }
        return code.substring(0, letters);
    }

    /**
     * Tries slot 0 and then slot 1 as the emerald slot; the opposite slot must be empty or hold a
     * bag with a family. With a bag in slot 0 and emeralds in slot 1, the first pass fails on the
     * bag and the second returns 1. Returns -1 when neither arrangement fits.
     */
    private static int payment(MerchantContainer container) {
        for (int i = 0; i < 2; i++) {
            ItemStack emeralds = container.getItem(i);
            ItemStack filter = container.getItem(1 - i);
            if (emeralds.is(Items.EMERALD) && emeralds.getCount() >= 1
                    && (filter.isEmpty() || !family(filter).isEmpty())) {
                return i;
            }
        }
        return -1;
    }

    public static boolean selected(Merchant merchant, MerchantContainer input, int offer) {
        // The master check runs only on the server; on the client the index range and the offer's
        // shape alone decide.
        if (!merchant.isClientSide() && !master(merchant)) {
            return false;
        }
        var offers = merchant.getOffers();
        return offer >= 0 && offer < offers.size() && action(offers.get(offer));
    }

    public static ItemStack preview(MerchantContainer input) {
        // Shows the refresh item as the result only while payment finds a valid emerald-and-filter
        // arrangement, so an unrelated item in either slot blocks it.
        return payment(input) >= 0
                ? new ItemStack(PegboardContent.REFRESH.get())
                : ItemStack.EMPTY;
    }

    /**
     * Builds a replacement list by drawing random listings from each level the villager has
     * unlocked. The experimental pool is used when the trade rebalance feature is enabled and that
     * pool has the profession.
     */
    private static MerchantOffers reroll(Villager villager, ItemStack filter) {
        VillagerProfession profession = villager.getVillagerData().getProfession();
        Int2ObjectMap<VillagerTrades.ItemListing[]> pool = VillagerTrades.TRADES.get(profession);
        if (villager.level().enabledFeatures().contains(FeatureFlags.TRADE_REBALANCE)) {
            pool = VillagerTrades.EXPERIMENTAL_TRADES.getOrDefault(profession, pool);
        }
        MerchantOffers offers = new MerchantOffers();
        String family = family(filter);
        ArrayList<Integer> colors = new ArrayList<>();
        // Candidate colors share the filter's exact letter prefix and exclude the filter's own
        // color. The familyOf check stops a family "A" from matching a code whose letters run
        // "AB". With no filter the list stays empty, and bag trades keep their rolled color.
        if (!family.isEmpty()) {
            for (int i = 0; i < 291; i++) {
                if (BeadPalette.CODES[i].startsWith(family)
                        && familyOf(i).equals(family)
                        && i != PegboardItem.color(filter)) {
                    colors.add(i);
                }
            }
        }
        // A profession with no pool yields an empty list, which purchase treats as a refusal
        // without taking payment.
        if (pool == null) {
            return offers;
        }
        for (int level = 1; level <= villager.getVillagerData().getLevel(); level++) {
            VillagerTrades.ItemListing[] listings = pool.get(level);
            if (listings == null) {
                continue;
            }
            ArrayList<VillagerTrades.ItemListing> remaining = new ArrayList<>(Arrays.asList(listings));
            int taken = 0;
            // Each listing leaves the candidates once drawn, whether or not it produced an offer.
            // A level therefore adds at most two offers, and fewer when its listings run out or
            // return null, action or buyback offers.
            while (taken < 2 && !remaining.isEmpty()) {
                MerchantOffer offer = remaining.remove(villager.getRandom().nextInt(remaining.size()))
                        .getOffer(villager, villager.getRandom());
                if (offer != null && !action(offer) && !PegboardVillagers.buyback(offer)) {
                    // A rolled bag is rebuilt with a random candidate color and the rolled bead
                    // count, keeping both costs, the use limit, xp and price multiplier.
                    if (offer.getResult().is(PegboardContent.BAG.get()) && !colors.isEmpty()) {
                        ItemStack bag = PegboardItem.bag(
                                colors.get(villager.getRandom().nextInt(colors.size())),
                                PegboardItem.beadCount(offer.getResult()));
                        offer = new MerchantOffer(
                                offer.getItemCostA(),
                                offer.getItemCostB(),
                                bag,
                                offer.getMaxUses(),
                                offer.getXp(),
                                offer.getPriceMultiplier());
                    }
                    offers.add(offer);
                    taken++;
                }
            }
        }
        // Appends the refresh action so the new list ends with it, as the old one did.
        ensureLast(villager, offers);
        return offers;
    }

    private static String familyOf(int index) {
        String code = BeadPalette.CODES[index];
        int letters = 0;
        while (letters < code.length() && Character.isLetter(code.charAt(letters))) {
            letters++;
        }
        return code.substring(0, letters);
    }

    /** Server purchase commit. All preflight checks come first. */
    public static void purchase(
            ServerPlayer player,
            MerchantMenu menu,
            Merchant merchant,
            MerchantContainer input) {
        // Every check runs before anything is consumed. The merchant must be a living master
        // artist trading with this player through this exact open menu, the active offer must be
        // the action, and the result slot must already show the refresh item.
        if (!(merchant instanceof Villager villager)
                || !master(merchant)
                || !villager.isAlive()
                || villager.getTradingPlayer() != player
                || player.containerMenu != menu
                || !menu.stillValid(player)
                || !action(input.getActiveOffer())
                || !input.getItem(2).is(PegboardContent.REFRESH.get())) {
            return;
        }
        int payment = payment(input);
        if (payment < 0) {
            return;
        }
        // The slot opposite the emeralds is the filter; when it is empty, no recoloring happens.
        MerchantOffers next = reroll(villager, input.getItem(1 - payment));
        if (next.isEmpty()) {
            return;
        }
        // Only one emerald is taken, and the filter bag stays in its slot.
        input.removeItem(payment, 1);
        // The villager's own list is cleared and refilled rather than replaced by another object.
        MerchantOffers shown = villager.getOffers();
        shown.clear();
        shown.addAll(next);
        // Points the menu at the last offer, which is the appended refresh action, so another
        // reroll can follow at once.
        menu.setSelectionHint(shown.size() - 1);
        player.sendMerchantOffers(
                menu.containerId,
                shown,
                villager.getVillagerData().getLevel(),
                villager.getVillagerXp(),
                true,
                true);
        // Resyncs slot contents after the emerald was removed, since sendMerchantOffers carries
        // only the offers, level and xp.
        menu.sendAllDataToRemote();
        // A null player argument means no listener is excluded from the sound.
        villager.level().playSound(
                null,
                villager.blockPosition(),
                SoundEvents.VILLAGER_YES,
                SoundSource.NEUTRAL,
                1.0F,
                1.1F);
    }
}
