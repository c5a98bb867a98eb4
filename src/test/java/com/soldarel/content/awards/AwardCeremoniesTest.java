/*
 * Drives award ceremonies, in which a player holding an advancement certificate offers it to a
 * villager or to another player. An offer starts a ceremony that sends `Scene` payloads with a
 * phase number: 0 on offer, 1 once the receiver is locked in place, and 2 when the ceremony is
 * called off. After `AwardCeremonies.DURATION` ticks the certificate changes hands and
 * advancements are granted. Helpers build a stone floor, a giver holding a fresh certificate and a
 * villager, and read back the scenes and advancement progress.
 */
package com.soldarel.content.awards;

import static com.soldarel.content.awards.AwardTableTest.LOST_CONTACT;
import static com.soldarel.content.awards.AwardTableTest.certificate;
import static com.soldarel.content.awards.AwardTableTest.holds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.AwardConfig;
import com.soldarel.TestBoot;
import com.soldarel.network.AwardPayloads;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class AwardCeremoniesTest {
    private final ServerLevel level = TestBoot.level();

    /**
     * Lays a 13 × 13 stone floor one block below the returned position so entities can walk to
     * each other during the ceremony.
     */
    private BlockPos stage() {
        BlockPos pos = TestBoot.area();
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                level.setBlock(pos.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        return pos;
    }

    /**
     * Completes `advancement` for the new player and puts its certificate in the main hand, so the
     * giver is always eligible to offer it.
     */
    private ServerPlayer giver(BlockPos pos, ResourceLocation advancement) {
        ServerPlayer giver = TestBoot.player(pos);
        giver.setItemInHand(InteractionHand.MAIN_HAND, certificate(giver, advancement));
        return giver;
    }

    private LivingEntity villager(BlockPos pos) {
        LivingEntity villager = EntityType.VILLAGER.create(level);
        villager.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(villager);
        return villager;
    }

    /**
     * Returns every ceremony `Scene` sent to the player, oldest first.
     */
    private static List<AwardPayloads.Scene> scenes(ServerPlayer player) {
        return player.connection.sentPackets().stream().filter(p -> p instanceof ClientboundCustomPayloadPacket c
                && c.payload() instanceof AwardPayloads.Scene).map(p -> (AwardPayloads.Scene) ((ClientboundCustomPayloadPacket) p).payload()).toList();
    }

    private static boolean done(ServerPlayer player, ResourceLocation id) {
        return player.getAdvancements().getOrStartProgress(player.server.getAdvancements().get(id)).isDone();
    }

    @Test
    void aVillagerOfferedACertificateWalksUpAndTakesItAndTheGiverIsAwarded() {
        BlockPos pos = stage();
        ServerPlayer giver = giver(pos, LOST_CONTACT);
        LivingEntity villager = villager(pos.offset(4, 0, 0));
        // Interacting with the villager is cancelled so vanilla trading does not open, and the
        // giver is shown phase 0.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(giver, InteractionHand.MAIN_HAND, villager)).isCanceled());
        assertEquals(0, scenes(giver).getLast().phase());
        // Within 20 ticks the villager walks up and is locked, and the scene moves to phase 1.
        TestBoot.mod().runTicks(20);
        assertTrue(AwardCeremonies.locked(villager));
        assertEquals(1, scenes(giver).getLast().phase());
        TestBoot.mod().runTicks(AwardCeremonies.DURATION);
        assertFalse(AwardCeremonies.locked(villager));
        assertEquals(LOST_CONTACT, AwardData.id(villager.getMainHandItem()));
        assertTrue(giver.getMainHandItem().isEmpty());
        // The villager ends the ceremony 1.4 blocks from the giver, within a tolerance of 0.01.
        assertEquals(1.4, villager.position().distanceTo(giver.position()), 0.01);
        assertTrue(done(giver, AwardProgress.GIVER));
        villager.discard();
    }

    @Test
    void aPlayerAcceptsByPayloadGainsTheAdvancementAndTheGiverClimbsTheChain() {
        BlockPos pos = stage();
        ServerPlayer giver = giver(pos, AwardProgress.GIVER);
        ServerPlayer receiver = TestBoot.player(pos.offset(3, 0, 0));
        ItemStack certificate = giver.getMainHandItem();
        assertTrue(certificate.getItem().interactLivingEntity(certificate, giver, receiver, InteractionHand.MAIN_HAND).consumesAction());
        assertEquals(0, scenes(receiver).getLast().phase());
        // A player receiver must accept explicitly; action 0 with the giver's entity id is the
        // acceptance that locks the receiver.
        AwardTableTest.receive(new AwardPayloads.GiftAction(0, giver.getId()), receiver);
        assertTrue(AwardCeremonies.locked(receiver));
        TestBoot.mod().runTicks(AwardCeremonies.DURATION);
        assertTrue(holds(receiver, stack -> AwardProgress.GIVER.equals(AwardData.id(stack))));
        assertTrue(done(receiver, AwardProgress.GIVER));
        assertTrue(done(giver, AwardProgress.GIVER_TWICE));

        giver.setItemInHand(InteractionHand.MAIN_HAND, certificate(giver, AwardProgress.GIVER));
        // A second GIVER certificate offered to the same receiver is refused.
        assertFalse(AwardCeremonies.offer(giver, receiver, InteractionHand.MAIN_HAND));
    }

    @Test
    void hurtingTheReceiverCallsTheCeremonyOffAndBarredTypesAreRefused() {
        BlockPos pos = stage();
        ServerPlayer giver = giver(pos, LOST_CONTACT);
        LivingEntity villager = villager(pos.offset(4, 0, 0));
        assertTrue(AwardCeremonies.offer(giver, villager, InteractionHand.MAIN_HAND));
        TestBoot.mod().runTicks(20);
        // While the ceremony runs, the giver's attack on the villager is cancelled.
        assertTrue(NeoForge.EVENT_BUS.post(new AttackEntityEvent(giver, villager)).isCanceled());
        // Damage from any source ends the ceremony: the lock is released, phase 2 is sent, and
        // after the full duration the certificate stays with the giver.
        NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(villager, level.damageSources().generic(), 1));
        assertFalse(AwardCeremonies.locked(villager));
        assertEquals(2, scenes(giver).getLast().phase());
        TestBoot.mod().runTicks(AwardCeremonies.DURATION);
        assertTrue(villager.getMainHandItem().isEmpty());
        assertFalse(giver.getMainHandItem().isEmpty());

        // Listing the villager's type id in `ENTITY_IDS` makes the offer fail; the `finally` block
        // restores the empty list so later tests are not affected.
        AwardConfig.ENTITY_IDS.set(List.of("minecraft:villager"));
        try {
            assertFalse(AwardCeremonies.offer(giver, villager, InteractionHand.MAIN_HAND));
        } finally {
            AwardConfig.ENTITY_IDS.set(List.of());
        }
        villager.discard();
    }
}
