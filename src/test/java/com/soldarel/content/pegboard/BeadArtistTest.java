/*
 * Tests the bead artist villager profession. It checks that the profession's point of interest
 * matches the pegboard table and is in vanilla's acquirable_job_site tag, and that every trade
 * tier from 1 to 5 sells emerald-priced pegboard goods. It also checks that a master's reroll
 * offer sits last and, when bought through a real merchant menu, replaces the other offers. Each
 * test builds its villager with artist, which writes profession and tier into a VillagerData tag
 * and loads it through readAdditionalSaveData. The level, area and player come from TestBoot and
 * are held in fields of each test instance.
 */
package com.soldarel.content.pegboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import org.junit.jupiter.api.Test;

class BeadArtistTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos);

    /**
     * Creates a pegboard villager at the given tier by saving a VillagerData tag and reading it
     * back, rather than setting the data directly. The villager is placed at the centre of the
     * block next to the area on the x axis (x + 1.5, z + .5). It is added to the level so that
     * trading and offer refreshes work on a live entity.
     */
    private Villager artist(int tier) {
        Villager villager = new Villager(EntityType.VILLAGER, level);
        CompoundTag saved = new CompoundTag();
        saved.put("VillagerData", new VillagerData(PegboardVillagers.PROFESSION.get(), tier).save());
        villager.readAdditionalSaveData(saved);
        villager.moveTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + .5, 0, 0);
        level.addFreshEntity(villager);
        return villager;
    }

    @Test
    void theArtistWorksAtThePegboardTableAndSellsBeadGoodsAtEveryTier() {
        // The POI must accept the table's default block state, and the profession must take that
        // POI as its job site.
        assertTrue(PegboardVillagers.POI.get().is(PegboardContent.TABLE.get().defaultBlockState()));
        assertTrue(PegboardVillagers.PROFESSION.get().acquirableJobSite().test(PegboardVillagers.POI));
        // Being in vanilla's acquirable_job_site tag is what lets villagers without a job look for
        // this POI at all.
        assertTrue(PegboardVillagers.POI.is(TagKey.create(Registries.POINT_OF_INTEREST_TYPE,
                ResourceLocation.withDefaultNamespace("acquirable_job_site"))));
        // The tier 5 villager only serves as the context passed to getOffer; the listings
        // themselves are fetched tier by tier from the trade table.
        Villager villager = artist(5);
        var trades = VillagerTrades.TRADES.get(PegboardVillagers.PROFESSION.get());
        for (int tier = 1; tier <= 5; tier++) {
            // Each tier from 1 to 5 must have at least one listing; the message names the tier
            // that failed.
            assertTrue(trades.get(tier).length > 0, "tier " + tier);
            for (VillagerTrades.ItemListing listing : trades.get(tier)) {
                MerchantOffer offer = listing.getOffer(villager, villager.getRandom());
                ItemStack sold = offer.getResult();
                assertTrue(offer.getBaseCostA().is(Items.EMERALD));
                assertTrue(sold.getItem() instanceof PegboardItem, sold.toString());
                // Each of these three checks is an implication written as !a || b. A bag must
                // carry a palette colour, an artwork must have a positive value, and a box must
                // hold beads in its first slot. Other pegboard items pass these checks untouched.
                assertTrue(!sold.is(PegboardContent.BAG.get()) || BeadPalette.valid(PegboardItem.color(sold)));
                assertTrue(!sold.is(PegboardContent.ARTWORK.get()) || PegboardVillagers.artworkValue(sold) > 0);
                assertTrue(!sold.is(PegboardContent.BOX.get()) || PegboardData.box(PegboardItem.data(sold)).counts()[0] > 0);
            }
        }
    }

    @Test
    void aMasterArtistKeepsTheRerollLastAndAnEmeraldRerollsTheOffers() {
        Villager villager = artist(5);
        MerchantOffers offers = villager.getOffers();
        MerchantOffer board = new MerchantOffer(new ItemCost(Items.EMERALD, 2), new ItemStack(PegboardContent.BOARD_16.get()), 12, 2, .05F);
        offers.add(board);
        // refresh runs twice on purpose. The list must end up as the board offer plus exactly one
        // reroll, so a second call must not append another one.
        PegboardVillagers.refresh(villager, offers);
        PegboardVillagers.refresh(villager, offers);
        assertEquals(2, offers.size());
        assertTrue(BeadTradeRefresh.action(offers.getLast()));
        MerchantOffers apprentice = new MerchantOffers();
        // A tier 4 villager with an empty list gets nothing from refresh.
        PegboardVillagers.refresh(artist(4), apprentice);
        assertTrue(apprentice.isEmpty(), "only a master offers the reroll");

        // The purchase goes through a real vanilla MerchantMenu, so the trade container behaves as
        // in play: slot 0 takes the first payment and slot 2 shows the result.
        villager.setTradingPlayer(player);
        player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new MerchantMenu(id, inventory, villager), Component.empty()));
        MerchantMenu menu = (MerchantMenu) player.containerMenu;
        MerchantContainer input = (MerchantContainer) menu.getSlot(0).container;
        // Hint 1 selects the second offer, which is the reroll that refresh appended after the
        // board offer.
        menu.setSelectionHint(1);
        input.setItem(0, new ItemStack(Items.EMERALD, 3));
        assertTrue(input.getItem(2).is(PegboardContent.REFRESH.get()));
        BeadTradeRefresh.purchase(player, menu, villager, input);
        // Three emeralds go in and two remain, so the reroll costs one emerald.
        assertEquals(2, input.getItem(0).getCount());
        MerchantOffers rerolled = villager.getOffers();
        // After the reroll, the hand-made board offer is gone and new offers have appeared. The
        // reroll is again last, and every offer before it sells a pegboard item.
        assertTrue(rerolled.size() > 2);
        assertFalse(rerolled.contains(board));
        assertTrue(BeadTradeRefresh.action(rerolled.getLast()));
        rerolled.subList(0, rerolled.size() - 1).forEach(offer -> assertTrue(offer.getResult().getItem() instanceof PegboardItem));
    }
}
