/*
 * Registers the jade relic content through Soldarel's deferred registers: a single-stack rare
 * item, the statue block, a block item that places the statue, the statue's block-entity type and
 * a smithing recipe serializer. The block item and the block-entity type call STATUE.get() inside
 * their suppliers, so the block is resolved at registration time rather than when this class
 * loads. init then hands over to the binding and enchantment classes.
 */
package com.soldarel.content.jaderabbit;

import com.soldarel.Soldarel;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class JadeRelics {
  public static final DeferredItem<Item> JADE_FOOT = Soldarel.ITEMS.registerSimpleItem("jade_foot",
      new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

  public static final DeferredBlock<JadeRabbitStatueBlock> STATUE = Soldarel.BLOCKS.register(
      "jade_rabbit_statue", () -> new JadeRabbitStatueBlock(BlockBehaviour.Properties.of()
          .strength(2.0f).sound(SoundType.STONE).lightLevel(state -> 8).noOcclusion()));
  public static final DeferredItem<BlockItem> MEDALLION = Soldarel.ITEMS.register(
      "jade_rabbit_medallion", () -> new BlockItem(STATUE.get(), new Item.Properties().rarity(Rarity.RARE)) {
        // Gives the item its own translation key instead of the statue block's.
        @Override public String getDescriptionId() { return "item.soldarel.jade_rabbit_medallion"; }
      });

  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<JadeRabbitStatueBlockEntity>> STATUE_ENTITY =
      Soldarel.BLOCK_ENTITY_TYPES.register("jade_rabbit_statue", () -> BlockEntityType.Builder
          .of(JadeRabbitStatueBlockEntity::new, STATUE.get()).build(null));

  public static final DeferredHolder<RecipeSerializer<?>, JadeFootSmithingRecipe.Serializer> SMITHING =
      Soldarel.RECIPE_SERIALIZERS.register("jade_foot_binding", JadeFootSmithingRecipe.Serializer::new);

  public static void init() {
    JadeFootBinding.init();
    JadeUltimateEnchantment.init();
  }

  /**
   * Holds only static members, so it is never instantiated.
   */
  private JadeRelics() {}
}
