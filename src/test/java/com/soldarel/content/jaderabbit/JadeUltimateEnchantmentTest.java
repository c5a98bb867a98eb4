/*
 * Drives the jade ultimate enchantment through NeoForge events. An anvil combine with the jade
 * foot grants it, GetEnchantmentLevelEvent reports the boosted Fortune or Looting level, and block
 * or mob drop events spend the charge, which comes back after RECHARGE_TICKS. A helper makes sure
 * the vanilla enchantments looked up by key exist in the registry before they are used. The last
 * test checks that a stack carrying JadeFootBinding's durability component is converted to the
 * enchantment by inventory ticks.
 */
package com.soldarel.content.jaderabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import org.junit.jupiter.api.Test;

class JadeUltimateEnchantmentTest {
    /** The vanilla enchantment, registered as vanilla's data pack would if the stand-in server lacks it. */
    private static Holder<Enchantment> vanilla(ResourceKey<Enchantment> key) {
        // Returns the registered holder when there is one. Otherwise it registers a minimal
        // definition under the same key: no supported items or slots, weight 1, max level 3, unit
        // costs. The map(h -> h) widens the reference type so both branches yield a plain Holder.
        Registry<Enchantment> registry = TestBoot.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        return registry.getHolder(key).<Holder<Enchantment>>map(h -> h).orElseGet(() -> registry.register(key,
                new Enchantment(Component.literal(key.location().getPath()), new Enchantment.EnchantmentDefinition(
                        HolderSet.direct(List.of()), Optional.empty(), 1, 3, new Enchantment.Cost(1, 1),
                        new Enchantment.Cost(1, 1), 1, List.of()), HolderSet.direct(List.of()), DataComponentMap.EMPTY)));
    }

    private static ItemStack anvil(ServerPlayer player, ItemStack left) {
        // The jade foot always goes on the right, with no rename and a cost of 0. A cancelled
        // event, or one whose output no listener set, comes back as an empty stack, which the
        // tests read as a refusal.
        AnvilUpdateEvent event = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, new ItemStack(JadeRelics.JADE_FOOT.get()), null, 0, player));
        return event.isCanceled() ? ItemStack.EMPTY : event.getOutput();
    }

    private static int level(ItemStack stack, ResourceKey<Enchantment> key) {
        Holder<Enchantment> target = vanilla(key);
        // Seeds a mutable copy of the stack's stored enchantments and lets the listeners rewrite
        // it. The result is therefore the level in effect at event time, not what is stored on the
        // stack, and it is 0 when the enchantment is absent.
        ItemEnchantments.Mutable levels = new ItemEnchantments.Mutable(stack.getTagEnchantments());
        NeoForge.EVENT_BUS.post(new GetEnchantmentLevelEvent(stack, levels, target,
                TestBoot.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)));
        return levels.toImmutable().getLevel(target);
    }

    @Test
    void theJadeFootOnAnAnvilGivesToolsUltimateFortuneAndWeaponsUltimateLooting() {
        ServerPlayer player = TestBoot.player(TestBoot.area());
        // Every test here that calls anvil first makes sure Silk Touch is present in the registry.
        vanilla(Enchantments.SILK_TOUCH);
        ItemStack pickaxe = anvil(player, new ItemStack(Items.NETHERITE_PICKAXE));
        assertTrue(JadeUltimateEnchantment.has(pickaxe, JadeUltimateEnchantment.FORTUNE));
        assertTrue(JadeUltimateEnchantment.has(anvil(player, new ItemStack(Items.CROSSBOW)), JadeUltimateEnchantment.LOOTING));

        // The anvil refuses three inputs: a pickaxe that already carries the enchantment, paper,
        // and a pickaxe enchanted with Silk Touch.
        assertTrue(anvil(player, pickaxe).isEmpty());
        assertTrue(anvil(player, new ItemStack(Items.PAPER)).isEmpty());
        ItemStack silky = new ItemStack(Items.NETHERITE_PICKAXE);
        silky.enchant(vanilla(Enchantments.SILK_TOUCH), 1);
        assertTrue(anvil(player, silky).isEmpty());
    }

    @Test
    void aReadyToolMinesWithFortuneTwentyUntilTheBatchEndsThenRecharges() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        ServerLevel level = player.serverLevel();
        vanilla(Enchantments.SILK_TOUCH);
        ItemStack pickaxe = anvil(player, new ItemStack(Items.NETHERITE_PICKAXE));
        player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        // A tool reports Fortune 20 and no Looting, while the crossbow test below gets Looting 20
        // instead.
        assertEquals(20, level(pickaxe, Enchantments.FORTUNE));
        assertEquals(0, level(pickaxe, Enchantments.LOOTING));

        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(level, pos.getX(), pos.getY(), pos.getZ(), new ItemStack(Items.WHEAT_SEEDS))));
        // Harvesting wheat with the ready pickaxe spends its charge at once. Fortune still reads
        // 20 straight afterwards, and only 41 ticks later does it drop to 0.
        NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, Blocks.WHEAT.defaultBlockState(), null, drops, player, pickaxe));
        assertFalse(JadeUltimateEnchantment.ready(pickaxe, level));
        assertEquals(20, level(pickaxe, Enchantments.FORTUNE));
        TestBoot.mod().runTicks(41);
        assertEquals(0, level(pickaxe, Enchantments.FORTUNE));

        // After RECHARGE_TICKS more ticks, READY_AT is reset to 0 and the boosted level returns.
        TestBoot.mod().runTicks(JadeUltimateEnchantment.RECHARGE_TICKS);
        assertEquals(0L, pickaxe.get(JadeUltimateEnchantment.READY_AT.get()));
        assertEquals(20, level(pickaxe, Enchantments.FORTUNE));
    }

    @Test
    void aReadyWeaponSpendsItsChargeOnAKill() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos);
        vanilla(Enchantments.SILK_TOUCH);
        ItemStack crossbow = anvil(player, new ItemStack(Items.CROSSBOW));
        player.setItemInHand(InteractionHand.MAIN_HAND, crossbow);
        assertEquals(20, level(crossbow, Enchantments.LOOTING));
        var zombie = EntityType.ZOMBIE.create(player.level());
        // The drop list is empty and recentlyHit is true. A single player kill with the held
        // crossbow is enough to take Looting from 20 to 0.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(zombie, player.damageSources().playerAttack(player), new ArrayList<>(), true));
        assertEquals(0, level(crossbow, Enchantments.LOOTING));
    }

    @Test
    void aToolCarryingLegacyJadeFootDurabilityIsMigratedToTheEnchantment() {
        ServerPlayer player = TestBoot.player(TestBoot.area());
        ItemStack pickaxe = new ItemStack(Items.NETHERITE_PICKAXE);
        // The component is set to 300 and the stack is placed in slot 3, not in a hand. Within 20
        // ticks the stack gains the Fortune variant and loses the durability component.
        pickaxe.set(JadeFootBinding.DURABILITY.get(), 300);
        player.getInventory().setItem(3, pickaxe);
        TestBoot.mod().runTicks(20);
        assertTrue(JadeUltimateEnchantment.has(pickaxe, JadeUltimateEnchantment.FORTUNE));
        assertFalse(pickaxe.has(JadeFootBinding.DURABILITY.get()));
    }
}
