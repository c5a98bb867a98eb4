/*
 * Drives the light bulb item, block and worn-bulb behaviour through a live test level and checks
 * the visible outcomes. Each test starts from the level, test area and player that TestBoot
 * supplies. It then acts through real item use, block placement, redstone wire and posted NeoForge
 * events, advances the server with `runTicks`, and asserts on block states, item tag data, entity
 * state and advancements. The private helpers spawn entities, lay a powered wire, build a
 * daylight-enchanted bulb and look up advancement progress.
 */
package com.soldarel.content.lightbulb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.properties.RedstoneSide;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import org.junit.jupiter.api.Test;

class LightBulbTest {
    /**
     * JUnit builds a new instance for each test method, so these three fields are fetched again
     * for every test.
     */
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos);

    /**
     * Creates the entity, places it with zero yaw and pitch, and adds it to the level, so it takes
     * part in the ticks that follow.
     */
    private <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.create(level);
        entity.moveTo(x, y, z, 0, 0);
        level.addFreshEntity(entity);
        return entity;
    }

    /** A powered redstone wire beside the position, pointing at it from the east. */
    private BlockPos wireEastOf(BlockPos at) {
        // The wire sits one block east, is connected on its west side and carries power 15, so the
        // neighbour at `at` reads a full-strength signal; flag 3 updates neighbours and sends the
        // change to clients.
        level.setBlock(at.relative(Direction.EAST), Blocks.REDSTONE_WIRE.defaultBlockState().setValue(RedStoneWireBlock.WEST, RedstoneSide.SIDE)
                .setValue(RedStoneWireBlock.POWER, 15), 3);
        // Returns the wire's position so a test can later remove it and watch the bulb go dark.
        return at.relative(Direction.EAST);
    }

    private boolean done(ServerPlayer who, String id) {
        // Looks the advancement up under the soldarel namespace; `getOrStartProgress` then reports
        // whether the player has finished it.
        var advancement = level.getServer().getAdvancements().get(ResourceLocation.fromNamespaceAndPath("soldarel", id));
        return who.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    private ItemStack daylightBulb() {
        ItemStack stack = new ItemStack(LightBulbContent.ITEM.get());
        // Enchants the bulb with the DAYLIGHT enchantment at level 1, taken from the level's
        // enchantment registry.
        stack.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(LightBulbEffects.DAYLIGHT), 1);
        return stack;
    }

    @Test
    void thrownBulbGoesOntoAnEmptyHeadAndShattersOnAHelmetedOne() {
        // A second player, placed 3.5 blocks along z from the thrower, is the target, with nothing
        // on its head.
        ServerPlayer bare = TestBoot.player(pos.offset(3, 0, 0));
        bare.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, 0, 0);
        // Two bulbs are in hand, so after one throw exactly one is left, which shows a single
        // throw uses one item.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LightBulbContent.ITEM.get(), 2));
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        TestBoot.mod().runTicks(3);
        assertTrue(bare.getItemBySlot(EquipmentSlot.HEAD).is(LightBulbContent.ITEM.get()));
        // The bulb that lands on the head carries the `BulbBound` flag in its item data.
        assertTrue(LightBulbItem.data(bare.getItemBySlot(EquipmentSlot.HEAD)).getBoolean("BulbBound"));
        assertEquals(1, player.getMainHandItem().getCount());
        // No projectile is left near the thrower, so the throw ended on the target rather than
        // staying in flight.
        assertTrue(level.getEntitiesOfClass(LightBulbProjectile.class, player.getBoundingBox().inflate(8)).isEmpty());

        // An elytra is put straight into the head slot to stand in for a worn helmet.
        bare.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.ELYTRA));
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        TestBoot.mod().runTicks(3);
        // The head item is unchanged and no projectile remains, so the second bulb broke on
        // contact instead of replacing the headgear.
        assertTrue(bare.getItemBySlot(EquipmentSlot.HEAD).is(Items.ELYTRA));
        assertTrue(level.getEntitiesOfClass(LightBulbProjectile.class, player.getBoundingBox().inflate(8)).isEmpty());
    }

    @Test
    void placedBulbKeepsItsItemAndLightsToTheRedstoneSignal() {
        BlockPos support = pos.offset(0, 0, 2);
        level.setBlock(support, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, daylightBulb());
        // Calls `useOn` with a hit on the top face of the stone; the hit point is the centre plus
        // 0.5 on y, which is the block's upper surface.
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(support.getCenter().add(0, 0.5, 0), Direction.UP, support, false)));
        BlockPos bulbPos = support.above();
        assertTrue(level.getBlockState(bulbPos).is(LightBulbContent.BLOCK.get()));
        // Placing uses up the only bulb in hand.
        assertTrue(player.getMainHandItem().isEmpty());
        // The block entity keeps the placed stack, so enchantments such as DAYLIGHT stay on the
        // block.
        ItemStack stored = ((LightBulbBlockEntity) level.getBlockEntity(bulbPos)).item();
        assertTrue(LightBulbEffects.has(stored, LightBulbEffects.DAYLIGHT));
        assertFalse(level.getBlockState(bulbPos).getValue(LightBulbBlock.LIT));

        BlockPos wire = wireEastOf(bulbPos);
        // Two ticks give the block time to react to the neighbour update from the new wire.
        TestBoot.mod().runTicks(2);
        assertTrue(level.getBlockState(bulbPos).getValue(LightBulbBlock.LIT));
        // LEVEL mirrors the incoming signal strength: a wire at power 15 gives level 15.
        assertEquals(15, level.getBlockState(bulbPos).getValue(LightBulbBlock.LEVEL));
        level.removeBlock(wire, false);
        TestBoot.mod().runTicks(2);
        assertFalse(level.getBlockState(bulbPos).getValue(LightBulbBlock.LIT));
    }

    @Test
    void wornBulbLightsFromRedstoneTouchingTheWearerWithAMouthLightThatFollowsIt() {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(LightBulbContent.ITEM.get()));
        BlockPos wire = wireEastOf(pos);
        // Four ticks let the worn-bulb check run and write its state into the head item's data.
        TestBoot.mod().runTicks(4);
        ItemStack worn = player.getItemBySlot(EquipmentSlot.HEAD);
        assertTrue(LightBulbItem.data(worn).getBoolean("BulbLit"));
        assertEquals(15, LightBulbItem.data(worn).getInt("BulbPower"));
        // The mouth light is expected in the block that contains the wearer's eye position.
        BlockPos mouth = BlockPos.containing(player.getEyePosition());
        assertTrue(level.getBlockState(mouth).is(LightBulbContent.MOUTH_LIGHT.get()));
        assertTrue(done(player, "adventure/bulb_in_mouth"));

        level.removeBlock(wire, false);
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // With the wire gone and the head slot emptied, the mouth light is expected to be cleared
        // within these ticks.
        TestBoot.mod().runTicks(11);
        assertTrue(level.getBlockState(mouth).isAir());
    }

    @Test
    void aHeldLeverLightsTheWornBulb() {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(LightBulbContent.ITEM.get()));
        // There is no wire in this test, so the lever held in the off hand is the only signal
        // source.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.LEVER));
        TestBoot.mod().runTicks(4);
        assertEquals(15, LightBulbItem.data(player.getItemBySlot(EquipmentSlot.HEAD)).getInt("BulbPower"));
    }

    @Test
    void aCoupleAheadOfTheWearerLightsTheBulbForTheThirdWheel() {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(LightBulbContent.ITEM.get()));
        // The first pig stands five blocks along z from the player; a single animal alone must not
        // light the bulb.
        spawn(EntityType.PIG, pos.getX() + 0.5, pos.getY(), pos.getZ() + 5.5);
        TestBoot.mod().runTicks(4);
        assertFalse(LightBulbItem.data(player.getItemBySlot(EquipmentSlot.HEAD)).getBoolean("BulbLit"), "one is no couple");
        // The second pig stands one block beside the first, making a pair, and the bulb reaches
        // full power 15.
        spawn(EntityType.PIG, pos.getX() + 1.5, pos.getY(), pos.getZ() + 5.5);
        TestBoot.mod().runTicks(4);
        assertEquals(15, LightBulbItem.data(player.getItemBySlot(EquipmentSlot.HEAD)).getInt("BulbPower"));
        assertTrue(done(player, "adventure/third_wheel"));
    }

    @Test
    void wearerCanOnlyDrinkHoney() {
        ItemStack apple = new ItemStack(Items.APPLE);
        // Without a worn bulb, starting to eat an apple goes ahead, which gives the baseline for
        // the next check.
        assertFalse(NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(player, apple, 32)).isCanceled());
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(LightBulbContent.ITEM.get()));
        assertTrue(NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(player, apple, 32)).isCanceled());
        // Both the start event and the per-tick use event are cancelled, so eating cannot begin
        // and cannot continue.
        assertTrue(NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(player, new ItemStack(Items.BREAD), 20)).isCanceled());
        // The honey bottle is the one item in this test whose use is not cancelled.
        assertFalse(NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(player, new ItemStack(Items.HONEY_BOTTLE), 40)).isCanceled());
    }

    @Test
    void wearerSpeaksInBitsThatTheDecodeCommandReadsBack() {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(LightBulbContent.ITEM.get()));
        // The server chat event is posted directly, and its message is replaced by the encoded
        // form.
        ServerChatEvent chat = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, "hi 你好", Component.literal("hi 你好")));
        String code = chat.getMessage().getString();
        // There is one character per bit of the UTF-8 text: "hi " is 3 bytes and the two CJK
        // characters are 3 bytes each, so 9 bytes × 8 = 72 characters.
        assertEquals("hi 你好".getBytes(StandardCharsets.UTF_8).length * 8, code.length());
        // Every character is one of the two symbols, one symbol per bit value.
        assertTrue(code.chars().allMatch(c -> c == '唔' || c == '呜'));

        List<Component> feedback = new ArrayList<>();
        // This command source sends each feedback message into the list, so the command's replies
        // can be read back; it has permission level 0.
        CommandSourceStack source = new CommandSourceStack(feedback::add, player.position(), level, 0, player);
        level.getServer().getCommands().performPrefixedCommand(source, BulbSpeechCommands.PREFIX + code);
        // A two-symbol input is only 2 bits, less than one byte. The test checks only that it also
        // adds exactly one feedback entry.
        level.getServer().getCommands().performPrefixedCommand(source, BulbSpeechCommands.PREFIX + "唔呜");
        assertEquals("hi 你好", feedback.get(0).getString());
        assertEquals(2, feedback.size());
    }

    @Test
    void daylightLampIgnitesUndeadCalmsSpidersAndKeepsSleepersAwake() {
        // Binds the undead tag onto the zombie type's holder directly, so the undead check sees
        // zombies in this level.
        EntityType.ZOMBIE.builtInRegistryHolder().bindTag(EntityTypeTags.UNDEAD);
        BlockPos support = pos.offset(0, 0, 2);
        level.setBlock(support, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, daylightBulb());
        // The bulb is placed on top of the support, so the wire below is laid east of
        // `support.above()` to power it.
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(support.getCenter(), Direction.UP, support, false)));
        // The zombie is four blocks east and the spider four blocks west of the lamp's column,
        // both one block up.
        LivingEntity zombie = spawn(EntityType.ZOMBIE, pos.getX() + 4.5, pos.getY() + 1, pos.getZ() + 2.5);
        Spider spider = spawn(EntityType.SPIDER, pos.getX() - 3.5, pos.getY() + 1, pos.getZ() + 2.5);
        // The spider is given the player as its target first, so clearing that target shows the
        // calming effect.
        spider.setTarget(player);
        wireEastOf(support.above());
        TestBoot.mod().runTicks(2);
        assertTrue(zombie.getRemainingFireTicks() > 0);
        assertTrue(spider.getPersistentData().getBoolean("BulbDaylightCalm"));
        assertNull(spider.getTarget());
        // The sleep event starts with no problem (null), so NOT_POSSIBLE_NOW can only come from
        // the mod's handler reacting to the lit daylight lamp.
        CanPlayerSleepEvent sleep = NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(player, pos.offset(0, 0, 1), null));
        assertEquals(Player.BedSleepingProblem.NOT_POSSIBLE_NOW, sleep.getProblem());

        // A player attack on the calmed spider sets the provoked flag next to the calm flag.
        spider.hurt(level.damageSources().playerAttack(player), 1);
        assertTrue(spider.getPersistentData().getBoolean("BulbDaylightProvoked"));
    }

    @Test
    void brokenWornBulbCutsTheWearerWithShards() {
        LightBulbEvents.broken(player);
        // The expected 14 is 6 below a player's default maximum health of 20.
        assertEquals(14, player.getHealth(), 0.01);
        assertTrue(player.getLastDamageSource().is(LightBulbContent.SHARDS));
    }
}
