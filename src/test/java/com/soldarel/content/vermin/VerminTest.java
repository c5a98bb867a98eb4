/*
 * Tests of the vermin feature: a morph effect, necklaces in the chest slot that choose the
 * silverfish or endermite form, the silverfish sword, burrowing into blocks and dashing. Most
 * tests post NeoForge events straight onto the bus instead of waiting for the game to raise them,
 * then check entity state or the payloads the handlers send. Client packets are simulated by
 * receive, which passes a payload through its registered codec and then calls its handler with the
 * player as context. Server packets are read back with sent from the packets recorded on the
 * player's connection.
 */
package com.soldarel.content.vermin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.SoldarelConfig;
import com.soldarel.TestBoot;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class VerminTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos area = TestBoot.area();

    static void morph(LivingEntity entity) {
        // 6000 ticks is far longer than any run of ticks in these tests, so the morph never wears
        // off during a test.
        entity.addEffect(new MobEffectInstance(VerminContent.EFFECT, 6000));
    }

    /**
     * Returns the holder already registered under the key. If the test registry lacks the key, it
     * registers a minimal enchantment under it instead: no supported items, weight 1, maximum
     * level 5, costs of 1, no slots and no effects.
     */
    static Holder<Enchantment> enchantment(ResourceKey<Enchantment> key) {
        Registry<Enchantment> registry = TestBoot.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        return registry.getHolder(key).<Holder<Enchantment>>map(h -> h).orElseGet(() -> registry.register(key,
                new Enchantment(Component.literal(key.location().getPath()), new Enchantment.EnchantmentDefinition(
                        HolderSet.direct(List.of()), Optional.empty(), 1, 5, new Enchantment.Cost(1, 1),
                        new Enchantment.Cost(1, 1), 1, List.of()), HolderSet.direct(List.of()), DataComponentMap.EMPTY)));
    }

    /**
     * Morphs the player and puts the necklace in the chest slot; passing ItemStack.EMPTY gives a
     * morphed player who wears no necklace.
     */
    private ServerPlayer wearer(BlockPos pos, ItemStack necklace) {
        ServerPlayer player = TestBoot.player(pos);
        morph(player);
        player.setItemSlot(EquipmentSlot.CHEST, necklace);
        return player;
    }

    static <T extends CustomPacketPayload> List<T> sent(ServerPlayer player, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Packets are visited in the order they were recorded, so getLast on the result gives the
        // newest payload of the type.
        player.connection.sentPackets().forEach(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom && type.isInstance(custom.payload())) {
                found.add(type.cast(custom.payload()));
            }
        });
        return found;
    }

    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        // Finds the registration whose id matches the payload's; orElseThrow fails the test if the
        // payload type was never registered.
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = (StreamCodec<? super RegistryFriendlyByteBuf, T>) registration.codec();
        // Encoding into a fresh buffer and decoding again means the handler gets the decoded copy,
        // so codec errors show up here too; the context lambda supplies the player.
        codec.encode(buffer, payload);
        ((IPayloadHandler<T>) registration.handler()).handle(codec.decode(buffer), () -> player);
    }

    @Test
    void brewingTurnsInfestedPotionsIntoVerminAndRedstoneLengthensThem() {
        // Brewing a shell into an infested potion should give the vermin potion, and redstone then
        // turns it into the long version.
        ItemStack vermin = level.potionBrewing().mix(new ItemStack(VerminSwordContent.SHELL.get()),
                PotionContents.createItemStack(Items.POTION, Potions.INFESTED));
        assertTrue(vermin.get(DataComponents.POTION_CONTENTS).is(VerminContent.POTION));
        ItemStack longer = level.potionBrewing().mix(new ItemStack(Items.REDSTONE), vermin);
        assertTrue(longer.get(DataComponents.POTION_CONTENTS).is(VerminContent.LONG_POTION));
    }

    @Test
    void morphingSyncsTheStateAndAwardsTheAdvancement() {
        ServerPlayer player = wearer(area, VerminNecklaceContent.ENDERMITE_NECKLACE.toStack());
        MobEffectInstance effect = player.getEffect(VerminContent.EFFECT);
        // The Added event is posted by hand with no old effect and no source; the handler is
        // expected to grant the vermin_morph advancement.
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(player, null, effect, null));
        assertTrue(player.getAdvancements().getOrStartProgress(
                player.server.getAdvancements().get(ResourceLocation.parse("soldarel:adventure/vermin_morph"))).isDone());
        // A post tick makes the handler send a State payload: active, in endermite form because of
        // the endermite necklace, and carrying the player's UUID.
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(player));
        VerminPayload.State state = sent(player, VerminPayload.State.class).getLast();
        assertTrue(state.active() && state.endermite() && state.uuid().equals(player.getUUID()));
        // Once the effect is gone, the next tick's State payload reports the morph as inactive.
        player.removeEffect(VerminContent.EFFECT);
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(player));
        assertFalse(sent(player, VerminPayload.State.class).getLast().active());
    }

    @Test
    void silverfishAndMorphedMobsDropNecklacesAtTheConfiguredChance() {
        // The configured chance is saved and restored in finally, so changing it here leaves later
        // tests unaffected even if an assertion fails.
        double chance = SoldarelConfig.COMMON.verminNecklaceDropChance.get();
        try {
            Silverfish fish = EntityType.SILVERFISH.create(level);
            Zombie zombie = EntityType.ZOMBIE.create(level);
            Zombie morphed = EntityType.ZOMBIE.create(level);
            morph(morphed);
            // At a chance of 1.0 a silverfish and a morphed zombie drop the silverfish necklace
            // but a plain zombie does not; at 0.0 even the silverfish drops nothing.
            SoldarelConfig.COMMON.verminNecklaceDropChance.set(1.0);
            assertEquals(List.of(true, false, true), List.of(necklaceDropped(fish), necklaceDropped(zombie), necklaceDropped(morphed)));
            SoldarelConfig.COMMON.verminNecklaceDropChance.set(0.0);
            assertFalse(necklaceDropped(fish));
        } finally {
            SoldarelConfig.COMMON.verminNecklaceDropChance.set(chance);
        }
    }

    private boolean necklaceDropped(LivingEntity entity) {
        List<ItemEntity> drops = new ArrayList<>();
        // The drops list starts empty and handlers add to it; the last argument marks the death as
        // recently hit.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(entity, level.damageSources().generic(), drops, true));
        return drops.stream().anyMatch(drop -> drop.getItem().is(VerminNecklaceContent.SILVERFISH_NECKLACE.get()));
    }

    @Test
    void silverfishDropShellsWhenTheirRollFalls() {
        Silverfish fish = EntityType.SILVERFISH.create(level);
        // Finds the smallest seed whose first nextFloat from a fresh RandomSource is below 0.1,
        // then seeds the silverfish with it, so its first float roll in the drop handler falls
        // under that threshold.
        long seed = 0;
        while (RandomSource.create(seed).nextFloat() >= 0.1F) {
            seed++;
        }
        fish.getRandom().setSeed(seed);
        List<ItemEntity> drops = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(fish, level.damageSources().generic(), drops, true));
        assertTrue(drops.stream().anyMatch(drop -> drop.getItem().is(VerminSwordContent.SHELL.get())));
    }

    @Test
    void splashingVerminOnADroppedIronSwordTurnsItIntoASilverfishSword() {
        // The sword lies one block east of the spot under the potion, which sits one block above
        // the area.
        ItemEntity sword = new ItemEntity(level, area.getX() + 1, area.getY(), area.getZ(), new ItemStack(Items.IRON_SWORD));
        level.addFreshEntity(sword);
        // The thrown potion is built with its own entity type of 0.25 by 0.25 named potion.
        ThrownPotion potion = new ThrownPotion(EntityType.Builder.<ThrownPotion>of(ThrownPotion::new, MobCategory.MISC)
                .sized(0.25F, 0.25F).build("potion"), level);
        potion.setItem(PotionContents.createItemStack(Items.SPLASH_POTION, VerminContent.POTION));
        potion.setPos(area.getX(), area.getY() + 1, area.getZ());
        // The impact event is posted directly as a hit on the top face of the area block; the
        // handler is expected to change the dropped iron sword into the silverfish sword in place.
        NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(potion, new BlockHitResult(potion.position(), Direction.UP, area, false)));
        assertTrue(sword.getItem().is(VerminSwordContent.SWORD.get()));
    }

    /** Player.attack with the silverfish sword as its mixins wrap it; answers whether the enchantment damage counted the target as bane-sensitive. */
    private static boolean swordHit(ServerPlayer player, Zombie target) {
        // The charge is read before resetAttackStrengthTicker below, so it reflects attack
        // strength at the moment of the call.
        boolean charged = VerminSwordContent.charged(player, target);
        // The supplier returns 1 only while baneTarget holds for the target, so any positive
        // result means the target was treated as bane-sensitive during the damage computation.
        boolean bane = VerminSwordContent.enchantedDamage(player, target, () -> VerminSwordContent.baneTarget(target) ? 1.0F : 0.0F) > 0.0F;
        player.resetAttackStrengthTicker();
        // landed runs only when the hurt succeeds and the swing was charged, which is how a hasty
        // swing fails to spread the morph.
        if (target.hurt(player.damageSources().playerAttack(player), 1.0F) && charged) {
            VerminSwordContent.landed(player, target);
        }
        return bane;
    }

    @Test
    void aChargedSilverfishSwordHitCountsAsBaneAndGivesVerminButAHastyOneDoesNot() {
        ServerPlayer player = TestBoot.player(area);
        player.setItemInHand(InteractionHand.MAIN_HAND, VerminSwordContent.SWORD.toStack());
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(area.getX() + 1.5, area.getY(), area.getZ() + 0.5, 0, 0);
        level.addFreshEntity(zombie);
        // Twenty ticks pass before the first swing, which is expected to count as charged; the
        // second swing comes right after swordHit reset the ticker, so it is not charged.
        TestBoot.mod().runTicks(20);
        assertTrue(swordHit(player, zombie));
        assertTrue(zombie.hasEffect(VerminContent.EFFECT));
        assertFalse(VerminSwordContent.baneTarget(zombie), "only while the hit's damage is computed");

        // The effect is removed first so the next assertion shows that the uncharged hit does not
        // apply it again.
        zombie.removeEffect(VerminContent.EFFECT);
        assertFalse(swordHit(player, zombie), "right after the last swing");
        assertFalse(zombie.hasEffect(VerminContent.EFFECT));
    }

    @Test
    void endermenHuntPlayersWearingTheEndermiteNecklace() {
        EnderMan enderman = EntityType.ENDERMAN.create(level);
        enderman.moveTo(area.getX(), area.getY(), area.getZ(), 0, 0);
        level.addFreshEntity(enderman);
        // Picks the target goal whose class is nested in VerminEndermiteEnemies; orElseThrow fails
        // the test if endermen did not get that goal.
        WrappedGoal goal = enderman.targetSelector.getAvailableGoals().stream()
                .filter(each -> each.getGoal().getClass().getEnclosingClass() == VerminEndermiteEnemies.class).findFirst().orElseThrow();
        ServerPlayer wearer = wearer(area.offset(1, 0, 0), VerminNecklaceContent.ENDERMITE_NECKLACE.toStack());
        enderman.setTarget(wearer);
        // The goal keeps going for a morphed wearer of the endermite necklace but stops for a
        // morphed wearer of the silverfish necklace.
        assertTrue(goal.getGoal().canContinueToUse());
        enderman.setTarget(wearer(area.offset(-1, 0, 0), VerminNecklaceContent.SILVERFISH_NECKLACE.toStack()));
        assertFalse(goal.getGoal().canContinueToUse());
    }

    @Test
    void silverfishSpareMorphedPlayersAndRiseAgainstTheirEnemies() {
        ServerPlayer player = wearer(area, ItemStack.EMPTY);
        Silverfish fish = EntityType.SILVERFISH.create(level);
        fish.moveTo(area.getX() + 3, area.getY(), area.getZ(), 0, 0);
        level.addFreshEntity(fish);
        // The posted event is returned, so the handler's change is visible: the silverfish's new
        // target is cleared, and its damage to the morphed player is cancelled.
        LivingChangeTargetEvent targeting = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(fish, player));
        assertNull(targeting.getNewAboutToBeSetTarget());
        assertTrue(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(player, level.damageSources().mobAttack(fish), 1)).isCanceled());

        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(area.getX() + 1, area.getY(), area.getZ(), 0, 0);
        level.addFreshEntity(zombie);
        // An infested burrow block lies two below the area; when the player hurts the zombie, the
        // nearby silverfish should target it, and the block should break open to release another
        // silverfish that also targets it.
        BlockPos infested = area.below(2);
        level.setBlock(infested, VerminBurrowContent.BLOCK.get().defaultBlockState(), 3);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(zombie, level.damageSources().playerAttack(player), 2, 2));
        assertSame(zombie, fish.getTarget());
        assertTrue(level.getBlockState(infested).isAir());
        assertTrue(level.getEntitiesOfClass(Silverfish.class, new AABB(infested).inflate(1))
                .stream().anyMatch(each -> each.getTarget() == zombie));
    }

    @Test
    void morphedMobsCannotLaunchProjectiles() {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(area.getX(), area.getY(), area.getZ(), 0, 0);
        level.addFreshEntity(zombie);
        FireworkRocketEntity rocket = EntityType.FIREWORK_ROCKET.create(level);
        rocket.setOwner(zombie);
        // Before the morph a rocket owned by the zombie joins the world; afterwards addFreshEntity
        // refuses it and no entity with its UUID is present.
        assertTrue(level.addFreshEntity(rocket));
        morph(zombie);
        FireworkRocketEntity blocked = EntityType.FIREWORK_ROCKET.create(level);
        blocked.setOwner(zombie);
        assertFalse(level.addFreshEntity(blocked));
        assertTrue(level.getEntity(blocked.getUUID()) == null);
    }

    @Test
    void breakingAnInfestedBlockReleasesASilverfishCarryingItsImpaling() {
        BlockPos pos = area.above(3);
        level.setBlock(pos, VerminBurrowContent.BLOCK.get().defaultBlockState(), 3);
        VerminInfestedBlockEntity be = (VerminInfestedBlockEntity) level.getBlockEntity(pos);
        // An impaling level of 2 is stored in the block entity; breaking the block with an empty
        // hand should pass that level to the released silverfish as its empowerment.
        be.impalingLevel(2);
        ServerPlayer player = TestBoot.player(area);
        level.getBlockState(pos).getBlock().playerDestroy(level, player, pos, level.getBlockState(pos), be, ItemStack.EMPTY);
        Silverfish fish = level.getEntitiesOfClass(Silverfish.class, new AABB(pos).inflate(1)).getFirst();
        assertEquals(2, VerminDash.empowerment(fish));
    }

    @Test
    void empoweredSilverfishDashAtTheirTarget() {
        Silverfish fish = EntityType.SILVERFISH.create(level);
        fish.moveTo(area.getX() + 0.5, area.getY(), area.getZ() + 0.5, 0, 0);
        level.addFreshEntity(fish);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(area.getX() + 0.5, area.getY(), area.getZ() + 3.5, 0, 0);
        level.addFreshEntity(zombie);
        fish.setTarget(zombie);
        // Without empowerment a tick does not start a dash even with a target three blocks away;
        // after empower(1) the next tick does.
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(fish));
        assertFalse(VerminDash.active(fish));
        VerminDash.empower(fish, 1);
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(fish));
        assertTrue(VerminDash.active(fish));
        TestBoot.mod().runTicks(8);
        // After eight ticks the dash has hit the zombie for exactly 4 health, within 1.0E-4.
        assertEquals(zombie.getMaxHealth() - 4, zombie.getHealth(), 1.0E-4);
    }

    @Test
    void burrowingIntoAHostMinesItIntoAnInfestedFacade() {
        ServerPlayer player = wearer(area, VerminNecklaceContent.SILVERFISH_NECKLACE.toStack());
        // Food starts at 6 so that the gain from the burrow can be measured: it should end at 16,
        // a gain of 10.
        player.getFoodData().setFoodLevel(6);
        BlockPos host = area.offset(1, 0, 0);
        level.setBlock(host, Blocks.STONE.defaultBlockState(), 3);
        // Right-clicking the stone one block east on its west face with the silverfish necklace
        // should cancel the normal interaction and start a burrow in that block.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, host,
                new BlockHitResult(Vec3.atCenterOf(host), Direction.WEST, host, false))).isCanceled());
        assertEquals(host, VerminBurrow.position(player));
        // Sends one Input(true, false) per tick until the burrow ends; the cap of 100 stops the
        // loop if it never ends.
        for (int i = 0; i < 100 && VerminBurrow.active(player); i++) {
            receive(new VerminBurrowPayload.Input(true, false), player);
            TestBoot.mod().runTicks(1);
        }
        assertFalse(VerminBurrow.active(player));
        VerminInfestedBlockEntity facade = (VerminInfestedBlockEntity) level.getBlockEntity(host);
        // The mined host becomes an infested block entity that keeps the stone's default state as
        // its host.
        assertEquals(Blocks.STONE.defaultBlockState(), facade.host());
        assertEquals(16, player.getFoodData().getFoodLevel());
    }

    @Test
    void endermitePlayersHopBetweenAdjacentHosts() {
        ServerPlayer player = wearer(area, VerminNecklaceContent.ENDERMITE_NECKLACE.toStack());
        BlockPos host = area.offset(1, 0, 0);
        level.setBlock(host, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(host.offset(1, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        // enter places the endermite wearer straight into the host; five ticks then pass before
        // the transfer.
        assertTrue(VerminBurrow.enter(player, host));
        TestBoot.mod().runTicks(5);
        // A Transfer to the next block east should move the burrow there and centre the player on
        // it, with X equal to the block's X plus 0.5.
        receive(new VerminBurrowPayload.Transfer(host.offset(1, 0, 0)), player);
        assertEquals(host.offset(1, 0, 0), VerminBurrow.position(player));
        assertEquals(host.offset(1, 0, 0).getX() + 0.5, player.getX(), 1.0E-6);
        // Input(false, true) should end the burrow.
        receive(new VerminBurrowPayload.Input(false, true), player);
        assertFalse(VerminBurrow.active(player));
    }

    @Test
    void dashingCarriesTheImpalingWearerForwardAndHurtsWhatItCrosses() {
        ItemStack necklace = VerminNecklaceContent.SILVERFISH_NECKLACE.toStack();
        // The impaling enchantment may be missing from the test registry, so enchantment registers
        // it when needed.
        necklace.enchant(enchantment(Enchantments.IMPALING), 1);
        ServerPlayer player = wearer(area, necklace);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(player.getX(), player.getY(), player.getZ() + 2, 0, 0);
        level.addFreshEntity(zombie);
        // Dash request 0 starts a dash at once; after eight ticks the dash is over, the player
        // stands at the area's Z plus 4.5 and the zombie two blocks away has lost 4 health.
        receive(new VerminDashPayload.Request(0), player);
        assertTrue(VerminDash.active(player));
        TestBoot.mod().runTicks(8);
        assertFalse(VerminDash.active(player));
        assertEquals(area.getZ() + 4.5, player.getZ(), 1.0E-6);
        assertEquals(zombie.getMaxHealth() - 4, zombie.getHealth(), 1.0E-4);
        // A second request straight after the dash does not start a new one.
        receive(new VerminDashPayload.Request(0), player);
        assertFalse(VerminDash.active(player));
    }
}
