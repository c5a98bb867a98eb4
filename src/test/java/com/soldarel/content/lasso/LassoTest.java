/*
 * Tests the lasso end to end: throwing and reeling a loop, tying mobs and players through
 * LassoManager, the limits placed on tied entities, escape and untie inputs sent as client
 * payloads, horses and leads, cowboy mob goals and spawns, the command and the spawn egg. Each
 * test instance gets its own player at TestBoot.area() and its own blue lasso stack.
 * Client-to-server packets are simulated by finding the registered handler for the payload's type
 * and calling it with a context that supplies the chosen player. Config values changed by a test
 * are reset to fixed values in finally blocks so that later tests see them.
 */
package com.soldarel.content.lasso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.LassoConfig;
import com.soldarel.TestBoot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class LassoTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer cowboy = TestBoot.player(pos);
    /**
     * The same stack instance is thrown, reeled and compared with loop.matches, so a copy of it
     * behaves differently.
     */
    private final ItemStack lasso = new ItemStack(LassoContent.BLUE.get());

    /**
     * Places the entity relative to the player's x and z at the area's height, with yaw and pitch
     * 0, and adds it to the level. Positive dz puts it in front of a player at yaw 0, who faces
     * +Z.
     */
    private <T extends LivingEntity> T spawn(EntityType<T> type, double dx, double dz) {
        T entity = type.create(level);
        entity.moveTo(cowboy.getX() + dx, pos.getY(), cowboy.getZ() + dz, 0, 0);
        level.addFreshEntity(entity);
        return entity;
    }

    /** Holds use for ten ticks looking down at the given pitch, then lets go: the loop flies. */
    private ThrownLasso throwLasso(float pitch) {
        // Yaw 0 faces +Z, where the tests spawn their targets, and the pitch sets how steeply the
        // loop is aimed down.
        cowboy.moveTo(cowboy.getX(), cowboy.getY(), cowboy.getZ(), 0, pitch);
        cowboy.setItemInHand(InteractionHand.MAIN_HAND, lasso);
        // Use starts the wind-up, ten ticks pass, and releasing throws the loop. The manager must
        // then hold an active loop for the player, or the test fails here.
        lasso.use(level, cowboy, InteractionHand.MAIN_HAND);
        TestBoot.mod().runTicks(10);
        cowboy.releaseUsingItem();
        ThrownLasso loop = LassoManager.active(cowboy);
        assertNotNull(loop);
        return loop;
    }

    private <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        // Finds the registration whose type equals the payload's type and fails the test if there
        // is none. The cast is unchecked because the registry holds registrations of every payload
        // type. The lambda context only supplies the player.
        @SuppressWarnings("unchecked")
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().equals(payload.type())).findFirst().orElseThrow();
        registration.handler().handle(payload, (IPayloadContext) () -> player);
    }

    /**
     * Mimics the goal selector. On the first iteration it asserts canUse and calls start, then
     * every iteration ticks the goal once and the server once. With zero ticks the goal is never
     * started.
     */
    private static void run(Goal goal, int ticks) {
        for (int i = 0; i < ticks; i++) {
            if (i == 0) {
                assertTrue(goal.canUse());
                goal.start();
            }
            goal.tick();
            TestBoot.mod().runTicks(1);
        }
    }

    @Test
    void thrownLoopCatchesAMobThatReelingTiesBesideThePlayer() {
        // The pig sits 0.4 to the side and 0.8 ahead, where a loop thrown at pitch 45 comes down
        // within two ticks.
        Pig pig = spawn(EntityType.PIG, 0.4, 0.8);
        ThrownLasso loop = throwLasso(45);
        TestBoot.mod().runTicks(2);
        // Phase 1 is what the test reads as tethered, with the loop itself in the TETHERED state.
        assertEquals(1, LassoManager.phase(pig), "tethered");
        assertEquals(ThrownLasso.TETHERED, loop.state());

        // A second use reels in. Two ticks later the pig is tied, the loop is gone, the lasso has
        // taken one point of damage and the pig's movement speed is 0.
        lasso.use(level, cowboy, InteractionHand.MAIN_HAND);
        TestBoot.mod().runTicks(2);
        assertTrue(LassoManager.isBound(pig));
        assertTrue(loop.isRemoved());
        assertEquals(1, lasso.getDamageValue(), "a loop that worked wears the lasso");
        assertEquals(0, pig.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void reelingAGroundedLoopBringsTheItemsItLiesOnToThePlayer() {
        // Lays stone from 3 blocks behind to 6 blocks ahead, one block below the player, so a loop
        // thrown at pitch 60 lands on it and becomes GROUNDED.
        for (BlockPos floor : BlockPos.betweenClosed(pos.offset(-3, -1, -3), pos.offset(3, -1, 6))) {
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        }
        ThrownLasso loop = throwLasso(60);
        TestBoot.mod().runTicks(3);
        assertEquals(ThrownLasso.GROUNDED, loop.state());
        // The three apples are placed exactly where the loop lies. Reeling for 20 ticks removes
        // both the loop and the apples and puts all three apples in the player's inventory.
        ItemEntity apples = new ItemEntity(level, loop.getX(), loop.getY(), loop.getZ(), new ItemStack(Items.APPLE, 3));
        level.addFreshEntity(apples);
        lasso.use(level, cowboy, InteractionHand.MAIN_HAND);
        TestBoot.mod().runTicks(20);
        assertTrue(loop.isRemoved());
        assertTrue(apples.isRemoved());
        assertEquals(3, cowboy.getInventory().countItem(Items.APPLE));
    }

    @Test
    void loopRecallsFastWhenItsLassoLeavesTheHandsAndCopiesDoNotControlIt() {
        Pig pig = spawn(EntityType.PIG, 0.4, 0.8);
        ThrownLasso loop = throwLasso(45);
        TestBoot.mod().runTicks(2);
        // Once a tick has passed, the copy in slot 5 no longer matches the loop, while the
        // original still does.
        ItemStack copy = lasso.copy();
        cowboy.getInventory().setItem(5, copy);
        TestBoot.mod().runTicks(1);
        assertFalse(loop.matches(copy), "a duplicated stack gets a token of its own");
        assertTrue(loop.matches(lasso));

        // Moving the original lasso from the hand into slot 7 is enough for the next tick to
        // recall the loop, let the pig go to phase 0 and remove the loop three ticks later.
        cowboy.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        cowboy.getInventory().setItem(7, lasso);
        TestBoot.mod().runTicks(1);
        assertEquals(ThrownLasso.RETURNING, loop.state());
        assertEquals(0, LassoManager.phase(pig));
        TestBoot.mod().runTicks(3);
        assertTrue(loop.isRemoved());
    }

    @Test
    void tiedEntitiesCannotTargetHurtAttackTeleportOrInteract() {
        Zombie zombie = spawn(EntityType.ZOMBIE, 2, 0);
        ServerPlayer captive = TestBoot.player(pos.offset(3, 0, 0));
        assertTrue(LassoManager.bind(cowboy, zombie, 0));
        assertTrue(LassoManager.bind(cowboy, captive, 1));
        // Setting a target on the tied zombie leaves it with none, and its attack on the player is
        // refused.
        zombie.setTarget(cowboy);
        assertNull(zombie.getTarget());
        assertFalse(cowboy.hurt(level.damageSources().mobAttack(zombie), 2));
        // The tied player cannot attack the zombie. A random teleport by the zombie is cancelled,
        // but a teleport command is not.
        assertTrue(NeoForge.EVENT_BUS.post(new AttackEntityEvent(captive, zombie)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new EntityTeleportEvent(zombie, 0, 80, 0)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(zombie, 0, 80, 0)).isCanceled());
        // The tied player can neither use items nor interact with entities.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(captive, InteractionHand.MAIN_HAND)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(captive, InteractionHand.MAIN_HAND, zombie)).isCanceled());
    }

    @Test
    void hitsFreeATiedMobByTheConfiguredChanceAndMobsAreReleasedAfterTheConfiguredTime() {
        Pig pig = spawn(EntityType.PIG, 2, 0);
        double speed = pig.getAttributeValue(Attributes.MOVEMENT_SPEED);
        LassoManager.bind(cowboy, pig, 0);
        try {
            // With an escape chance of 0 a player's hit leaves the pig tied, so only the next
            // lines can free it.
            LassoConfig.MOB_HIT_ESCAPE_CHANCE.set(0.0);
            pig.hurt(level.damageSources().playerAttack(cowboy), 1);
            assertTrue(LassoManager.isBound(pig));
            pig.hurt(level.damageSources().generic(), 1);
            // With a chance of 1, generic damage still leaves the pig tied, but a player's hit
            // frees it.
            LassoConfig.MOB_HIT_ESCAPE_CHANCE.set(1.0);
            pig.hurt(level.damageSources().generic(), 1);
            assertTrue(LassoManager.isBound(pig), "only a hit from someone can free it");
            pig.hurt(level.damageSources().playerAttack(cowboy), 1);
            assertFalse(LassoManager.isBound(pig));

            LassoManager.bind(cowboy, pig, 0);
            // One second is 20 ticks: the pig is still tied after 19 and freed at 20, with its
            // original movement speed restored.
            LassoConfig.MOB_AUTO_RELEASE_SECONDS.set(1);
            TestBoot.mod().runTicks(19);
            assertTrue(LassoManager.isBound(pig));
            TestBoot.mod().runTicks(1);
            assertFalse(LassoManager.isBound(pig));
            assertEquals(speed, pig.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        } finally {
            // Put back even when an assertion fails, so later tests see these values.
            LassoConfig.MOB_HIT_ESCAPE_CHANCE.set(0.13);
            LassoConfig.MOB_AUTO_RELEASE_SECONDS.set(60);
        }
    }

    @Test
    void holdingUseWithALassoOnATiedMobUntiesItAfterTwoSeconds() {
        Pig pig = spawn(EntityType.PIG, 0, 1.5);
        LassoManager.bind(cowboy, pig, 0);
        cowboy.setItemInHand(InteractionHand.MAIN_HAND, lasso);
        // Interacting with the tied pig while holding a lasso cancels the event and starts using
        // the item. The pig is still tied after 39 ticks, and after 41 it is untied and the use
        // has stopped.
        PlayerInteractEvent.EntityInteract use = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(cowboy, InteractionHand.MAIN_HAND, pig));
        assertTrue(use.isCanceled());
        assertTrue(cowboy.isUsingItem());
        TestBoot.mod().runTicks(39);
        assertTrue(LassoManager.isBound(pig));
        TestBoot.mod().runTicks(2);
        assertFalse(LassoManager.isBound(pig));
        assertFalse(cowboy.isUsingItem());
    }

    @Test
    void bareHandedUntieNeedsTheHeldInputEveryTick() {
        Pig pig = spawn(EntityType.PIG, 0, 1.5);
        LassoManager.bind(cowboy, pig, 0);
        // Thirty held ticks followed by a release leave the pig tied 20 ticks later, so progress
        // is not kept once the input stops. The following 42 continuous held ticks untie it.
        for (int i = 0; i < 30; i++) {
            receive(cowboy, new LassoPayloads.UntieInput(pig.getId(), InteractionHand.MAIN_HAND, true));
            TestBoot.mod().runTicks(1);
        }
        receive(cowboy, new LassoPayloads.UntieInput(pig.getId(), InteractionHand.MAIN_HAND, false));
        TestBoot.mod().runTicks(20);
        assertTrue(LassoManager.isBound(pig), "letting go cancels");
        for (int i = 0; i < 42; i++) {
            receive(cowboy, new LassoPayloads.UntieInput(pig.getId(), InteractionHand.MAIN_HAND, true));
            TestBoot.mod().runTicks(1);
        }
        assertFalse(LassoManager.isBound(pig));
    }

    @Test
    void tiedPlayerEscapesAfterTwelveSneakPresses() {
        ServerPlayer captive = TestBoot.player(pos.offset(2, 0, 0));
        // Each of twelve sneak presses is followed by two ticks. The captive is checked as tied
        // before every press and is free after the twelfth.
        LassoManager.bind(cowboy, captive, 2);
        for (int i = 0; i < 12; i++) {
            assertTrue(LassoManager.isBound(captive));
            receive(captive, new LassoPayloads.EscapeInput(true));
            TestBoot.mod().runTicks(2);
        }
        assertFalse(LassoManager.isBound(captive));
        // Collects the click counts the captive was sent. The test expects one of them to be 11
        // and the last to be 0 once the captive is free.
        List<Integer> progress = captive.connection.sentPackets().stream()
                .filter(packet -> packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof LassoPayloads.EscapeProgress)
                .map(packet -> ((LassoPayloads.EscapeProgress) ((ClientboundCustomPayloadPacket) packet).payload()).clicks()).toList();
        assertTrue(progress.contains(11));
        assertEquals(0, progress.getLast());
    }

    @Test
    void tiedMobBoardsANearbyTamedHorseAndSneakUseUnloadsIt() {
        AbstractHorse horse = spawn(EntityType.SKELETON_HORSE, 1, 1);
        // Marks the horse tame through its saved data: save it, set Tame to true, load it back.
        CompoundTag tame = horse.saveWithoutId(new CompoundTag());
        tame.putBoolean("Tame", true);
        horse.load(tame);
        Pig pig = spawn(EntityType.PIG, 1.5, 1);
        LassoManager.bind(cowboy, pig, 0);
        // Within ten ticks the tied pig has boarded the nearby tame horse, and the horse accepts
        // the cowboy as a rider.
        TestBoot.mod().runTicks(10);
        assertEquals(horse, pig.getVehicle());
        assertTrue(LassoManager.acceptsRider(horse, cowboy));

        // A sneaking interact on the horse is cancelled and takes the pig off. Over the next ten
        // ticks the pig does not board again, even though the horse is still near.
        cowboy.setShiftKeyDown(true);
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(cowboy, InteractionHand.MAIN_HAND, horse)).isCanceled());
        cowboy.setShiftKeyDown(false);
        assertNull(pig.getVehicle());
        TestBoot.mod().runTicks(10);
        assertNull(pig.getVehicle(), "an unloaded mob stays off while the horse is near");
    }

    @Test
    void leadOnATiedMobDragsItAlong() {
        Pig pig = spawn(EntityType.PIG, 0, 1.5);
        LassoManager.bind(cowboy, pig, 0);
        // Using a lead on the tied pig cancels the interaction, makes the cowboy its leash holder
        // and uses up the lead.
        cowboy.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD));
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(cowboy, InteractionHand.MAIN_HAND, pig)).isCanceled());
        assertEquals(cowboy, pig.getLeashHolder());
        assertTrue(cowboy.getMainHandItem().isEmpty());
        // Moving the holder 4 blocks toward -Z must pull the pig more than half a block the same
        // way within five ticks.
        cowboy.moveTo(cowboy.getX(), cowboy.getY(), cowboy.getZ() - 4, 0, 0);
        double before = pig.getZ();
        TestBoot.mod().runTicks(5);
        assertTrue(pig.getZ() < before - 0.5, "dragged toward the holder");
    }

    @Test
    void cowboyMobThrowsItsLassoAtItsTarget() {
        // The zombie stands 8 blocks ahead holding an orange lasso and targeting the player. Its
        // LassoMobGoal is taken from the goal selector and driven by hand.
        Zombie zombie = spawn(EntityType.ZOMBIE, 0, 8);
        zombie.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LassoContent.ORANGE.get()));
        zombie.setTarget(cowboy);
        Goal goal = zombie.goalSelector.getAvailableGoals().stream().map(wrapped -> wrapped.getGoal())
                .filter(each -> each instanceof LassoMobGoal).findFirst().orElseThrow();
        // Twelve goal ticks leave exactly one loop within 12 blocks, and ten more ticks catch the
        // player in phase 1.
        run(goal, 12);
        List<ThrownLasso> loops = level.getEntitiesOfClass(ThrownLasso.class, new AABB(pos).inflate(12));
        assertEquals(1, loops.size());
        TestBoot.mod().runTicks(10);
        assertEquals(1, LassoManager.phase(cowboy), "the player is caught");
    }

    @Test
    void aZombieUntiesATiedZombieBesideIt() {
        // The helper stands 1.5 blocks from the tied zombie. Its LassoRescueGoal is driven for 40
        // ticks with the zombie still tied.
        Zombie tied = spawn(EntityType.ZOMBIE, 0, 4);
        Zombie helper = spawn(EntityType.ZOMBIE, 1.5, 4);
        LassoManager.bind(cowboy, tied, 0);
        Goal goal = helper.goalSelector.getAvailableGoals().stream().map(wrapped -> wrapped.getGoal())
                .filter(each -> each instanceof LassoRescueGoal).findFirst().orElseThrow();
        run(goal, 40);
        assertTrue(LassoManager.isBound(tied));
        // One more goal tick unties the zombie, and the cowboy is sent an UntieVisual naming the
        // helper as the actor.
        goal.tick();
        assertFalse(LassoManager.isBound(tied));
        assertTrue(cowboy.connection.sentPackets().stream().anyMatch(packet -> packet instanceof ClientboundCustomPayloadPacket custom
                && custom.payload() instanceof LassoPayloads.UntieVisual visual && visual.actorId() == helper.getId()));
    }

    @Test
    void loadedEntitiesKeepOnlyASanitisedTieAndNoLooseLoop() {
        // Persistent data is written by hand before the entity is added. One pig is tied with
        // State 2, Color 9 and an unknown Junk key.
        Pig tied = EntityType.PIG.create(level);
        CompoundTag saved = new CompoundTag();
        saved.putInt("State", 2);
        saved.putUUID("Controller", cowboy.getUUID());
        saved.putInt("Color", 9);
        saved.putString("Junk", "x");
        tied.getPersistentData().put(LassoManager.ROOT, saved);
        // The second pig carries the same data but State 1.
        Pig tethered = EntityType.PIG.create(level);
        CompoundTag loose = saved.copy();
        loose.putInt("State", 1);
        tethered.getPersistentData().put(LassoManager.ROOT, loose);
        level.addFreshEntity(tied);
        level.addFreshEntity(tethered);
        // On joining the level the first pig is tied, its Color reads back as 3, the Junk key is
        // dropped and its speed is 0. The second pig loses the whole lasso entry.
        assertTrue(LassoManager.isBound(tied));
        CompoundTag kept = tied.getPersistentData().getCompound(LassoManager.ROOT);
        assertEquals(3, kept.getInt("Color"));
        assertFalse(kept.contains("Junk"));
        assertEquals(0, tied.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertFalse(tethered.getPersistentData().contains(LassoManager.ROOT));
    }

    @Test
    void naturalZombiesBecomeCowboysByTheConfiguredChance() {
        try {
            // Both chances are set to 1 so the result does not depend on luck, and they are reset
            // in finally.
            LassoConfig.COWBOY_ZOMBIE_CHANCE.set(1.0);
            LassoConfig.COWBOY_MOUNT_CHANCE.set(1.0);
            Zombie zombie = EntityType.ZOMBIE.create(level);
            zombie.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 6.5, 0, 0);
            EventHooks.finalizeMobSpawn(zombie, level, level.getCurrentDifficultyAt(pos), MobSpawnType.NATURAL, null);
            level.addFreshEntity(zombie);
            // The spawner-spawned zombie is never added to the level and no tick runs for it. Its
            // PENDING flag is checked right after finalizeMobSpawn, which shows that only natural
            // spawns are marked.
            Zombie spawner = EntityType.ZOMBIE.create(level);
            EventHooks.finalizeMobSpawn(spawner, level, level.getCurrentDifficultyAt(pos), MobSpawnType.SPAWNER, null);
            // After one tick the natural zombie is a cowboy, wearing the hat, holding a lasso and
            // riding a mount.
            TestBoot.mod().runTicks(1);
            assertTrue(CowboyMobs.isCowboy(zombie));
            assertTrue(zombie.getItemBySlot(EquipmentSlot.HEAD).is(LassoContent.COWBOY_HAT.get()));
            assertTrue(LassoContent.isLasso(zombie.getMainHandItem()));
            assertNotNull(zombie.getVehicle(), "mounted");
            assertFalse(spawner.getPersistentData().getBoolean(CowboyMobs.PENDING), "only natural spawns");
        } finally {
            LassoConfig.COWBOY_ZOMBIE_CHANCE.set(0.005);
            LassoConfig.COWBOY_MOUNT_CHANCE.set(0.10);
        }
    }

    @Test
    void cowboyCommandSpawnsARiderOnTheChosenMountForOperatorsOnly() {
        List<Component> feedback = new ArrayList<>();
        var commands = level.getServer().getCommands();
        // Run at permission level 0, the command spawns no cowboy nearby. At level 2 it spawns a
        // skeleton riding a cow.
        commands.performPrefixedCommand(new CommandSourceStack(feedback::add, cowboy.position(), level, 0, cowboy), "/soldarel cowboy zombie cow");
        assertTrue(level.getEntitiesOfClass(Zombie.class, new AABB(pos).inflate(5), CowboyMobs::isCowboy).isEmpty());
        commands.performPrefixedCommand(new CommandSourceStack(feedback::add, cowboy.position(), level, 2, cowboy), "/soldarel cowboy skeleton cow");
        Mob rider = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(5), mob -> mob.getType() == EntityType.SKELETON).getFirst();
        assertTrue(CowboyMobs.isCowboy(rider));
        assertEquals(EntityType.COW, rider.getVehicle().getType());
        // After one tick, the cow's movement speed modifier under MOUNT_SPEED equals the
        // configured bonus.
        TestBoot.mod().runTicks(1);
        var speed = ((Mob) rider.getVehicle()).getAttribute(Attributes.MOVEMENT_SPEED);
        assertEquals(LassoConfig.cowboyMountSpeedBonus(), speed.getModifier(CowboyMobs.MOUNT_SPEED).amount(), 1e-9);
    }

    @Test
    void cowboyEggSpawnsACowboyWhereItIsUsed() {
        // The stone gives the egg a top face to be used on, three blocks ahead of the player.
        level.setBlock(pos.offset(0, -1, 3), Blocks.STONE.defaultBlockState(), 3);
        ItemStack egg = new ItemStack(LassoContent.COWBOY_ZOMBIE_EGG.get());
        cowboy.setItemInHand(InteractionHand.MAIN_HAND, egg);
        egg.getItem().useOn(new UseOnContext(cowboy, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.offset(0, -1, 3)), Direction.UP, pos.offset(0, -1, 3), false)));
        // Exactly one cowboy zombie appears within a block of the spot, and the one-item egg stack
        // is used up.
        List<Zombie> spawned = level.getEntitiesOfClass(Zombie.class, new AABB(pos.offset(0, 0, 3)).inflate(1), CowboyMobs::isCowboy);
        assertEquals(1, spawned.size());
        assertTrue(egg.isEmpty());
    }
}
