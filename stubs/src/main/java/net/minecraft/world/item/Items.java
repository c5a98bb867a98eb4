// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, registered with their real ids. */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item ANVIL = register("anvil", new BlockItem(Blocks.ANVIL, new Item.Properties()));
    public static final Item CHIPPED_ANVIL = register("chipped_anvil", new BlockItem(Blocks.CHIPPED_ANVIL, new Item.Properties()));
    public static final Item DAMAGED_ANVIL = register("damaged_anvil", new BlockItem(Blocks.DAMAGED_ANVIL, new Item.Properties()));
    public static final Item BELL = register("bell", new BlockItem(Blocks.BELL, new Item.Properties()));
    public static final Item CRAFTING_TABLE = register("crafting_table", new BlockItem(Blocks.CRAFTING_TABLE, new Item.Properties()));
    public static final Item FURNACE = register("furnace", new BlockItem(Blocks.FURNACE, new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    /**
     * A plain Item in this stub, whereas the game's bucket is a BucketItem that picks up fluids;
     * the water and fish buckets below are likewise plain Items here.
     */
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item ANDESITE = register("andesite", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(food(4, 0.3F))));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item BAMBOO = register("bamboo", new Item(new Item.Properties()));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(food(3, 0.3F))));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties().food(food(1, 0.6F))));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds",
            new ItemNameBlockItem(Blocks.BEETROOTS, new Item.Properties()));
    public static final Item BLACK_WOOL = register("black_wool", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BLUE_WOOL = register("blue_wool", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item BRICK = register("brick", new Item(new Item.Properties()));
    public static final Item BROWN_WOOL = register("brown_wool", new Item(new Item.Properties()));
    public static final Item CARROT = register("carrot",
            new ItemNameBlockItem(Blocks.CARROTS, new Item.Properties().food(food(3, 0.6F))));
    public static final Item CHAIN = register("chain", new BlockItem(Blocks.CHAIN, new Item.Properties()));
    /**
     * This stub gives the food no effect, but in the game raw chicken can cause Hunger, as rotten
     * flesh also can, and spider eye causes Poison.
     */
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties().food(food(2, 0.3F))));
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate", new Item(new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()));
    public static final Item COCOA_BEANS = register("cocoa_beans", new Item(new Item.Properties()));
    public static final Item COD = register("cod", new Item(new Item.Properties().food(food(2, 0.1F))));
    public static final Item COD_BUCKET = register("cod_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item CREEPER_HEAD = register("creeper_head", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item CROSSBOW = register("crossbow",
            new CrossbowItem(new Item.Properties().stacksTo(1).durability(465).component(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY)));
    public static final Item CYAN_WOOL = register("cyan_wool", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIORITE = register("diorite", new Item(new Item.Properties()));
    public static final Item DIRT = register("dirt", new Item(new Item.Properties()));
    public static final Item DRAGON_HEAD = register("dragon_head", new Item(new Item.Properties().rarity(Rarity.EPIC)));
    public static final Item EGG = register("egg", new EggItem(new Item.Properties().stacksTo(16)));
    /**
     * A plain Item with no rarity set here, whereas the game's elytra is an ElytraItem of epic
     * rarity.
     */
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432)));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item ENCHANTED_BOOK = register("enchanted_book",
            new Item(new Item.Properties().stacksTo(1).component(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY)));
    public static final Item ENDER_PEARL = register("ender_pearl", new EnderpearlItem(new Item.Properties().stacksTo(16)));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item FILLED_MAP = register("filled_map", new MapItem(new Item.Properties()));
    public static final Item FIREWORK_ROCKET = register("firework_rocket",
            new FireworkRocketItem(new Item.Properties().component(DataComponents.FIREWORKS, new Fireworks(1, List.of()))));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    public static final Item GHAST_TEAR = register("ghast_tear", new Item(new Item.Properties()));
    public static final Item GLASS_PANE = register("glass_pane", new Item(new Item.Properties()));
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(food(6, 1.2F))));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GRANITE = register("granite", new Item(new Item.Properties()));
    public static final Item GRAY_WOOL = register("gray_wool", new Item(new Item.Properties()));
    public static final Item GREEN_WOOL = register("green_wool", new Item(new Item.Properties()));
    public static final Item HONEY_BOTTLE = register("honey_bottle",
            new HoneyBottleItem(new Item.Properties().craftRemainder(GLASS_BOTTLE).food(food(6, 0.1F)).stacksTo(16)));
    public static final Item INK_SAC = register("ink_sac", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_SWORD = register("iron_sword",
            new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item KELP = register("kelp", new Item(new Item.Properties()));
    /**
     * No rarity is set here, though the game makes the knowledge book epic.
     */
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item LEVER = register("lever", new Item(new Item.Properties()));
    public static final Item LIGHT_BLUE_WOOL = register("light_blue_wool", new Item(new Item.Properties()));
    public static final Item LIGHT_GRAY_WOOL = register("light_gray_wool", new Item(new Item.Properties()));
    public static final Item LIME_WOOL = register("lime_wool", new Item(new Item.Properties()));
    public static final Item LINGERING_POTION = register("lingering_potion",
            new ThrowablePotionItem(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item LOOM = register("loom", new BlockItem(Blocks.LOOM, new Item.Properties()));
    public static final Item MAGENTA_WOOL = register("magenta_wool", new Item(new Item.Properties()));
    public static final Item MELON = register("melon", new Item(new Item.Properties()));
    public static final Item MELON_SEEDS = register("melon_seeds",
            new ItemNameBlockItem(Blocks.MELON_STEM, new Item.Properties()));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties().food(food(2, 0.3F))));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    /**
     * A DiggerItem here, with no attack attributes and no fire resistance, whereas the game's
     * netherite pickaxe is a fire-resistant PickaxeItem with its own attack damage and speed.
     */
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe",
            new DiggerItem(Tiers.NETHERITE, BlockTags.MINEABLE_WITH_PICKAXE, new Item.Properties()));
    public static final Item NETHER_BRICK = register("nether_brick", new Item(new Item.Properties()));
    public static final Item ORANGE_WOOL = register("orange_wool", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item PIGLIN_HEAD = register("piglin_head", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item PINK_WOOL = register("pink_wool", new Item(new Item.Properties()));
    public static final Item PITCHER_PLANT = register("pitcher_plant", new Item(new Item.Properties()));
    public static final Item PITCHER_POD = register("pitcher_pod",
            new ItemNameBlockItem(Blocks.PITCHER_CROP, new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties().food(food(3, 0.3F))));
    public static final Item POTATO = register("potato",
            new ItemNameBlockItem(Blocks.POTATOES, new Item.Properties().food(food(1, 0.3F))));
    public static final Item POTION = register("potion",
            new PotionItem(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item PUFFERFISH_BUCKET = register("pufferfish_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item PUMPKIN = register("pumpkin", new Item(new Item.Properties()));
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds",
            new ItemNameBlockItem(Blocks.PUMPKIN_STEM, new Item.Properties()));
    public static final Item PURPLE_WOOL = register("purple_wool", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item RABBIT = register("rabbit", new Item(new Item.Properties().food(food(3, 0.3F))));
    public static final Item RABBIT_FOOT = register("rabbit_foot", new Item(new Item.Properties()));
    public static final Item RAIL = register("rail", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item RECOVERY_COMPASS = register("recovery_compass", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item REDSTONE_BLOCK = register("redstone_block", new Item(new Item.Properties()));
    public static final Item REDSTONE_TORCH = register("redstone_torch", new Item(new Item.Properties()));
    public static final Item RED_WOOL = register("red_wool", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(food(4, 0.1F))));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties().food(food(2, 0.1F))));
    public static final Item SALMON_BUCKET = register("salmon_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SCULK_SHRIEKER = register("sculk_shrieker", new BlockItem(Blocks.SCULK_SHRIEKER, new Item.Properties()));
    /**
     * This stub gives shears only durability, but the game's ShearsItem also carries a tool
     * component that sets how fast it mines blocks.
     */
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().durability(238)));
    /**
     * A plain Item here, whereas the game's shield is a ShieldItem.
     */
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)));
    public static final Item SKELETON_SKULL = register("skeleton_skull", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item SNOWBALL = register("snowball", new SnowballItem(new Item.Properties().stacksTo(16)));
    public static final Item SOUL_CAMPFIRE = register("soul_campfire",
            new BlockItem(Blocks.SOUL_CAMPFIRE, new Item.Properties()));
    public static final Item SPIDER_EYE = register("spider_eye", new Item(new Item.Properties().food(food(2, 0.8F))));
    public static final Item SPLASH_POTION = register("splash_potion",
            new ThrowablePotionItem(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item STONECUTTER = register("stonecutter", new BlockItem(Blocks.STONECUTTER, new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item SUGAR = register("sugar", new Item(new Item.Properties()));
    public static final Item TINTED_GLASS = register("tinted_glass", new Item(new Item.Properties()));
    public static final Item TNT = register("tnt", new BlockItem(Blocks.TNT, new Item.Properties()));
    public static final Item TORCHFLOWER = register("torchflower", new Item(new Item.Properties()));
    public static final Item TORCHFLOWER_SEEDS = register("torchflower_seeds",
            new ItemNameBlockItem(Blocks.TORCHFLOWER_CROP, new Item.Properties()));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TROPICAL_FISH_BUCKET = register("tropical_fish_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item VILLAGER_SPAWN_EGG = register("villager_spawn_egg",
            new SpawnEggItem(EntityType.VILLAGER, 0x563C33, 0xBD8B72, new Item.Properties()));
    public static final Item WATER_BUCKET = register("water_bucket",
            new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new ItemNameBlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item WHITE_WOOL = register("white_wool", new Item(new Item.Properties()));
    public static final Item WIND_CHARGE = register("wind_charge", new WindChargeItem(new Item.Properties()));
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull",
            new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item WRITABLE_BOOK = register("writable_book", new WritableBookItem(new Item.Properties().stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item YELLOW_WOOL = register("yellow_wool", new Item(new Item.Properties()));
    public static final Item ZOMBIE_HEAD = register("zombie_head", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

    private Items() {
    }

    /**
     * This stub only adds the item to the item registry; the game's item registration also records
     * each BlockItem in the map from block to item.
     */
    private static <T extends Item> T register(String name, T item) {
        return Registry.register(BuiltInRegistries.ITEM, name, item);
    }

    private static FoodProperties food(int nutrition, float saturationModifier) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier).build();
    }
}
