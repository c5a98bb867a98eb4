/*
 * Registers the four lasso colours, the cowboy hat, four cowboy spawn eggs and the thrown lasso
 * projectile type through the shared deferred registers. It also maps a lasso's colour index to
 * the matching ring item. init wires payload registration, a creative tab listener and
 * LassoManager setup onto the given bus. The tab listener adds creativeItems and then cowboyItems,
 * and only to the mod's own tab. creativeItems also serves as the colour pool that cowboy
 * equipment draws from.
 */
package com.soldarel.content.lasso;

import com.soldarel.Soldarel;
import com.soldarel.content.ringtoss.RingContent;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/** Lasso, cowboy hat, cowboy spawn eggs, projectile, and creative tab entries. */
public final class LassoContent {
  /**
   * Colour indices 0 to 3 are stored in each LassoItem; ring maps the same indices back to ring
   * items.
   */
  public static final DeferredItem<LassoItem> BLUE = item("blue", 0);
  public static final DeferredItem<LassoItem> LIME = item("lime", 1);
  public static final DeferredItem<LassoItem> ORANGE = item("orange", 2);
  public static final DeferredItem<LassoItem> PURPLE = item("purple", 3);
  public static final DeferredItem<CowboyHatItem> COWBOY_HAT = Soldarel.ITEMS
      .register("cowboy_hat", () -> new CowboyHatItem(new Item.Properties()));
  /**
   * The two flags passed to egg are skeleton and mounted, giving four combinations.
   */
  public static final DeferredItem<CowboySpawnEggItem> COWBOY_ZOMBIE_EGG = egg(
      "cowboy_zombie_spawn_egg", false, false);
  public static final DeferredItem<CowboySpawnEggItem> COWBOY_SKELETON_EGG = egg(
      "cowboy_skeleton_spawn_egg", true, false);
  public static final DeferredItem<CowboySpawnEggItem> MOUNTED_COWBOY_ZOMBIE_EGG = egg(
      "mounted_cowboy_zombie_spawn_egg", false, true);
  public static final DeferredItem<CowboySpawnEggItem> MOUNTED_COWBOY_SKELETON_EGG = egg(
      "mounted_cowboy_skeleton_spawn_egg", true, true);
  /**
   * A thin, wide hitbox of 0.85 by 0.12, tracked by clients within 10 chunks and sent an update
   * every tick.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<ThrownLasso>> PROJECTILE = Soldarel.ENTITY_TYPES
      .register(
          "thrown_lasso",
          () -> EntityType.Builder.<ThrownLasso>of(ThrownLasso::new, MobCategory.MISC)
              .sized(0.85F, 0.12F)
              .clientTrackingRange(10)
              .updateInterval(1)
              .build("soldarel:thrown_lasso"));

  /**
   * Registry names are "rope_ring_" plus the colour, such as "rope_ring_lime"; each lasso has 37
   * durability.
   */
  private static DeferredItem<LassoItem> item(String color, int index) {
    return Soldarel.ITEMS.register(
        "rope_ring_" + color,
        () -> new LassoItem(new Item.Properties().durability(37), index));
  }

  private static DeferredItem<CowboySpawnEggItem> egg(String name, boolean skeleton, boolean mounted) {
    return Soldarel.ITEMS.register(
        name, () -> new CowboySpawnEggItem(new Item.Properties(), skeleton, mounted));
  }

  public static boolean isLasso(ItemStack stack) {
    return stack.getItem() instanceof LassoItem;
  }

  public static int color(ItemStack stack) {
    // Non-lasso stacks return 0, the same index blue uses.
    return stack.getItem() instanceof LassoItem item ? item.color() : 0;
  }

  public static Item ring(int color) {
    // Indices outside 1 to 3, including 0, fall back to the blue ring.
    return switch (color) {
      case 1 -> RingContent.LIME.get();
      case 2 -> RingContent.ORANGE.get();
      case 3 -> RingContent.PURPLE.get();
      default -> RingContent.BLUE.get();
    };
  }

  public static List<DeferredItem<? extends Item>> creativeItems() {
    // Order matters to equip, which indexes this filtered list with a random number.
    return List.of(BLUE, LIME, ORANGE, PURPLE);
  }

  public static List<DeferredItem<? extends Item>> cowboyItems() {
    return List.of(COWBOY_HAT, COWBOY_ZOMBIE_EGG, COWBOY_SKELETON_EGG,
        MOUNTED_COWBOY_ZOMBIE_EGG, MOUNTED_COWBOY_SKELETON_EGG);
  }

  public static void init(IEventBus bus) {
    bus.addListener(LassoPayloads::register);
    bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
      if (event.getTab() == Soldarel.SOLDAREL_TAB.get()) {
        // The event is cast to CreativeModeTab.Output to add the entries; lassos come first, then
        // the cowboy items.
        creativeItems().forEach(((CreativeModeTab.Output) event)::accept);
        cowboyItems().forEach(((CreativeModeTab.Output) event)::accept);
      }
    });
    LassoManager.init();
  }

  private LassoContent() {
  }
}
