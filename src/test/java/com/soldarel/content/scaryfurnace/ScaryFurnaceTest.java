/*
 * Tests the scary furnace block in the shared test level. A sneaking use opens its lid to swallow
 * the mob above it, and redstone edges also drive the lid. The captive burns as fuel for smelting,
 * a burned-out captive leaves loot in the output, breaking the block frees it, and a config
 * decides which mobs qualify. A WovenPig entity type is built and registered once for the class.
 * Each test gets a freshly placed furnace and a raw iron smelting recipe that is added before it
 * and removed after it by restoring the recipe snapshot.
 */
package com.soldarel.content.scaryfurnace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.ScaryFurnaceConfig;
import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.mixin.LivingEntityFurnaceSoundAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.properties.RedstoneSide;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScaryFurnaceTest {
    /** A pig as the game has it with soldarel's mixins woven (the furnace reads its sounds through the accessor), dropping 2 porkchops. */
    static final class WovenPig extends Pig implements LivingEntityFurnaceSoundAccessor {
        WovenPig(EntityType<? extends Pig> type, Level level) {
            super(type, level);
        }

        @Override
        public SoundEvent soldarel$furnaceHurtSound(DamageSource source) {
            return getHurtSound(source);
        }

        @Override
        public SoundEvent soldarel$furnaceDeathSound() {
            return getDeathSound();
        }

        @Override
        public float soldarel$furnaceSoundVolume() {
            return getSoundVolume();
        }

        /**
         * The fixed two porkchops give the loot test an exact count to check.
         */
        @Override
        protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
            spawnAtLocation(new ItemStack(Items.PORKCHOP, 2));
        }
    }

    private static final EntityType<WovenPig> PIG = wovenPig();
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
    private final RecipeManager recipes = level.getRecipeManager();
    /**
     * JUnit makes a new test instance per method by default, so this snapshot is taken before each
     * test's own recipe is added, and it is what gets restored after the test.
     */
    private final List<RecipeHolder<?>> before = new ArrayList<>(recipes.getRecipes());
    private ScaryFurnaceBlockEntity furnace;

    private static EntityType<WovenPig> wovenPig() {
        // TestBoot.mod() is called before the type is built and registered; its result is not
        // used.
        TestBoot.mod();
        EntityType<WovenPig> type = EntityType.Builder.of(WovenPig::new, MobCategory.CREATURE).sized(0.9F, 0.9F).build("test:woven_pig");
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("test", "woven_pig"), type);
        // A living entity needs default attributes for its type, so without this entry PIG.create
        // would fail.
        DefaultAttributes.put(type, Pig.createAttributes().build());
        return type;
    }

    @BeforeEach
    void placeFurnace() {
        List<RecipeHolder<?>> all = new ArrayList<>(before);
        // Raw iron smelts to one iron ingot for 1.0 experience and 200 cook ticks; the captive
        // burn test runs exactly 200 ticks and expects orbs worth 1 when the ingot is taken.
        all.add(new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("test", "raw_iron"), new SmeltingRecipe("",
                CookingBookCategory.MISC, Ingredient.of(Items.RAW_IRON), new ItemStack(Items.IRON_INGOT), 1.0F, 200)));
        recipes.replaceRecipes(all);
        level.setBlock(pos, ScaryFurnaceContent.BLOCK.get().defaultBlockState(), 3);
        furnace = (ScaryFurnaceBlockEntity) level.getBlockEntity(pos);
    }

    @AfterEach
    void removeRecipe() {
        recipes.replaceRecipes(before);
    }

    private void use(boolean sneaking) {
        // Sneaking is set only for this one use and reset after it, so a later use is a plain one.
        player.setShiftKeyDown(sneaking);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
        player.setShiftKeyDown(false);
    }

    private WovenPig pigInside(float health) {
        WovenPig pig = PIG.create(level);
        // The pig stands one block up, centred over the furnace, where the open lid swallows it.
        pig.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 0, 0);
        pig.setHealth(health);
        level.addFreshEntity(pig);
        return pig;
    }

    private WovenPig captured(float health) {
        WovenPig pig = pigInside(health);
        // The sneaking use only starts the lid in OPENING; 20 ticks later the pig must already be
        // removed.
        use(true);
        assertEquals(ScaryFurnaceBlockEntity.OPENING, furnace.state());
        TestBoot.mod().runTicks(20);
        assertTrue(pig.isRemoved());
        return pig;
    }

    @Test
    void sneakUseOpensTheLidWhichSwallowsTheMobInside() {
        captured(10);
        assertTrue(furnace.occupied());
        assertEquals(ScaryFurnaceBlockEntity.CLOSING, furnace.state());
        assertTrue(level.getBlockState(pos).getValue(ScaryFurnaceBlock.LIT));
        // The 11 extra ticks after capture take the lid from CLOSING to IDLE, after which a plain
        // use opens the menu.
        TestBoot.mod().runTicks(11);
        assertEquals(ScaryFurnaceBlockEntity.IDLE, furnace.state());
        use(false);
        assertInstanceOf(ScaryFurnaceMenu.class, player.containerMenu);
    }

    @Test
    void risingRedstoneOpensAndThenClosesTheLid() {
        BlockPos east = pos.relative(Direction.EAST);
        // The wire is set with its west side connected and power 15, facing the furnace to its
        // west; the lid is OPENING as soon as the wire is placed and OPENED after 15 ticks.
        var wire = Blocks.REDSTONE_WIRE.defaultBlockState().setValue(RedStoneWireBlock.WEST, RedstoneSide.SIDE)
                .setValue(RedStoneWireBlock.POWER, 15);
        level.setBlock(east, wire, 3);
        assertEquals(ScaryFurnaceBlockEntity.OPENING, furnace.state());
        TestBoot.mod().runTicks(15);
        assertEquals(ScaryFurnaceBlockEntity.OPENED, furnace.state());
        // Losing power leaves the lid open; only the next rising edge starts CLOSING.
        level.removeBlock(east, false);
        assertEquals(ScaryFurnaceBlockEntity.OPENED, furnace.state());
        level.setBlock(east, wire, 3);
        assertEquals(ScaryFurnaceBlockEntity.CLOSING, furnace.state());
    }

    @Test
    void captiveBurnsAsFuelSmeltingOneItemPerTwoHealth() {
        furnace.setItem(ScaryFurnaceBlockEntity.INPUT, new ItemStack(Items.RAW_IRON, 2));
        // A captive at 2 health smelts one raw iron, so of the 2 in the input one is left and one
        // ingot is made; within 200 ticks the furnace empties and goes unlit.
        captured(2);
        TestBoot.mod().runTicks(200);
        assertFalse(furnace.occupied());
        assertFalse(level.getBlockState(pos).getValue(ScaryFurnaceBlock.LIT));
        assertEquals(1, furnace.getItem(ScaryFurnaceBlockEntity.INPUT).getCount());
        assertTrue(furnace.getItem(ScaryFurnaceBlockEntity.OUTPUT).is(Items.IRON_INGOT));
        assertEquals(1, furnace.getItem(ScaryFurnaceBlockEntity.OUTPUT).getCount());
        var advancement = level.getServer().getAdvancements().get(Soldarel.id("friend_delicious"));
        assertTrue(player.getAdvancements().getOrStartProgress(advancement).isDone());

        use(false);
        ScaryFurnaceMenu menu = (ScaryFurnaceMenu) player.containerMenu;
        // Taking the ingot from slot 1 drops experience orbs whose values sum to the recipe's 1.0.
        menu.clicked(1, 0, ClickType.PICKUP, player);
        assertTrue(menu.getCarried().is(Items.IRON_INGOT));
        assertEquals(1, level.getEntitiesOfClass(ExperienceOrb.class, new AABB(pos).inflate(4)).stream().mapToInt(ExperienceOrb::getValue).sum());
    }

    @Test
    void burnedOutVictimLeavesItsLootInTheEmptyOutput() {
        // At 0.2 health the captive burns out within 20 ticks, and its two porkchops go into the
        // empty output with no item entities spilling within 4 blocks.
        captured(0.2F);
        TestBoot.mod().runTicks(20);
        assertFalse(furnace.occupied());
        ItemStack loot = furnace.getItem(ScaryFurnaceBlockEntity.OUTPUT);
        assertTrue(loot.is(Items.PORKCHOP));
        assertEquals(2, loot.getCount());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(4)).isEmpty());
    }

    @Test
    void breakingTheFurnaceReleasesTheVictimOnFire() {
        WovenPig pig = captured(6);
        // Removing the block frees the same pig alive, still at 6 health and on fire.
        level.removeBlock(pos, false);
        List<WovenPig> out = level.getEntitiesOfClass(WovenPig.class, new AABB(pos).inflate(3), Entity::isAlive);
        assertEquals(1, out.size());
        assertEquals(pig.getUUID(), out.getFirst().getUUID());
        assertEquals(6, out.getFirst().getHealth(), 0.01);
        assertTrue(out.getFirst().getRemainingFireTicks() > 0);
    }

    @Test
    void onlySmallNonPlayerMobsTheConfigAllowsAreEligible() {
        assertTrue(ScaryFurnaceBlockEntity.eligible(PIG.create(level)));
        assertFalse(ScaryFurnaceBlockEntity.eligible(player));
        assertFalse(ScaryFurnaceBlockEntity.eligible(EntityType.ARMOR_STAND.create(level)));
        LivingEntity big = PIG.create(level);
        // With max health 80, a current health of 50 is refused and 49 is accepted, so the limit
        // falls on current health between those two values.
        big.getAttribute(Attributes.MAX_HEALTH).setBaseValue(80);
        big.setHealth(50);
        assertFalse(ScaryFurnaceBlockEntity.eligible(big));
        big.setHealth(49);
        assertTrue(ScaryFurnaceBlockEntity.eligible(big));
        ScaryFurnaceConfig.LIST_MODE.set(ScaryFurnaceConfig.ListMode.WHITELIST);
        // The config values are static and shared by all tests, so the finally block restores
        // blacklist mode and an empty ID list even if an assertion fails; in whitelist mode an
        // empty list refuses the pig until its ID is listed.
        try {
            assertFalse(ScaryFurnaceBlockEntity.eligible(PIG.create(level)));
            ScaryFurnaceConfig.ENTITY_IDS.set(List.of("test:woven_pig"));
            assertTrue(ScaryFurnaceBlockEntity.eligible(PIG.create(level)));
        } finally {
            ScaryFurnaceConfig.LIST_MODE.set(ScaryFurnaceConfig.ListMode.BLACKLIST);
            ScaryFurnaceConfig.ENTITY_IDS.set(List.of());
        }
    }
}
