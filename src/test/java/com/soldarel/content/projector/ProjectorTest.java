/*
 * Tests the projector features on a server test level. The cases cover inscribing a blank rune by
 * killing a mob while it is in the offhand, a powered projector block that casts its rune's mob
 * and revokes it when power is lost, longer casts for boss runes, upgrade items and which ones a
 * projector accepts, and the event listeners that shield and restrict projections. They also cover
 * the portable projector's charged cast and its self-disguise mode. Tests post NeoForge events
 * directly or call item and block methods, then advance server ticks through the test harness.
 */
package com.soldarel.content.projector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class ProjectorTest {
    /** A lever stand-in: a block that powers its neighbours. */
    private static final Block LEVER = new Block(BlockBehaviour.Properties.of()) {
        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    };
    private final ServerLevel level = TestBoot.level();
    private final BlockPos area = TestBoot.area();

    /**
     * Centres the zombie on the block at yaw and pitch 0 and adds it to the level.
     */
    private Zombie zombie(BlockPos pos) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(zombie);
        return zombie;
    }

    private List<Zombie> projections(BlockPos around) {
        // Searches six blocks around the position and keeps only marked projections, so ordinary
        // zombies used as rune sources in the same area are not counted.
        return level.getEntitiesOfClass(Zombie.class, new AABB(around).inflate(6), ProjectionEvents::isProjection);
    }

    private static BlockHitResult hit(BlockPos pos) {
        // Hits the top face at the block centre, the same hit used for every block interaction
        // here.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    void killingAMobWithABlankRuneInTheOffhandInscribesItAfterACharge() {
        ServerPlayer player = TestBoot.player(area);
        player.setItemInHand(InteractionHand.OFF_HAND, ProjectorContent.BLANK_RUNE.toStack());
        Zombie victim = zombie(area.offset(0, 0, 2));
        // The death event is posted directly with a player-attack source, and the player should
        // get a Capture packet naming the victim.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, level.damageSources().playerAttack(player)));
        assertTrue(player.connection.sentPackets().stream().anyMatch(packet -> packet instanceof ClientboundCustomPayloadPacket custom
                && custom.payload() instanceof ProjectionPayloads.Capture capture && capture.victimUuid().equals(victim.getUUID())));
        // The rune stays blank through tick 39 and is inscribed on tick 40.
        TestBoot.mod().runTicks(39);
        assertTrue(player.getOffhandItem().is(ProjectorContent.BLANK_RUNE.get()));
        TestBoot.mod().runTicks(1);
        ItemStack rune = player.getOffhandItem();
        assertTrue(RuneData.isFilled(rune));
        assertEquals("minecraft:zombie", RuneData.preview(rune).getString("id"));
    }

    @Test
    void aPoweredProjectorCastsItsRuneMobAndLosingPowerRevokesIt() {
        ServerPlayer player = TestBoot.player(area);
        BlockPos pos = area.offset(0, 0, 2);
        level.setBlock(pos, ProjectorContent.BLOCK.get().defaultBlockState(), 3);
        // The source zombie is inside the projections search box but is not marked, so it never
        // counts as a projection.
        ItemStack rune = RuneData.capture(zombie(area.offset(4, 0, 4)));
        player.setItemInHand(InteractionHand.MAIN_HAND, rune);
        // Using the rune on the block moves the whole held stack into the projector.
        level.getBlockState(pos).useItemOn(rune, level, player, InteractionHand.MAIN_HAND, hit(pos));
        assertTrue(rune.isEmpty());
        ProjectorBlockEntity projector = (ProjectorBlockEntity) level.getBlockEntity(pos);
        assertTrue(RuneData.isFilled(projector.rune()));

        // The neighbour update from placing the powering block sets POWERED at once, but the
        // projection appears only between ticks 100 and 101.
        level.setBlock(pos.offset(1, 0, 0), LEVER.defaultBlockState(), 3);
        assertTrue(level.getBlockState(pos).getValue(ProjectorBlock.POWERED));
        TestBoot.mod().runTicks(99);
        assertTrue(projections(pos).isEmpty());
        TestBoot.mod().runTicks(2);
        Zombie projection = projections(pos).getFirst();
        // The projection stands 1.05 blocks above the projector's base, just over its top face.
        assertEquals(pos.getY() + 1.05, projection.getY(), 1.0E-6);
        // After the cast, the rune has a cooldown measured against the level's game time.
        assertTrue(RuneData.remainingCooldown(projector.rune(), level.getGameTime()) > 0);

        level.setBlock(pos.offset(1, 0, 0), Blocks.AIR.defaultBlockState(), 3);
        // One tick after power is lost the projection is removed, and an empty-hand use returns
        // the inscribed rune to the inventory.
        TestBoot.mod().runTicks(1);
        assertTrue(projection.isRemoved());
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        assertEquals(1, player.getInventory().countItem(ProjectorContent.RUNE.get()));
    }

    @Test
    void bossRunesCastTwiceAsLong() {
        BlockPos pos = area.offset(0, 0, 2);
        level.setBlock(pos, ProjectorContent.BLOCK.get().defaultBlockState(), 3);
        ProjectorBlockEntity projector = (ProjectorBlockEntity) level.getBlockEntity(pos);
        projector.setRune(RuneData.capture(zombie(area.offset(4, 0, 4))));
        int normal = projector.castDuration();
        // The first rune is removed before the boss rune is set; the wither is created only to be
        // captured and is never added to the level.
        projector.removeRune();
        projector.setRune(RuneData.capture(EntityType.WITHER.create(level)));
        assertEquals(2 * normal, projector.castDuration());
    }

    @Test
    void upgradesCycleTheirSettingAndAProjectorTakesTwoDistinctOnesButNotSelf() {
        ServerPlayer player = TestBoot.player(area);
        ItemStack timer = ProjectorContent.TEMPORARY.toStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, timer);
        // A plain use sets the temporary upgrade to 400 ticks, and two sneaking uses leave it at
        // 2400; one plain use of the scale upgrade gives 120 percent.
        timer.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertEquals(400, ((ProjectorUpgradeItem) timer.getItem()).lifetimeTicks(timer));
        player.setShiftKeyDown(true);
        timer.getItem().use(level, player, InteractionHand.MAIN_HAND);
        timer.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertEquals(12 * 200, ((ProjectorUpgradeItem) timer.getItem()).lifetimeTicks(timer));
        player.setShiftKeyDown(false);
        ItemStack scale = ProjectorContent.SCALE.toStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, scale);
        scale.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertEquals(120, ((ProjectorUpgradeItem) scale.getItem()).scalePercent(scale));

        BlockPos pos = area.offset(0, 0, 2);
        level.setBlock(pos, ProjectorContent.BLOCK.get().defaultBlockState(), 3);
        ProjectorBlockEntity projector = (ProjectorBlockEntity) level.getBlockEntity(pos);
        List<Integer> used = new ArrayList<>();
        // installUpgrade returns 1 when it accepts: SELF is refused, the tuned timer is taken, a
        // second TEMPORARY of the same kind is refused, EXHIBIT is taken, and LOOP is refused once
        // two are installed.
        for (ItemStack upgrade : List.of(ProjectorContent.SELF.toStack(), timer, ProjectorContent.TEMPORARY.toStack(),
                ProjectorContent.EXHIBIT.toStack(), ProjectorContent.LOOP.toStack())) {
            used.add(projector.installUpgrade(upgrade));
        }
        assertEquals(List.of(0, 1, 0, 1, 0), used);
        // The projector's options reflect the timer's 2400-tick lifetime and the exhibit flag.
        assertEquals(new ProjectionOptions(false, true, 2400, false, 100, false), projector.options());
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A sneaking right-click with an empty hand has its useBlock result forced to TRUE, so the
        // block's own use still runs; that use ejects EXHIBIT, the last upgrade installed, leaving
        // one.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit(pos)))
                .getUseBlock().isTrue());
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        assertTrue(player.getInventory().contains(ProjectorContent.EXHIBIT.toStack()));
        assertEquals(1, projector.upgrades().size());
    }

    @Test
    void projectionsDropNothingRefuseInteractionAndExhibitsTakeNoHarm() {
        ServerPlayer player = TestBoot.player(area);
        Zombie exhibit = zombie(area.offset(0, 0, 2));
        // Marking an exhibit makes its drops event cancel and empty the list, blocks player
        // interaction, cancels incoming damage, and sets it invulnerable with no AI.
        ProjectionEvents.mark(exhibit, level, area, UUID.randomUUID(), new ProjectionOptions(false, true, 0, false));
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(level, 0, 0, 0, ProjectorContent.BLANK_RUNE.toStack())));
        assertTrue(NeoForge.EVENT_BUS.post(new LivingDropsEvent(exhibit, level.damageSources().generic(), drops, true)).isCanceled());
        assertTrue(drops.isEmpty());
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, exhibit)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(exhibit, level.damageSources().playerAttack(player), 5)).isCanceled());
        assertTrue(exhibit.isInvulnerable() && exhibit.isNoAi());

        Zombie owner = zombie(area.offset(2, 0, 2));
        Zombie summoned = zombie(area.offset(3, 0, 2));
        // An owned projection cannot target its owner, and its hits on the owner are cancelled,
        // but it can still be hurt by a player.
        ProjectionEvents.markOwned(summoned, owner);
        assertNull(NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(summoned, owner)).getNewAboutToBeSetTarget());
        assertTrue(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(owner, level.damageSources().mobAttack(summoned), 5)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(summoned, level.damageSources().playerAttack(player), 5)).isCanceled());
    }

    /** Loads a rune and the upgrades into a held portable projector through its menu. */
    private ItemStack loadedDevice(ServerPlayer player, ItemStack... upgrades) {
        // The rune goes to inventory slot 1 and upgrades to slots 2 onward; each quick-move from
        // menu index 31 through 31 plus the upgrade count must move a non-empty stack into the
        // device.
        ItemStack device = ProjectorContent.PORTABLE.toStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, device);
        player.getInventory().setItem(1, RuneData.capture(zombie(area.offset(-4, 0, -4))));
        for (int i = 0; i < upgrades.length; i++) {
            player.getInventory().setItem(2 + i, upgrades[i]);
        }
        PortableProjectorMenu menu = (PortableProjectorMenu) openMenu(player, device);
        for (int index = 31; index < 32 + upgrades.length; index++) {
            assertFalse(menu.quickMoveStack(player, index).isEmpty());
        }
        // openMenu leaves the player sneaking, so sneaking is cleared after the menu closes.
        player.closeContainer();
        player.setShiftKeyDown(false);
        return device;
    }

    /**
     * Starts using the device, then calls onUseTick with the remaining duration counting down from
     * 72000 over 51 ticks, running one server tick after each call.
     */
    private void charge(ServerPlayer player, ItemStack device) {
        device.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertTrue(player.isUsingItem());
        for (int tick = 0; tick <= 50; tick++) {
            device.getItem().onUseTick(level, player, device, 72000 - tick);
            TestBoot.mod().runTicks(1);
        }
    }

    /**
     * A sneaking use opens the device's menu, which is then read from containerMenu.
     */
    private AbstractContainerMenu openMenu(ServerPlayer player, ItemStack device) {
        player.setShiftKeyDown(true);
        device.getItem().use(level, player, InteractionHand.MAIN_HAND);
        return player.containerMenu;
    }

    @Test
    void aChargedPortableProjectorCastsItsRuneMobAheadForOneDurability() {
        ServerPlayer player = TestBoot.player(area);
        ItemStack device = loadedDevice(player);
        assertTrue(RuneData.isFilled(PortableProjectorData.rune(device, level.registryAccess())));
        charge(player, device);
        Zombie projection = projections(area).getFirst();
        // The cast appears at the area's z plus 3.5, three blocks past the block centre along +z.
        assertEquals(area.getZ() + 3.5, projection.getZ(), 1.0E-6);
        assertEquals(1, device.getDamageValue());
        // The device stores the live projection's UUID under Active.
        assertEquals(projection.getUUID(), PortableProjectorData.view(device).getUUID("Active"));

        // Menu button 0 recalls the active projection.
        openMenu(player, device).clickMenuButton(player, 0);
        assertTrue(projection.isRemoved());
    }

    @Test
    void theSelfUpgradeDisguisesTheHolderInsteadOfCasting() {
        ServerPlayer player = TestBoot.player(area);
        ItemStack device = loadedDevice(player, ProjectorContent.SELF.toStack());
        // With SELF installed, no mob is cast; the holder is marked active and clients get an
        // Appearance packet pairing the player's UUID with the zombie preview, and menu button 0
        // ends it.
        charge(player, device);
        assertTrue(projections(area).isEmpty());
        assertTrue(SelfProjectionManager.active(player));
        assertTrue(player.connection.sentPackets().stream().anyMatch(packet -> packet instanceof ClientboundCustomPayloadPacket custom
                && custom.payload() instanceof PortableProjectionPayloads.Appearance look && look.entityUuid().equals(player.getUUID())
                && look.preview().getString("id").equals("minecraft:zombie")));
        openMenu(player, device).clickMenuButton(player, 0);
        assertFalse(SelfProjectionManager.active(player));
    }
}
