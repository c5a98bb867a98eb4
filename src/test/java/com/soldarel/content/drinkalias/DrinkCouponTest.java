/*
 * Tests the drink alias coupon. A player chooses a held drink as a sample, pays experience levels
 * to claim it under a nickname, can upgrade the coupon to its plus form, and can buy tiered perks.
 * Changes arrive as `Edit` payloads carrying an action code, a text and a choice index. The menu
 * reports each outcome in `response`, while the claim itself lives in `DrinkEndorsementData`. The
 * tests also check the recipe gate on deaths, the name-format events, and the `State` and
 * `Milestone` payloads sent to the client.
 */
package com.soldarel.content.drinkalias;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.content.drinkalias.effects.CouponState;
import com.soldarel.content.drinks.BeverageContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Recipe;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class DrinkCouponTest {
    private final ServerLevel level = TestBoot.level();

    /**
     * Generic form of the payload filter used elsewhere: returns every captured payload of the
     * given class, in send order.
     */
    static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        return player.connection.sentPackets().stream().filter(p -> p instanceof ClientboundCustomPayloadPacket c
                && type.isInstance(c.payload())).map(p -> type.cast(((ClientboundCustomPayloadPacket) p).payload())).toList();
    }

    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        registration.handler().handle(payload, () -> player);
    }

    /** Opens the coupon in the main hand and picks the drink in hotbar slot 1 as the sample. */
    static DrinkCouponMenu open(ServerPlayer player, ItemStack coupon, ItemStack drink) {
        player.setItemInHand(InteractionHand.MAIN_HAND, coupon);
        player.getInventory().setItem(1, drink);
        coupon.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        DrinkCouponMenu menu = (DrinkCouponMenu) player.containerMenu;
        // Clicking slot 29 chooses the sample; each later call to `clicked` on the same slot
        // chooses whatever drink is then in inventory slot 1.
        menu.clicked(29, 0, ClickType.PICKUP, player);
        return menu;
    }

    static void edit(ServerPlayer player, DrinkCouponMenu menu, int action, String text, int choice) {
        // Ticks once before each edit, so successive edits arrive on different server ticks.
        TestBoot.mod().runTicks(1);
        receive(new DrinkAliasNetwork.Edit(menu.containerId, action, text, choice), player);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPlayerWhoHasDiedLearnsTheCouponRecipeAndOnlyThenMayCraftIt() {
        ServerPlayer player = TestBoot.player(TestBoot.area());
        Recipe<CraftingInput> recipe = (Recipe<CraftingInput>) level.getRecipeManager().byKey(Soldarel.id("drink_alias_coupon")).orElseThrow().value();
        CraftingInput input = CraftingInput.of(2, 1, List.of(new ItemStack(Items.PAPER), new ItemStack(Items.GLASS_BOTTLE)));
        // The crafting context names the player whose state `recipe.matches` consults; it is reset
        // in `finally` so it cannot leak into other tests.
        DrinkCraftingContext.set(player);
        try {
            // With no deaths recorded, logging in neither teaches the recipe nor lets it match
            // paper plus a glass bottle.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            assertFalse(player.getRecipeBook().contains(Soldarel.id("drink_alias_coupon")));
            assertFalse(recipe.matches(input, level));

            // After one death, a respawn teaches the recipe and sends exactly one secret toast; a
            // second respawn sends no further toast.
            player.getStats().setValue(player, Stats.CUSTOM.get(Stats.DEATHS), 1);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
            assertTrue(player.getRecipeBook().contains(Soldarel.id("drink_alias_coupon")));
            assertTrue(recipe.matches(input, level));
            assertEquals(1, sent(player, DrinkAliasNetwork.Milestone.class).stream().filter(DrinkAliasNetwork.Milestone::secretToast).count());
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
            assertEquals(1, sent(player, DrinkAliasNetwork.Milestone.class).stream().filter(DrinkAliasNetwork.Milestone::secretToast).count());
        } finally {
            DrinkCraftingContext.set(null);
        }
    }

    @Test
    void theCouponBindsTheClickedDrinkToItsHolderUnderAnAliasForFiveLevels() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        player.experienceLevel = 7;
        DrinkCouponMenu menu = open(player, new ItemStack(DrinkEndorsementContent.COUPON.get()), new ItemStack(BeverageContent.ICE_TEA.get()));
        assertTrue(menu.sample().is(BeverageContent.ICE_TEA.get()));
        edit(player, menu, 0, "Tea Lover", 0);
        assertEquals(1, menu.response);
        assertEquals(2, player.experienceLevel);
        DrinkEndorsementData.Profile profile = DrinkEndorsementData.get(level).byDrink(Soldarel.id("ice_tea"));
        assertEquals(player.getUUID(), profile.owner);
        assertEquals("Tea Lover", profile.nickname);
        assertEquals("Tea Lover", sent(player, DrinkAliasNetwork.State.class).getLast().state().getList("Entries", 10).getCompound(0).getString("Nickname"));
        assertTrue(sent(player, DrinkAliasNetwork.Milestone.class).getLast().firstDrink().is(BeverageContent.ICE_TEA.get()));
        assertTrue(player.getAdvancements().getOrStartProgress(player.server.getAdvancements().get(Soldarel.id("adventure/drink_era"))).isDone());

        // Once the drink is claimed, both the chat display name and the tab-list name are replaced
        // by the same alias text instead of "Tester".
        PlayerEvent.NameFormat name = NeoForge.EVENT_BUS.post(new PlayerEvent.NameFormat(player, Component.literal("Tester")));
        assertEquals("牢Tea", name.getDisplayname().getString());
        assertEquals("牢Tea", NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(player)).getDisplayName().getString());

        ServerPlayer rival = TestBoot.player(pos.offset(3, 0, 0));
        rival.experienceLevel = 10;
        DrinkCouponMenu other = open(rival, new ItemStack(DrinkEndorsementContent.COUPON.get()), new ItemStack(BeverageContent.ICE_TEA.get()));
        edit(rival, other, 0, "Me Too", 0);
        // The rival asks for a drink that is already claimed and gets response 4 at no cost;
        // switching to another drink with only 4 of the 5 levels gives response 5.
        assertEquals(4, other.response);
        assertEquals(10, rival.experienceLevel);
        rival.getInventory().setItem(1, new ItemStack(BeverageContent.PESTICIDE.get()));
        other.clicked(29, 0, ClickType.PICKUP, rival);
        rival.experienceLevel = 4;
        edit(rival, other, 0, "Me Too", 0);
        assertEquals(5, other.response);

        // Action 3 gives up the claim, reported as response 11, and the tab-list name override is
        // cleared.
        edit(player, menu, 3, "", 0);
        assertEquals(11, menu.response);
        assertNull(DrinkEndorsementData.get(level).byDrink(Soldarel.id("ice_tea")));
        assertNull(NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(player)).getDisplayName());
    }

    @Test
    void aPlusCouponSellsOneOfTwoOfferedPerksPerTier() {
        ServerPlayer player = TestBoot.player(TestBoot.area());
        player.experienceLevel = 100;
        ItemStack coupon = new ItemStack(DrinkEndorsementContent.COUPON.get());
        DrinkCouponMenu menu = open(player, coupon, new ItemStack(BeverageContent.ELECTROLYTE_WATER.get()));
        edit(player, menu, 1, "", 0);
        assertEquals(7, menu.response);
        edit(player, menu, 0, "Volt", 0);
        edit(player, menu, 1, "", 0);
        assertTrue(CouponState.isPlus(coupon));
        assertEquals(65, player.experienceLevel);
        // Exactly two offers are drawn from the tier 1 catalogue; buying the second one costs 10
        // levels (65 → 55) and brings in tier 2 offers.
        List<String> offers = menu.offers;
        assertEquals(2, offers.size());
        assertTrue(DrinkPerks.catalogue(1, false).containsAll(offers));
        edit(player, menu, 2, offers.get(1), 1);
        assertEquals(List.of(offers.get(1)), DrinkEndorsementData.get(level).byPlayer(player.getUUID()).perks);
        assertEquals(55, player.experienceLevel);
        assertTrue(DrinkPerks.catalogue(2, false).containsAll(menu.offers));
        // Buying a perk that is not among the current offers is rejected with response 10.
        edit(player, menu, 2, "not_offered", 0);
        assertEquals(10, menu.response);
    }
}
