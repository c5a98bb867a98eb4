/*
 * Provides the client side of the drink alias feature. The nested Registration class listens on
 * the mod bus and does one-time startup work: it registers the coupon screen, an item overlay and
 * a coupon model property, and it assigns the static receiver hooks on the network class. The
 * outer class listens on the game bus. It appends coupon, portion and perk lines to item tooltips
 * and rolls the camera while an effect is active. It also clears skin and overlay caches on login,
 * logout, client level unload and resource reload, and on login and logout it clears milestones
 * and views as well.
 */
package com.soldarel.client.drinkalias;

import com.soldarel.Soldarel;
import com.soldarel.content.drinkalias.DrinkAliasNetwork;
import com.soldarel.content.drinkalias.DrinkAliasViews;
import com.soldarel.content.drinkalias.DrinkCouponMenu;
import com.soldarel.content.drinkalias.DrinkEndorsementContent;
import com.soldarel.content.drinkalias.effects.CouponState;
import com.soldarel.content.drinkalias.effects.DrinkPortions;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class DrinkCouponClient {
    private DrinkCouponClient() {
    }

    /**
     * Handlers here run on the mod bus during client startup, not once per in-game event.
     */
    @EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void screens(RegisterMenuScreensEvent event) {
            event.register(DrinkEndorsementContent.MENU.get(), DrinkCouponScreen::new);
        }

        /** Any item can be an endorsed drink, so the endorser's face may go on every item. */
        @SubscribeEvent
        public static void decorations(RegisterItemDecorationsEvent event) {
            DrinkAliasItemOverlay overlay = new DrinkAliasItemOverlay();
            // A single shared overlay instance is registered for each item present in the item
            // registry when this event fires.
            BuiltInRegistries.ITEM.forEach(item -> event.register(item, overlay));
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // The work is deferred to the main thread. It installs client handlers into static
            // fields of the network class and registers the item property.
            event.enqueueWork(() -> {
                DrinkAliasNetwork.milestoneReceiver = DrinkMilestonesClient::accept;
                // The property is 1 for plus coupons and 0 otherwise, so item models can switch
                // variants on it.
                ItemProperties.register(DrinkEndorsementContent.COUPON.get(), Soldarel.id("plus"),
                        (stack, level, entity, seed) -> CouponState.isPlus(stack) ? 1F : 0F);
                DrinkAliasNetwork.menuReceiver = payload -> {
                    var player = Minecraft.getInstance().player;
                    // State is applied only when the open menu's container id matches the payload,
                    // so a payload for a closed or replaced menu is ignored.
                    if (player != null && player.containerMenu instanceof DrinkCouponMenu menu
                            && menu.containerId == payload.menu()) {
                        menu.apply(payload.state());
                    }
                };
                DrinkAliasNetwork.stateReceiver = () -> {
                    var level = Minecraft.getInstance().level;
                    if (level != null) {
                        // The state hook carries no data. It only makes each loaded player
                        // recompute its display name so changed aliases show up.
                        level.players().forEach(player -> player.refreshDisplayName());
                    }
                };
                DrinkAliasNetwork.rescueReceiver = drink -> {
                    var minecraft = Minecraft.getInstance();
                    // An empty drink, or a call with no local player, shows no item activation
                    // animation.
                    if (minecraft.player != null && !drink.isEmpty()) {
                        minecraft.gameRenderer.displayItemActivation(drink);
                    }
                };
            });
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Cache clearing is handed to the client executor rather than run directly inside the
            // reload callback.
            event.registerReloadListener((ResourceManagerReloadListener) resources ->
                    Minecraft.getInstance().execute(DrinkCouponClient::clearClientCaches));
        }
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.is(DrinkEndorsementContent.COUPON.get())) {
            // Lines are added only if a line with the same translation key is not already present,
            // which prevents duplicates. For example, a plus coupon with charge 12 gains one gold
            // progress line built from 12 and 30.
            if (CouponState.isPlus(stack) && event.getToolTip().stream().noneMatch(line ->
                    translated(line, "progress"))) {
                event.getToolTip().add(DrinkAliasText.tr("progress", CouponState.charge(stack),
                        30).copy().withStyle(ChatFormatting.GOLD));
            }
            if (event.getToolTip().stream().noneMatch(line -> translated(line, "item_hint"))) {
                event.getToolTip().add(DrinkAliasText.tr("item_hint").copy()
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        // Half portions are checked on any item, not only coupons.
        if (DrinkPortions.half(stack)) {
            event.getToolTip().add(DrinkAliasText.tr("half", DrinkPortions.dilutions(stack))
                    .copy().withStyle(ChatFormatting.GRAY));
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Perk lines need a loaded level and an active connection, so nothing is added on menu
        // screens outside a world.
        if (minecraft.level == null || minecraft.getConnection() == null) {
            return;
        }
        DrinkAliasViews.View view = DrinkAliasViews.get(stack);
        if (view == null || !view.online()) {
            return;
        }
        // Each perk adds two lines: its name in aqua, then its description in gray.
        for (String id : view.perks()) {
            event.getToolTip().add(DrinkAliasText.perk(id).copy().withStyle(ChatFormatting.AQUA));
            event.getToolTip().add(DrinkAliasText.description(id).copy().withStyle(ChatFormatting.GRAY));
        }
    }

    private static boolean translated(Component line, String suffix) {
        // Only translatable contents match. A literal line with the same text does not count as
        // present.
        return line.getContents() instanceof TranslatableContents text
                && text.getKey().equals("drinkalias.soldarel." + suffix);
    }

    /**
     * Lowest priority makes this run after other listeners, so it adds 180 to whatever roll they
     * set. A roll of 5 becomes 185.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.hasEffect(DrinkEndorsementContent.UPSIDE_DOWN)) {
            event.setRoll(event.getRoll() + 180F);
        }
    }

    /**
     * Login and logout reset the same state, so nothing carries over from a previous connection.
     */
    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        DrinkMilestonesClient.clear();
        DrinkAliasViews.clear();
        clearClientCaches();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        DrinkMilestonesClient.clear();
        DrinkAliasViews.clear();
        clearClientCaches();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only client-side level unloads clear caches, so server level unloads in the same process
        // are ignored.
        if (event.getLevel().isClientSide()) {
            clearClientCaches();
        }
    }

    public static void clearClientCaches() {
        DrinkAliasSkins.clear();
        DrinkAliasItemOverlay.clear();
    }
}
