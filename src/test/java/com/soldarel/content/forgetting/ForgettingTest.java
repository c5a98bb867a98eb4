/*
 * Tests the forgetting effect: how it is given and cleared, how its fade grows while no one
 * watches and holds once the entity is named in chat, and what happens to fully faded entities.
 * The forget helper adds the effect and posts the Added event itself. effectClear calls the
 * command mixin's wrappers by reflection with a lambda as the removal, so the clearing path runs
 * without a real command. The clear tests check ForgettingManager's entry under KEY in the
 * entity's persistent data.
 */
package com.soldarel.content.forgetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.content.MusicSheetItem;
import com.soldarel.mixin.ForgettingEffectCommandsMixin;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Method;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class ForgettingTest {
    private static final ServerLevel LEVEL = TestBoot.level();

    /** Gives the forgetting effect, as a command or a potion does: the game posts its Added event. */
    private static void forget(LivingEntity entity) {
        // 6000 ticks is five minutes.
        MobEffectInstance effect = new MobEffectInstance(ForgettingContent.EFFECT, 6000);
        entity.addEffect(effect);
        // The null arguments are the previous instance and the source, neither of which exists
        // here.
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(entity, null, effect, null));
    }

    private static <T extends LivingEntity> T spawn(EntityType<T> type, BlockPos pos, float yRot) {
        T entity = type.create(LEVEL);
        // Centered on the block with the given yaw, which decides the way a watcher faces.
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0);
        LEVEL.addFreshEntity(entity);
        return entity;
    }

    private static Component chat(ServerPlayer sender, String text) {
        // Returns the message after the listeners have run, so tests can read any styling they
        // applied.
        return NeoForge.EVENT_BUS.post(new ServerChatEvent(sender, text, Component.literal(text))).getMessage();
    }

    /** /effect clear on the target, through the mixin's wrapper of the command's removal: of one effect, or of all when null. */
    private static boolean effectClear(LivingEntity target, Holder<MobEffect> effect) throws ReflectiveOperationException {
        // The lambda performs the same removal the command would: removeAllEffects when effect is
        // null, otherwise removeEffect.
        Operation<Boolean> removal = args -> effect == null ? target.removeAllEffects() : target.removeEffect(effect);
        // The wrappers are found by their mixin method names and parameter lists. If either
        // changes, getDeclaredMethod throws and the test fails.
        Method wrapper = effect == null
                ? ForgettingEffectCommandsMixin.class.getDeclaredMethod("soldarel$clearForgetting", LivingEntity.class, Operation.class)
                : ForgettingEffectCommandsMixin.class.getDeclaredMethod("soldarel$clearForgettingEffect", LivingEntity.class, Holder.class, Operation.class);
        wrapper.setAccessible(true);
        // Static call with a null receiver. The boolean is whether the target counts as cleared.
        return (boolean) (effect == null ? wrapper.invoke(null, target, removal) : wrapper.invoke(null, target, effect, removal));
    }

    @Test
    void effectClearEndsForgettingAndCountsOnlyATargetWithSomethingToClear() throws ReflectiveOperationException {
        ServerPlayer player = TestBoot.player(TestBoot.area());
        forget(player);
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200));
        // Clearing speed returns true because speed was present, and the forgetting entry stays.
        assertTrue(effectClear(player, MobEffects.MOVEMENT_SPEED));
        assertTrue(player.getPersistentData().contains(ForgettingManager.KEY), "clearing another effect leaves forgetting");
        // Clearing forgetting itself removes both the effect and the persistent entry.
        assertTrue(effectClear(player, ForgettingContent.EFFECT));
        assertFalse(player.hasEffect(ForgettingContent.EFFECT) || player.getPersistentData().contains(ForgettingManager.KEY));
        forget(player);
        // Clearing all effects also removes both.
        assertTrue(effectClear(player, null));
        assertFalse(player.hasEffect(ForgettingContent.EFFECT) || player.getPersistentData().contains(ForgettingManager.KEY));

        ServerPlayer plain = TestBoot.player(TestBoot.area());
        // A player with nothing to clear is not counted by either form.
        assertFalse(effectClear(plain, null));
        assertFalse(effectClear(plain, ForgettingContent.EFFECT));
    }

    @Test
    void aLoneTotemIsGroundIntoAForgettingTotem() {
        GrindstoneMenu menu = new GrindstoneMenu(1, TestBoot.player(TestBoot.area()).getInventory());
        // A totem alone in slot 0 puts a forgetting totem in the result slot 2. Adding a book in
        // slot 1 empties the result.
        menu.getSlot(0).set(new ItemStack(Items.TOTEM_OF_UNDYING));
        assertTrue(menu.getSlot(2).getItem().is(ForgettingContent.TOTEM.get()));
        menu.getSlot(1).set(new ItemStack(Items.BOOK));
        assertTrue(menu.getSlot(2).getItem().isEmpty());
    }

    @Test
    void theForgettingFadeWhileUnobservedUnlessNamedInChat() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        forget(player);
        // The zombie stands 4 blocks away in z with yaw 180, which faces the player, and the fade
        // stays at 0.
        Zombie watcher = spawn(EntityType.ZOMBIE, pos.offset(0, 0, 4), 180.0F);
        TestBoot.mod().runTicks(20);
        assertEquals(0, ForgettingManager.fade(player), "watched");
        // Once the watcher is gone, 120 ticks raise the fade to 10. At that fade, movement speed
        // is 0.1 times 0.94, a 6 percent cut.
        watcher.discard();
        TestBoot.mod().runTicks(120);
        assertEquals(10, ForgettingManager.fade(player));
        assertEquals(0.1 * 0.94, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);

        // The friend is 500 blocks away, so only the chat mention can reach the faded player, not
        // sight.
        ServerPlayer friend = TestBoot.player(pos.offset(500, 0, 0));
        Component message = chat(friend, "where is " + player.getGameProfile().getName() + "?");
        // The name must appear as its own sibling, styled like the first sibling but yellow.
        assertTrue(message.getSiblings().stream().anyMatch(part -> part.getString().equals(player.getGameProfile().getName())
                && part.getStyle().equals(message.getSiblings().getFirst().getStyle().withColor(ChatFormatting.YELLOW))), "the name is highlighted");
        // After being named, 90 more ticks pass and the fade stays at 10.
        TestBoot.mod().runTicks(90);
        assertEquals(10, ForgettingManager.fade(player), "remembered for a while");
        // The faded player's own chat carries an insertion of PREFIX followed by the fade value
        // 10.
        assertEquals(ForgettingChatSnapshot.PREFIX + 10, chat(player, "hello").getStyle().getInsertion());
    }

    @Test
    void theFullyFadedCannotHarmOrBeHarmedOrActAndWasteAway() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        Silverfish silverfish = spawn(EntityType.SILVERFISH, pos.offset(3, 0, 0), 0.0F);
        forget(player);
        forget(silverfish);
        // Running 10 ticks past FADE_TICKS brings both entities to fade 100.
        TestBoot.mod().runTicks(ForgettingManager.FADE_TICKS + 10);
        assertEquals(100, ForgettingManager.fade(player));
        assertEquals(100, ForgettingManager.fade(silverfish));
        // At fade 100, speed is 0.4 times the base 0.1.
        assertEquals(0.1 * 0.4, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        // Neither can hurt the other, since both hurt calls return false. The faded player's block
        // right-click is canceled.
        assertFalse(player.hurt(silverfish.damageSources().mobAttack(silverfish), 1.0F));
        assertFalse(silverfish.hurt(player.damageSources().playerAttack(player), 1.0F));
        BlockHitResult hit = new BlockHitResult(pos.getCenter(), Direction.UP, pos, false);
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit)).isCanceled());

        float maxHealth = player.getMaxHealth();
        // Advances 10 ticks at a time, for at most 400 ticks, until the silverfish dies.
        for (int tick = 0; tick < 400 && silverfish.isAlive(); tick += 10) {
            TestBoot.mod().runTicks(10);
        }
        assertFalse(silverfish.isAlive());
        // The player's max health must drop by an even amount, keeping its parity.
        assertTrue(player.getMaxHealth() < maxHealth && player.getMaxHealth() % 2 == maxHealth % 2);
        // The silverfish leaves a forgotten music sheet flagged as a forgotten melody within 2
        // blocks of where it was.
        assertTrue(LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(silverfish.blockPosition()).inflate(2)).stream()
                .anyMatch(item -> item.getItem().is(Soldarel.FORGOTTEN_MUSIC_SHEET.get())
                        && MusicSheetItem.isForgottenMelody(item.getItem())));
    }
}
