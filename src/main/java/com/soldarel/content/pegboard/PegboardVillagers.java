/*
 * Registers a bead-artist villager profession whose workstation is any state of the pegboard
 * table, and adds its emerald trades for levels one to five. It also runs a buyback trade in which
 * the villager pays emeralds for artwork. canTake and priceOutput price that trade from the
 * artwork's computed value. The traded listener records the current day under LAST_DAY in the
 * villager's persistent data and marks the offer out of stock; available reads that day back to
 * allow only one buyback per day. init must be given the mod bus so that the profession register
 * and both game-bus listeners are attached.
 */
package com.soldarel.content.pegboard;

import com.soldarel.Soldarel;
import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PegboardVillagers {
    /**
     * Boolean flag in the result stack's data that marks an offer as the artwork buyback.
     */
    public static final String BUYBACK = "SoldarelBeadArtBuyback";
    /**
     * Key in the villager's persistent data holding the day number of its last buyback.
     */
    public static final String LAST_DAY = "SoldarelBeadArtLastDay";

    public static final DeferredRegister<VillagerProfession> PROFESSIONS =
            DeferredRegister.create(Registries.VILLAGER_PROFESSION, "soldarel");
    /**
     * Every possible block state of the pegboard table counts as the workstation, with one ticket
     * and a valid range of 1.
     */
    public static final DeferredHolder<PoiType, PoiType> POI = Soldarel.POI_TYPES
            .register("bead_artist", () -> new PoiType(Set.copyOf(PegboardContent.TABLE.get().getStateDefinition().getPossibleStates()), 1, 1));
    /**
     * Both job-site predicates accept only this POI, and the profession requests and gathers no
     * extra items.
     */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> PROFESSION = PROFESSIONS
            .register("bead_artist", () -> new VillagerProfession(
                    "bead_artist", p -> p.is(POI.getKey()), p -> p.is(POI.getKey()),
                    ImmutableSet.of(), ImmutableSet.of(), SoundEvents.VILLAGER_WORK_LEATHERWORKER));

    public static void init(IEventBus bus) {
        PROFESSIONS.register(bus);
        NeoForge.EVENT_BUS.addListener(PegboardVillagers::trades);
        NeoForge.EVENT_BUS.addListener(PegboardVillagers::traded);
    }

    public static boolean artist(Villager villager) {
        return villager.getVillagerData().getProfession() == PROFESSION.get();
    }

    /**
     * Builds an offer costing price emeralds for stack, with uses as the maximum trades, xp as
     * villager experience and a 0.05 price multiplier.
     */
    private static MerchantOffer sell(ItemStack stack, int price, int xp, int uses) {
        return new MerchantOffer(new ItemCost(Items.EMERALD, price), stack, uses, xp, 0.05F);
    }

    /**
     * Levels 1 to 5 index the event's trade lists. Each listing is a lambda run with the
     * villager's random source when offers are made, so the randomized stacks differ per villager.
     */
    private static void trades(VillagerTradesEvent event) {
        if (event.getType() != PROFESSION.get()) {
            return;
        }
        Int2ObjectMap<List<VillagerTrades.ItemListing>> t = event.getTrades();
        // A bag of 160 beads of one color index drawn from 0 to 290.
        t.get(1).add((entity, r) -> sell(PegboardItem.bag(r.nextInt(291), 160), 1, 2, 16));
        t.get(1).add((entity, r) -> sell(new ItemStack(PegboardContent.BOARD_16.get()), 2, 2, 12));
        t.get(2).add((entity, r) -> sell(randomBox(r), 3, 10, 8));
        t.get(2).add((entity, r) -> sell(new ItemStack(PegboardContent.BOARD_32.get()), 4, 10, 8));
        t.get(3).add((entity, r) -> sell(randomArtwork(r), 8, 20, 4));
        t.get(3).add((entity, r) -> sell(PegboardItem.bag(r.nextInt(291), 160), 1, 20, 16));
        t.get(4).add((entity, r) -> sell(new ItemStack(PegboardContent.BOARD_64.get()), 8, 30, 6));
        t.get(4).add((entity, r) -> sell(randomBox(r), 3, 30, 8));
        t.get(5).add((entity, r) -> sell(randomArtwork(r), 10, 30, 4));
    }

    public static ItemStack randomBox(RandomSource random) {
        // total is 1 to 40 beads, and kinds is 1 to min(total, 6), so there are never more kinds
        // than beads. For example, total 3 with kinds 2 gives each of two colors one bead, and the
        // last bead goes to a random one of them, giving counts 2 and 1.
        int total = 1 + random.nextInt(40);
        int kinds = 1 + random.nextInt(Math.min(total, 6));
        // At most six of the 24 slots are filled. Unused colors stay -1 so contains cannot mistake
        // them for a real index, and their counts stay 0.
        int[] colors = new int[24];
        int[] counts = new int[24];
        Arrays.fill(colors, -1);
        for (int i = 0; i < kinds; i++) {
            int c;
            // Redraws until the color differs from every earlier pick, so a box never lists one
            // color twice.
            do {
                c = random.nextInt(291);
            } while (contains(colors, c));
            colors[i] = c;
            counts[i] = 1;
        }
        // Each kind already holds one bead, so no kind is empty; the remaining beads go to random
        // kinds.
        for (int i = kinds; i < total; i++) {
            counts[random.nextInt(kinds)]++;
        }
        return PegboardItem.box(new PegboardCanvas.BoxContents(colors, counts));
    }

    private static boolean contains(int[] values, int color) {
        for (int v : values) {
            if (v == color) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints only x and y from 2 to 13 of a 16 by 16 grid, leaving a two-pixel blank border. a and
     * b are shifted to 1..291, so painted pixels are never 0 like the untouched ones.
     */
    public static ItemStack randomArtwork(RandomSource random) {
        int[] pixels = new int[256];
        int a = random.nextInt(291) + 1;
        int b = random.nextInt(291) + 1;
        int shape = random.nextInt(3);
        for (int y = 2; y < 14; y++) {
            for (int x = 2; x < 14; x++) {
                boolean paint = switch (shape) {
                    // Diamond of Manhattan radius 6 around (7,7).
                    case 0 -> Math.abs(x - 7) + Math.abs(y - 7) <= 6;
                    // Frame on the painted area's edges plus diagonal stripes where x+y is a
                    // multiple of 4.
                    case 1 -> x == 2 || x == 13 || y == 2 || y == 13 || (x + y) % 4 == 0;
                    // Disc with squared distance up to 36, that is radius 6, around (7,7).
                    default -> (x - 7) * (x - 7) + (y - 7) * (y - 7) <= 36;
                };
                if (paint) {
                    // Color a goes where x+y is divisible by 3 and b elsewhere; a and b may come
                    // out equal.
                    pixels[y * 16 + x] = (x + y) % 3 == 0 ? a : b;
                }
            }
        }
        return PegboardItem.artwork(16, pixels);
    }

    /**
     * True only for a non-null offer that costs artwork, pays emeralds and carries the BUYBACK
     * flag on its result.
     */
    public static boolean buyback(MerchantOffer offer) {
        return offer != null
                && offer.getBaseCostA().is(PegboardContent.ARTWORK.get())
                && offer.getResult().is(Items.EMERALD)
                && PegboardItem.data(offer.getResult()).getBoolean(BUYBACK);
    }

    /**
     * A day is 24000 ticks; floorDiv puts negative day times on the lower day number.
     */
    public static long day(Villager villager) {
        return Math.floorDiv(villager.level().getDayTime(), 24000L);
    }

    /**
     * A villager with no recorded buyback is available; otherwise it is available only once the
     * current day is past the recorded one.
     */
    public static boolean available(Villager villager) {
        return !villager.getPersistentData().contains(LAST_DAY)
                || villager.getPersistentData().getLong(LAST_DAY) < day(villager);
    }

    public static void refresh(Villager villager, MerchantOffers offers) {
        BeadTradeRefresh.ensureLast(villager, offers);
    }

    /**
     * Only buybacks with artist villagers are recorded. The stored day is what makes available
     * return false for the rest of that day.
     */
    private static void traded(TradeWithVillagerEvent event) {
        if (event.getAbstractVillager() instanceof Villager villager
                && artist(villager)
                && buyback(event.getMerchantOffer())) {
            villager.getPersistentData().putLong(LAST_DAY, day(villager));
            event.getMerchantOffer().setToOutOfStock();
        }
    }

    /**
     * Non-artwork stacks are worth 0. Width and Height each fall back to Size, so an artwork
     * stored with only Size reads as Size by Size.
     */
    public static int artworkValue(ItemStack stack) {
        if (!stack.is(PegboardContent.ARTWORK.get())) {
            return 0;
        }
        CompoundTag tag = PegboardItem.data(stack);
        int width = tag.contains("Width") ? tag.getInt("Width") : tag.getInt("Size");
        int height = tag.contains("Height") ? tag.getInt("Height") : tag.getInt("Size");
        return BeadArtworkValue.value(width, height, PegboardData.pixels(tag));
    }

    /**
     * BeadTradeRefresh action offers can never be taken, and other non-buyback offers always can.
     * For the buyback, the artwork is read from the first input slot if it holds artwork, else
     * from the second. The output count must equal the artwork's current value, which rejects an
     * output priced for a different artwork.
     */
    public static boolean canTake(Merchant merchant, MerchantContainer slots) {
        if (BeadTradeRefresh.action(slots.getActiveOffer())) {
            return false;
        }
        if (!buyback(slots.getActiveOffer())) {
            return true;
        }
        ItemStack art = slots.getItem(0).is(PegboardContent.ARTWORK.get()) ? slots.getItem(0) : slots.getItem(1);
        // && binds tighter than ||, so non-villager merchants pass, while villagers must meet all
        // four checks.
        return !(merchant instanceof Villager villager)
                || artist(villager)
                && available(villager)
                && artworkValue(art) > 0
                && slots.getItem(2).getCount() == artworkValue(art);
    }

    /**
     * Fills the output slot with emeralds equal to the artwork value. The output is empty when
     * that value is 0, the offer is out of stock, or the villager already traded today. For
     * example, artwork worth 7 gives 7 emeralds and sets the offer's result count to 7.
     */
    public static void priceOutput(Merchant merchant, MerchantContainer slots) {
        MerchantOffer offer = slots.getActiveOffer();
        if (!buyback(offer)) {
            return;
        }
        ItemStack art = slots.getItem(0).is(PegboardContent.ARTWORK.get()) ? slots.getItem(0) : slots.getItem(1);
        int value = artworkValue(art);
        if (offer.isOutOfStock() || merchant instanceof Villager villager && !available(villager)) {
            value = 0;
        }
        slots.setItem(2, value == 0 ? ItemStack.EMPTY : new ItemStack(Items.EMERALD, value));
        // The offer's result is resized so that it matches the output. The trading player is then
        // sent the full offer list so their screen shows the new price. This happens only when the
        // count actually changed.
        if (value > 0 && offer.getResult().getCount() != value) {
            offer.getResult().setCount(value);
            if (merchant instanceof Villager villager && villager.getTradingPlayer() instanceof ServerPlayer trader) {
                // The arguments are the open menu's id, the offers, the villager level, its xp,
                // and two flags: show the progress bar and allow restocking.
                trader.sendMerchantOffers(
                        trader.containerMenu.containerId,
                        villager.getOffers(),
                        villager.getVillagerData().getLevel(),
                        villager.getVillagerXp(),
                        true,
                        true);
            }
        }
    }

    private PegboardVillagers() {
    }
}
