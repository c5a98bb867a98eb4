/*
 * Tests the ginger, glutinous rice and ginger crop content in a shared test level. They post
 * NeoForge events, call item and block methods directly, and then read back stacks, block states,
 * dropped item entities and packets sent to the player. Each test instance takes the level, a
 * fresh area position and a player from TestBoot, so both helpers work around that one position. A
 * cancelled right-click is taken as the sign that the mod consumed the interaction.
 */
package com.soldarel.content;

import static com.soldarel.content.CamouflageTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.ItemAvailability;
import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.network.SoldarelNetwork.ClientboundDisguisedItemEntityPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class GingerTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    /**
     * The player stands one block west of pos, which leaves pos itself free for the crops and
     * entities the tests place.
     */
    private final ServerPlayer player = TestBoot.player(pos.relative(Direction.WEST));

    /**
     * Posts a main-hand right-click-item event for the player and returns whether any listener
     * cancelled it. True means the mod handled the click; false means it passed through untouched.
     */
    private boolean rightClickItem() {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled();
    }

    /**
     * Returns only item entities holding the given item inside the block at pos grown by one block
     * each way, a 3x3x3 box. Drops of other items in that box are ignored.
     */
    private List<ItemEntity> drops(net.minecraft.world.item.Item item) {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1), drop -> drop.getItem().is(item));
    }

    @Test
    void sneakingCarvesAGingerIntoTheLookOfTheOtherHandsItemAndEatingItDisguisesStronger() {
        // A stack of three makes the later count of two show that exactly one ginger was used for
        // carving.
        ItemStack ginger = new ItemStack(Soldarel.GINGER.get(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, ginger);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.APPLE));
        // The offhand apple is already in place, so this first click fails only because the player
        // is not sneaking.
        assertFalse(rightClickItem(), "only while sneaking");
        player.setShiftKeyDown(true);
        assertTrue(rightClickItem());
        assertEquals(2, ginger.getCount());
        // The carved ginger is found anywhere in the main inventory by its disguise, not by a
        // fixed slot.
        ItemStack carved = player.getInventory().items.stream().filter(GingerItem::isDisguised).findFirst().orElseThrow();
        assertTrue(Soldarel.disguiseStack(carved).is(Items.APPLE));
        // On the server the hover name resolves to its translation key, so this checks which key
        // the disguised stack uses.
        assertEquals("item.soldarel.disguised_ginger", carved.getHoverName().getString());

        player.setItemInHand(InteractionHand.MAIN_HAND, carved);
        // The player is still sneaking with the apple in the offhand, so only the stack being
        // already disguised can stop the carve.
        assertFalse(rightClickItem(), "a carved ginger is not carved again");
        // Eating is simulated by calling finishUsingItem directly, without the use-duration
        // countdown.
        carved.getItem().finishUsingItem(carved, level, player);
        // Amplifier 1 is the effect's second level.
        assertEquals(1, player.getEffect(Soldarel.DISGUISE_EFFECT).getAmplifier());
    }

    @Test
    void aBowlOnRipeGlutinousRiceFillsARiceBowlAndTheCropStartsOver() {
        BlockState ripe = Soldarel.GLUTINOUS_RICE_CROP.get().defaultBlockState().setValue(GlutinousRiceCropBlock.AGE, GlutinousRiceCropBlock.MAX_AGE);
        // The state is placed at age 3 first, so the first click must be refused as not ripe
        // before the same click is tried at full age.
        level.setBlock(pos, ripe.setValue(GlutinousRiceCropBlock.AGE, 3), 3);
        ItemStack bowls = new ItemStack(Items.BOWL, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, bowls);
        PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
        assertFalse(NeoForge.EVENT_BUS.post(click).isCanceled(), "not ripe yet");
        level.setBlock(pos, ripe, 3);
        // A new event is built for the ripe attempt instead of posting the one already used for
        // the unripe crop.
        click = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
        assertTrue(NeoForge.EVENT_BUS.post(click).isCanceled());
        assertEquals(1, bowls.getCount());
        assertEquals(1, player.getInventory().countItem(Soldarel.RICE_BOWL.get()));
        // Harvesting resets the crop to age 0 instead of removing it.
        assertEquals(0, level.getBlockState(pos).getValue(GlutinousRiceCropBlock.AGE));
    }

    @Test
    void ripeGlutinousRiceDropsGrainsWhenBrokenUnlessDisabledAndGrowsOneStagePerBoneMeal() {
        AdvancedComposterTest.enchantment(level, Enchantments.FORTUNE);
        BlockState ripe = Soldarel.GLUTINOUS_RICE_CROP.get().defaultBlockState().setValue(GlutinousRiceCropBlock.AGE, GlutinousRiceCropBlock.MAX_AGE);
        // playerWillDestroy is called straight on the block with the ripe state, so no block has
        // to be placed at pos for the drops to be made.
        ripe.getBlock().playerWillDestroy(level, pos, ripe, player);
        int grains = drops(Soldarel.GLUTINOUS_RICE.get()).stream().mapToInt(drop -> drop.getItem().getCount()).sum();
        // Either 2 or 3 grains is accepted, because the drop count varies from run to run.
        assertTrue(grains == 2 || grains == 3, "grains " + grains);
        // The grains are discarded so that the disabled-item check below starts with no rice near
        // pos.
        drops(Soldarel.GLUTINOUS_RICE.get()).forEach(ItemEntity::discard);

        // The availability flag is looked up by item id. It is set back to true in finally so that
        // later tests still see rice enabled even if the assertion fails.
        ModConfigSpec.BooleanValue rice = ItemAvailability.ITEMS.get(Soldarel.id("glutinous_rice"));
        try {
            rice.set(false);
            ripe.getBlock().playerWillDestroy(level, pos, ripe, player);
            assertTrue(drops(Soldarel.GLUTINOUS_RICE.get()).isEmpty());
        } finally {
            rice.set(true);
        }

        // Starting at age 1, a single bone meal must give exactly age 2: one stage per
        // application.
        level.setBlock(pos, ripe.setValue(GlutinousRiceCropBlock.AGE, 1), 3);
        BoneMealItem.applyBonemeal(new ItemStack(Items.BONE_MEAL), level, pos, player);
        assertEquals(2, level.getBlockState(pos).getValue(GlutinousRiceCropBlock.AGE));
    }

    @Test
    void aRipeGingerCropBrokenByAPlayerDropsGingerAndAnUnripeOneOnlyItsSeed() {
        // Age 7 is the ripe ginger crop and age 3 an unripe one. Ripe gives two ginger, unripe
        // gives one, which serves as its seed.
        for (int age : new int[] {3, 7}) {
            level.setBlock(pos, Soldarel.GINGER_CROP.get().getStateForAge(age), 3);
            // destroyBlock with drops enabled and the player as breaker is the path a player break
            // takes.
            level.destroyBlock(pos, true, player);
            List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
            // Every drop near pos must be ginger, so any other item the crop drops fails the test.
            assertTrue(dropped.stream().allMatch(drop -> drop.getItem().is(Soldarel.GINGER.get())));
            assertEquals(age == 7 ? 2 : 1, dropped.stream().mapToInt(drop -> drop.getItem().getCount()).sum());
            // Drops are discarded at the end of each pass so the next age counts only its own.
            dropped.forEach(ItemEntity::discard);
        }
    }

    @Test
    void animalsFollowGingerDisguisedAsTheirFoodAndDroppedDisguisesAreSynced() {
        // Binds the carrot to the pig food tag directly, so the pig's food checks can match
        // carrots in this level.
        Items.CARROT.builtInRegistryHolder().bindTag(ItemTags.PIG_FOOD);
        Pig pig = EntityType.PIG.create(level);
        pig.moveTo(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(pig);
        // The ginger tempt goal is found by type among the pig's goals; orElseThrow fails the test
        // if the pig never got one.
        WrappedGoal tempt = pig.goalSelector.getAvailableGoals().stream().filter(goal -> goal.getGoal() instanceof GingerTemptGoal)
                .findFirst().orElseThrow();
        player.setItemInHand(InteractionHand.MAIN_HAND, GingerItem.withDisguise(new ItemStack(Items.APPLE)));
        // An apple disguise is not pig food, so the goal must refuse to start; the carrot disguise
        // below must let it start.
        assertFalse(tempt.canUse());
        player.setItemInHand(InteractionHand.MAIN_HAND, GingerItem.withDisguise(new ItemStack(Items.CARROT)));
        assertTrue(tempt.canUse());

        ItemEntity dropped = new ItemEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, GingerItem.withDisguise(new ItemStack(Items.CARROT)));
        level.addFreshEntity(dropped);
        // One tick is run so that the disguise sync for the newly added item entity gets sent.
        TestBoot.mod().runTicks(1);
        // getLast takes the most recent payload of this type sent to the player. It must name the
        // dropped entity, be flagged disguised and carry the carrot's registry id.
        ClientboundDisguisedItemEntityPayload synced = sent(player, ClientboundDisguisedItemEntityPayload.class).getLast();
        assertEquals(dropped.getId(), synced.entityId());
        assertTrue(synced.disguised());
        assertEquals(Items.CARROT.builtInRegistryHolder().key().location(), synced.disguiseId());
    }
}
