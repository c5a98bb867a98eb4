/*
 * Tests the disguise effect, which hides a still mob or player inside copies of the block under
 * it. Ginger grants the effect, and after forty still ticks the entity's feet and head cells turn
 * into grass and the entity becomes invisible. Damage, losing the effect, breaking a placed block,
 * a player coming close or a login each undo the disguise. The sync payloads sent to the player
 * are read back in order to check what the client was told.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.network.SoldarelNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class CamouflageTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final BlockState ground = Blocks.GRASS_BLOCK.defaultBlockState();

    /**
     * Collects every custom payload of the given type from the packets recorded on the player's
     * connection, in send order, so getLast() is the newest; the other test classes import it too.
     */
    static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        return player.connection.sentPackets().stream()
                .filter(packet -> packet instanceof ClientboundCustomPayloadPacket custom && type.isInstance(custom.payload()))
                .map(packet -> type.cast(((ClientboundCustomPayloadPacket) packet).payload())).toList();
    }

    private ServerPlayer disguisedPlayer() {
        // Flag 3 notifies neighbours and sends the change to clients; the grass below is the block
        // the disguise copies.
        level.setBlock(pos.below(), ground, 3);
        ServerPlayer player = TestBoot.player(pos);
        ItemStack ginger = new ItemStack(Soldarel.GINGER.get(), 2);
        // Eating uses one of the two ginger and must grant the effect before any camouflage check
        // runs.
        Soldarel.GINGER.get().finishUsingItem(ginger, level, player);
        assertEquals(1, ginger.getCount());
        assertTrue(player.hasEffect(Soldarel.DISGUISE_EFFECT));
        return player;
    }

    private boolean encased(LivingEntity entity) {
        BlockPos feet = entity.blockPosition();
        // The entity counts as hidden only when both its feet and head cells hold the ground block
        // and it is invisible.
        return level.getBlockState(feet).equals(ground) && level.getBlockState(feet.above()).equals(ground) && entity.isInvisible();
    }

    @Test
    void gingerEatersWhoStandStillTurnIntoTheBlockBelowUntilHurt() {
        ServerPlayer player = disguisedPlayer();
        // Standing still for 39 ticks is not enough; the 40th tick is the first one that encases
        // the player.
        TestBoot.mod().runTicks(39);
        assertFalse(encased(player));
        TestBoot.mod().runTicks(1);
        assertTrue(encased(player));
        assertTrue(player.noPhysics);
        assertTrue(CamouflageManager.isCamouflaged(player));
        // The newest sync lists the feet cell first, then the head cell.
        assertEquals(List.of(pos, pos.above()), sent(player, SoldarelNetwork.ClientboundCamouflageSyncPayload.class).getLast().positions());

        // One point of damage is enough to clear both cells, make the player visible and send an
        // inactive sync, without waiting for a tick.
        player.hurt(level.damageSources().generic(), 1.0F);
        assertTrue(level.getBlockState(pos).isAir());
        assertTrue(level.getBlockState(pos.above()).isAir());
        assertFalse(player.isInvisible());
        assertFalse(sent(player, SoldarelNetwork.ClientboundCamouflageSyncPayload.class).getLast().active());
        // 90 ticks after the hit the player is still uncovered, and by tick 110 the player is
        // encased again.
        TestBoot.mod().runTicks(90);
        assertFalse(CamouflageManager.isCamouflaged(player), "three seconds before hiding again");
        TestBoot.mod().runTicks(20);
        assertTrue(encased(player));
    }

    @Test
    void camouflageEndsWithTheEffectAndWhenAPlacedBlockIsBroken() {
        ServerPlayer player = disguisedPlayer();
        TestBoot.mod().runTicks(40);
        // Removing the effect is noticed on the next tick, which restores air, visibility and
        // normal physics.
        player.removeEffect(Soldarel.DISGUISE_EFFECT);
        TestBoot.mod().runTicks(1);
        assertTrue(level.getBlockState(pos).isAir());
        assertFalse(player.isInvisible());
        assertFalse(player.noPhysics);

        player.addEffect(new MobEffectInstance(Soldarel.DISGUISE_EFFECT, 1000, 1));
        TestBoot.mod().runTicks(80);
        assertTrue(encased(player));
        // A second player two blocks east breaks the upper placed block; the event comes back
        // cancelled and the camouflage ends.
        BlockEvent.BreakEvent breaking = new BlockEvent.BreakEvent(level, pos.above(), ground, TestBoot.player(pos.relative(Direction.EAST, 2)));
        assertTrue(NeoForge.EVENT_BUS.post(breaking).isCanceled());
        assertTrue(level.getBlockState(pos).isAir());
        assertFalse(player.isInvisible());
    }

    @Test
    void mobsGiveUpTheirDisguiseWhenAPlayerComesClose() {
        // A mob needs no ginger: the effect alone encases the zombie after 40 ticks and also turns
        // off its gravity.
        level.setBlock(pos.below(), ground, 3);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(zombie);
        zombie.addEffect(new MobEffectInstance(Soldarel.DISGUISE_EFFECT, 1000));
        TestBoot.mod().runTicks(40);
        assertTrue(encased(zombie));
        assertTrue(zombie.isNoGravity());

        Zombie fellow = EntityType.ZOMBIE.create(level);
        // The fellow zombie stands 1.5 blocks from the disguised one and the player 4 blocks east,
        // and neither ends the disguise.
        fellow.moveTo(pos.getX() + 2.0, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(fellow);
        ServerPlayer player = TestBoot.player(pos.relative(Direction.EAST, 4));
        TestBoot.mod().runTicks(1);
        assertTrue(encased(zombie), "no threat beyond two blocks, nor a fellow monster");
        // Moving the player to 1.5 blocks away drops the disguise within one tick and makes the
        // player the zombie's target.
        player.moveTo(pos.getX() + 2.0, pos.getY(), pos.getZ() + 0.5, 0, 0);
        TestBoot.mod().runTicks(1);
        assertFalse(encased(zombie));
        assertEquals(player, zombie.getTarget());
    }

    @Test
    void loginClearsBlocksLeftAroundADisguisedPlayer() {
        ServerPlayer player = disguisedPlayer();
        // These lines rebuild what a disguised player leaves behind: grass in both cells and
        // invisibility. The login event must clear all three at once.
        level.setBlock(pos, ground, 3);
        level.setBlock(pos.above(), ground, 3);
        player.setInvisible(true);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertTrue(level.getBlockState(pos).isAir());
        assertTrue(level.getBlockState(pos.above()).isAir());
        assertFalse(player.isInvisible());
    }
}
