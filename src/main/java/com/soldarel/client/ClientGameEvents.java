/*
 * Routes client-side game events to the mod's per-feature effect classes and turns certain clicks
 * and keys into local effects or server packets. Each client tick first advances every feature's
 * state, then syncs the desk-sleep screen, then counts down two input cooldowns. Render events fan
 * out to the features' overlay, hand and world renderers. The bag-throw and whip-swing inputs
 * share one pattern: a static tick cooldown gates the action, a nonce is incremented and sent in
 * the serverbound payload, and onClientTick lowers the cooldown.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.LeatherWhipItem;
import com.soldarel.network.SoldarelNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class ClientGameEvents {
    /**
     * Ticks left before another bag-throw packet may be sent; set to 8 after each send, so throws
     * go out at most once every 8 ticks.
     */
    private static int throwBagCooldown;
    /**
     * Pre-incremented before each throw packet, so the first packet carries 1 and each later one
     * the next integer.
     */
    private static int throwBagNonce;
    /**
     * Ticks left before another empty-air whip swing is accepted; set to 4 after each swing and
     * lowered in onClientTick.
     */
    private static int whipCooldown;
    private static int whipNonce;

    private ClientGameEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        FlipFlopClientEffects.clientTick();
        UreaBagClientInput.clientTick();
        UreaBagClientEffects.clientTick();
        DeskSleepClientState.clientTick();
        NumbHandClientEffects.clientTick();
        ChalkClientEffects.clientTick();
        RiceBowlClientEffects.clientTick();
        MelodicaClientEffects.clientTick();
        RemoteMelodicaAudio.clientTick();
        // Drains every queued press of the key, so two presses in one tick toggle the guide twice.
        while (SoldarelKeyMappings.TOGGLE_MELODICA_NOTE_GUIDE.consumeClick()) {
            MelodicaClientEffects.toggleNoteGuide();
        }
        // Runs after the feature ticks, so it sees sleep state updated this tick; the sleep screen
        // opens only over no screen, and on waking it is told rather than closed here.
        if (DeskSleepClientState.isLocalDeskSleeping()) {
            if (Minecraft.getInstance().screen == null) {
                Minecraft.getInstance().setScreen(new DeskSleepScreen());
            }
        } else if (Minecraft.getInstance().screen instanceof DeskSleepScreen sleepScreen) {
            sleepScreen.onPlayerWokeUp();
        }
        // Cooldowns drop last, once per tick; a value of 8 set during an event blocks the action
        // for the next 8 ticks.
        if (throwBagCooldown > 0) {
            throwBagCooldown--;
        }
        if (whipCooldown > 0) {
            whipCooldown--;
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        FlipFlopClientEffects.renderFootprintOverlay(event.getGuiGraphics());
        UreaBagClientEffects.renderContainedOverlay(event.getGuiGraphics());
        DeskSleepClientState.renderSleepOverlay(event.getGuiGraphics());
        NumbHandClientEffects.renderHotbarRecoil(event.getGuiGraphics());
        SchoolDeskClientEffects.renderClockHint(event.getGuiGraphics());
        SchoolDeskClientEffects.renderChairSleepHint(event.getGuiGraphics());
        MelodicaClientEffects.renderNoteGuide(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void onRenderHotbarPre(RenderGuiLayerEvent.Pre event) {
        // Only the hotbar layer is shifted, and only while the numb-hand shake offset is nonzero.
        if (!event.getName().equals(VanillaGuiLayers.HOTBAR)
                || NumbHandClientEffects.hotbarShakeOffset() == 0.0F) {
            return;
        }
        // Pushes before translating so the shift applies to the hotbar alone; onRenderHotbarPost
        // pops under the same test, and the two must stay in step so each push has one pop.
        event.getGuiGraphics().pose().pushPose();
        event.getGuiGraphics().pose().translate(NumbHandClientEffects.hotbarShakeOffset(), 0.0F, 0.0F);
    }

    @SubscribeEvent
    public static void onRenderHotbarPost(RenderGuiLayerEvent.Post event) {
        if (!event.getName().equals(VanillaGuiLayers.HOTBAR)
                || NumbHandClientEffects.hotbarShakeOffset() == 0.0F) {
            return;
        }
        event.getGuiGraphics().pose().popPose();
    }

    @SubscribeEvent
    public static void onRenderChatPost(RenderGuiLayerEvent.Post event) {
        // Chalk HUD is drawn right after the chat layer has rendered.
        if (event.getName().equals(VanillaGuiLayers.CHAT)) {
            ChalkClientEffects.renderHud(event.getGuiGraphics());
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        RiceBowlClientEffects.renderHand(event);
        LeatherWhipClientEffects.renderHand(event);
        MelodicaClientEffects.renderHand(event);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        UreaBagPreviewRenderer.render(event);
        UreaBagFallingBlockGhostRenderer.render(event);
        ChalkClientEffects.renderDrawings(event);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        StiffNeckClientEffects.onCameraAngles(event);
    }

    @SubscribeEvent
    public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Sends a throw only for the main hand, off cooldown, with a player and no open screen,
        // while sneaking and carrying a bag with positive height. Example: a throw at tick 0 sends
        // nonce 1, and clicks in the next 8 ticks are ignored.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || throwBagCooldown > 0
                || minecraft.player == null
                || minecraft.screen != null
                || !minecraft.player.isShiftKeyDown()
                || UreaBagClientState.carriedHeight(minecraft.player.getId()) <= 0.0F) {
            return;
        }
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundThrowUreaBagPayload(++throwBagNonce));
        throwBagCooldown = 8;
    }

    @SubscribeEvent
    public static void onClientSpongeUse(PlayerInteractEvent.RightClickBlock event) {
        // Since && binds tighter than ||, the negated test is (sponge or wet sponge and a drawing
        // at the block) or (water bottle and a drawing on the clicked face).
        if (!event.getLevel().isClientSide()
                || event.getHand() != InteractionHand.MAIN_HAND
                || !((event.getItemStack().is(Blocks.SPONGE.asItem())
                || event.getItemStack().is(Blocks.WET_SPONGE.asItem()))
                && ChalkClientState.hasDrawing(event.getPos())
                || isWaterBottle(event.getItemStack())
                && ChalkClientState.hasDrawing(event.getPos(), event.getFace()))) {
            return;
        }
        // Cancelling with SUCCESS stops the normal client-side use of the item on that block.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static boolean isWaterBottle(final ItemStack stack) {
        // Stacks without a potion component fall back to PotionContents.EMPTY, whose absent potion
        // maps to false.
        return stack.is(Items.POTION)
                && stack.getOrDefault(DataComponents.POTION_CONTENTS,
                PotionContents.EMPTY)
                .potion()
                .map(potion -> potion.is(Potions.WATER))
                .orElse(false);
    }

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Swings only for the main hand, off cooldown, with a player, no open screen and a
        // whip-like item in the main hand.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || whipCooldown > 0
                || minecraft.player == null
                || minecraft.screen != null
                || !LeatherWhipItem.isWhipLike(minecraft.player.getMainHandItem())) {
            return;
        }
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundSwingLeatherWhipPayload(++whipNonce));
        // Runs the sweep locally at once, passing false where onAttackEntity passes true.
        LeatherWhipItem.performSweep(minecraft.player, false);
        whipCooldown = 4;
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // AttackEntityEvent fires on both sides; the client-side check limits the sweep to the
        // client copy.
        if (event.getEntity().level().isClientSide() && LeatherWhipItem.isWhipLike(event.getEntity().getMainHandItem())) {
            LeatherWhipItem.performSweep(event.getEntity(), true);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // The two item checks are independent, so each item triggers only its own effect.
        if (event.getLevel().isClientSide()
                && event.getItemStack().is(Soldarel.RICE_BOWL.get())) {
            RiceBowlClientEffects.trigger(event.getHand());
        }
        if (event.getLevel().isClientSide() && event.getItemStack().is(Soldarel.MELODICA.get())) {
            MelodicaClientEffects.onToggleRequested();
        }
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // Action 1 is a key press; a press of the sneak binding with no screen open leaves
        // melodica playing mode.
        if (event.getAction() == 1
                && Minecraft.getInstance().screen == null
                && Minecraft.getInstance().options.keyShift.matches(event.getKey(), event.getScanCode())
                && MelodicaClientEffects.isPlaying()) {
            MelodicaClientEffects.exitPlaying();
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        // Shift-scrolling with a chalk box adjusts chalk instead; cancelling keeps the scroll from
        // also changing the hotbar slot.
        if (Minecraft.getInstance().screen == null
                && ChalkClientEffects.holdingChalkBox()
                && Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.isShiftKeyDown()) {
            ChalkClientEffects.scroll(event.getScrollDeltaY());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onChalkThrow(InputEvent.MouseButton.Pre event) {
        // Button 0 is the left mouse button and action 1 a press; cancelling stops the click from
        // also reaching the normal attack handling.
        if (event.getButton() == 0
                && event.getAction() == 1
                && Minecraft.getInstance().screen == null
                && ChalkClientEffects.holdingChalkBox()) {
            ChalkClientEffects.throwChalk();
            event.setCanceled(true);
        }
    }
}
