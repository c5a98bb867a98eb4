/*
 * Checks the binoculars and the binocular helmet. It covers crafting that changes the maximum zoom
 * or installs helmet upgrades, and payloads sent from the client and handled on the server. It
 * also covers the open helmet's night vision and durability drain, sharing a distance in chat, and
 * a helmet worn by a tamed wolf. The receive helper sends each payload through its registered
 * codec before handing it to the handler, so the codecs are tested together with the handlers. The
 * craft helper runs a one-row crafting grid through the level's recipe manager.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.network.BinocularZoomPayload;
import com.soldarel.network.BinocularsDistanceSharePayload;
import com.soldarel.network.BinocularsHelmetTogglePayload;
import com.soldarel.network.BinocularsHelmetZoomPayload;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class BinocularsTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos);

    /** Sends the payload from the player's client: through its codec to its registered handler. */
    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        // Matches on the payload's type id among the server-bound registrations; the cast is
        // needed because that list is not typed per payload. It throws if nothing is registered.
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id()) && each.toServer()).findFirst().orElseThrow();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        // Encoding into a buffer and decoding from it gives the handler a decoded copy, with this
        // player as its context.
        registration.codec().encode(buffer, payload);
        registration.handler().handle(registration.codec().decode(buffer), () -> player);
    }

    private Optional<ItemStack> craft(ItemStack... items) {
        // Width is the item count and height 1; the result is empty when no recipe matches.
        CraftingInput input = CraftingInput.of(items.length, 1, List.of(items));
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(recipe -> recipe.value().assemble(input, level.registryAccess()));
    }

    private static ItemStack helmet(BinocularsHelmetUpgrade... upgrades) {
        ItemStack helmet = new ItemStack(Soldarel.BINOCULARS_HELMET.get());
        for (BinocularsHelmetUpgrade upgrade : upgrades) {
            // Writes the upgrade directly, without crafting.
            BinocularsHelmetItem.installUpgrade(helmet, upgrade);
        }
        return helmet;
    }

    @Test
    void glassPanesRaiseAndTintedGlassLowersTheMaximumZoom() {
        ItemStack binoculars = new ItemStack(Soldarel.BINOCULARS.get());
        // One glass pane raises the maximum zoom to 5.0; tinted glass lowers it to 3.0.
        ItemStack raised = craft(binoculars, new ItemStack(Items.GLASS_PANE)).orElseThrow();
        assertEquals(5.0, BinocularsItem.getMaxZoom(raised));
        assertEquals(3.0, BinocularsItem.getMaxZoom(craft(binoculars, new ItemStack(Items.TINTED_GLASS)).orElseThrow()));
        // A single pane per craft: two panes at once, or any other item, match no recipe.
        assertTrue(craft(binoculars, new ItemStack(Items.GLASS_PANE), new ItemStack(Items.GLASS_PANE)).isEmpty());
        assertTrue(craft(binoculars, new ItemStack(Items.DIAMOND)).isEmpty());
        // Three more panes raise the maximum one step each: 5.0 + 3 = 8.0, and the next pane is
        // refused.
        for (int i = 0; i < 3; i++) {
            raised = craft(raised, new ItemStack(Items.GLASS_PANE)).orElseThrow();
        }
        assertEquals(8.0, BinocularsItem.getMaxZoom(raised));
        assertTrue(craft(raised, new ItemStack(Items.GLASS_PANE)).isEmpty(), "8.0x is the limit");
    }

    @Test
    void helmetTakesUpToTwoDifferentUpgradesFromTheirMaterials() {
        // A splash potion of night vision installs that upgrade; a drinkable one is refused
        // afterwards because the upgrade is already installed.
        ItemStack nightVision = craft(helmet(), PotionContents.createItemStack(Items.SPLASH_POTION, Potions.NIGHT_VISION)).orElseThrow();
        assertTrue(BinocularsHelmetItem.hasUpgrade(nightVision, BinocularsHelmetUpgrade.NIGHT_VISION));
        assertTrue(craft(nightVision, PotionContents.createItemStack(Items.POTION, Potions.NIGHT_VISION)).isEmpty(), "installed once");
        // A glow ink sac adds monochrome, making two upgrades, so a compass for a third is
        // refused.
        ItemStack two = craft(nightVision, new ItemStack(Items.GLOW_INK_SAC)).orElseThrow();
        assertTrue(BinocularsHelmetItem.hasUpgrade(two, BinocularsHelmetUpgrade.MONOCHROME));
        assertEquals(2, BinocularsHelmetItem.upgradeCount(two));
        assertTrue(craft(two, new ItemStack(Items.COMPASS)).isEmpty(), "two upgrades at most");
    }

    @Test
    void zoomPayloadsSetTheZoomOfBinocularsInUseAndOfTheWornHelmet() {
        ItemStack binoculars = new ItemStack(Soldarel.BINOCULARS.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, binoculars);
        // Ignored while the binoculars are not in use, so the zoom stays at 1.0.
        receive(player, new BinocularZoomPayload(false, 3.0));
        assertEquals(1.0, BinocularsItem.getZoom(binoculars), "only while looking through them");
        binoculars.use(level, player, InteractionHand.MAIN_HAND);
        receive(player, new BinocularZoomPayload(false, 3.0));
        assertEquals(3.0, BinocularsItem.getZoom(binoculars));
        // 9.0 is clamped to 4.0, the maximum of binoculars with no glass added.
        receive(player, new BinocularZoomPayload(false, 9.0));
        assertEquals(4.0, BinocularsItem.getZoom(binoculars));

        ItemStack helmet = helmet();
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        // The helmet payload has no use check and sets the zoom of the helmet in the head slot.
        receive(player, new BinocularsHelmetZoomPayload(2.5));
        assertEquals(2.5, BinocularsItem.getZoom(helmet));
    }

    @Test
    void togglingANightVisionHelmetGivesHiddenNightVisionThatDrainsItUntilClosed() {
        ItemStack helmet = helmet(BinocularsHelmetUpgrade.NIGHT_VISION, BinocularsHelmetUpgrade.TREASURE);
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        // Opening gives night vision with visibility off and takes one durability point at once.
        receive(player, new BinocularsHelmetTogglePayload(true));
        assertTrue(BinocularsHelmetItem.isOpen(helmet));
        assertTrue(player.hasEffect(MobEffects.NIGHT_VISION));
        assertFalse(player.getEffect(MobEffects.NIGHT_VISION).isVisible());
        assertEquals(1, helmet.getDamageValue(), "opening drains at once");

        TestBoot.mod().runTicks(100);
        assertTrue(player.hasEffect(MobEffects.NIGHT_VISION));
        // Over 100 ticks, night vision drains at ticks 40 and 80 and the treasure upgrade at tick
        // 100: 1 + 2 + 1 = 4.
        assertEquals(1 + 2 + 1, helmet.getDamageValue(), "night vision every 40 ticks, treasure every 100");
        // Resetting tickCount stands for a rejoin. A drain time saved beyond the new count is not
        // waited for, so the very next tick drains again.
        player.tickCount = 0;
        TestBoot.mod().runTicks(1);
        assertTrue(helmet.getDamageValue() > 4, "a drain time saved before rejoining is not waited out");

        // Closing removes the effect, and no drain follows over the next 100 ticks.
        receive(player, new BinocularsHelmetTogglePayload(false));
        assertFalse(BinocularsHelmetItem.isOpen(helmet));
        assertFalse(player.hasEffect(MobEffects.NIGHT_VISION));
        int drained = helmet.getDamageValue();
        TestBoot.mod().runTicks(100);
        assertEquals(drained, helmet.getDamageValue());
    }

    @Test
    void anOpenDistanceHelmetSharesTheDistanceInChatUnderTheWearersName() {
        player.setItemSlot(EquipmentSlot.HEAD, helmet(BinocularsHelmetUpgrade.DISTANCE));
        receive(player, new BinocularsHelmetTogglePayload(true));
        // The target is 12 blocks away along z from the eye, so the distance argument reads 12.0.
        receive(player, new BinocularsDistanceSharePayload(player.getX(), player.getEyeY(), player.getZ() + 12, false));
        // The recording connection keeps sent packets; the last one must be the system chat line.
        ClientboundSystemChatPacket line = (ClientboundSystemChatPacket) player.connection.sentPackets().getLast();
        Object[] args = ((TranslatableContents) line.content().getContents()).getArgs();
        assertEquals(player.getGameProfile().getName(), ((Component) args[0]).getString());
        assertEquals("12.0", args[1]);
    }

    private Wolf tamedWolf() {
        Wolf wolf = EntityType.WOLF.create(level);
        CompoundTag owner = new CompoundTag();
        // Setting an owner UUID through saved data tames the wolf to this player; it stands one
        // block east.
        owner.putUUID("Owner", player.getUUID());
        wolf.readAdditionalSaveData(owner);
        wolf.moveTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(wolf);
        return wolf;
    }

    private boolean interact(Wolf wolf) {
        // A cancelled event means the mod handled the click.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, wolf)).isCanceled();
    }

    @Test
    void ownerPutsTheHelmetOnATameWolfAndTakesItOffWithADoubleClick() {
        Wolf wolf = tamedWolf();
        ItemStack helmet = helmet(BinocularsHelmetUpgrade.DISTANCE);
        player.setItemInHand(InteractionHand.MAIN_HAND, helmet);
        // Holding the helmet, the owner's click moves it onto the wolf, emptying the hand, and the
        // helmet is worn open.
        assertTrue(interact(wolf));
        assertTrue(helmet.isEmpty());
        ItemStack worn = wolf.getItemBySlot(EquipmentSlot.HEAD);
        assertTrue(BinocularsHelmetItem.isOpen(worn));
        var progress = player.getAdvancements().getOrStartProgress(player.server.getAdvancements().get(Soldarel.id("adventure/wolf_upgrade")));
        // The distance criterion of the wolf upgrade advancement is no longer among the remaining
        // ones.
        progress.getRemainingCriteria().forEach(criterion -> assertFalse(criterion.equals("distance")));

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A single empty-hand click does nothing by itself; it starts the double-click window.
        assertFalse(interact(wolf));
        TestBoot.mod().runTicks(13);
        // A second click 13 ticks later is too slow. One 5 ticks after that counts, so the window
        // is longer than 5 ticks and shorter than 13.
        assertFalse(interact(wolf), "too slow for a double click");
        TestBoot.mod().runTicks(5);
        assertTrue(interact(wolf));
        assertTrue(wolf.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        // The helmet is returned to the inventory closed.
        ItemStack back = player.getInventory().items.stream().filter(stack -> stack.is(Soldarel.BINOCULARS_HELMET.get())).findFirst().orElseThrow();
        assertFalse(BinocularsHelmetItem.isOpen(back));
    }

    @Test
    void distanceHelmetSendsTheWolfAfterTheNearestMonsterButNotCreepersAndGivesUpOutOfRange() {
        Wolf wolf = tamedWolf();
        wolf.setItemSlot(EquipmentSlot.HEAD, helmet(BinocularsHelmetUpgrade.DISTANCE));
        // The creeper is nearer, 3 blocks east, than the zombie 10 east, yet the wolf picks the
        // zombie because creepers are skipped.
        Mob creeper = spawn(EntityType.CREEPER, 3);
        Mob zombie = spawn(EntityType.ZOMBIE, 10);
        TestBoot.mod().runTicks(10);
        assertEquals(zombie, wolf.getTarget());
        assertTrue(BinocularsHelmetWolfHandler.isDistanceChasing(wolf));
        assertNull(creeper.getTarget());

        // Moving the zombie 100 blocks away ends the chase within one tick.
        zombie.moveTo(wolf.getX() + 100, wolf.getY(), wolf.getZ(), 0, 0);
        TestBoot.mod().runTicks(1);
        assertNull(wolf.getTarget());
        assertFalse(BinocularsHelmetWolfHandler.isDistanceChasing(wolf));
    }

    private Mob spawn(EntityType<? extends Mob> type, int east) {
        Mob mob = type.create(level);
        // east is counted in blocks from the area's corner, along the same row as the wolf.
        mob.moveTo(pos.getX() + 1.5 + east, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(mob);
        return mob;
    }
}
