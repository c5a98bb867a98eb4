package com.soldarel.content.lasso;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** Spawn egg of a cowboy zombie or skeleton, on a random mount when mounted; the cowboy comes from {@link CowboyMobs#spawn}. */
public final class CowboySpawnEggItem extends Item {
  private final boolean skeleton;
  private final boolean mounted;

  public CowboySpawnEggItem(Item.Properties properties, boolean skeleton, boolean mounted) {
    super(properties);
    this.skeleton = skeleton;
    this.mounted = mounted;
  }

  /** Egg colour of a tint layer (RGB): the mob's own colour for the shell, saddle or hat leather for the spots. */
  public int color(int layer) {
    // Layer 0 is the shell; every other layer gets the spot colour, which depends only on whether
    // the cowboy is mounted.
    if (layer == 0) {
      return skeleton ? 0xC1C1C1 : 0x00AFAF;
    }
    return mounted ? 0x5C3A21 : 0x9C6B3C;
  }

  @Override
  public InteractionResult useOn(UseOnContext context) {
    // The client only reports success; spawning and consuming the egg happen on the server.
    if (!(context.getLevel() instanceof ServerLevel level)) {
      return InteractionResult.SUCCESS;
    }
    BlockPos clicked = context.getClickedPos();
    // A clicked block with no collision shape, such as tall grass, is spawned into. Otherwise the
    // cowboy appears on the side of the clicked face.
    BlockPos pos = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty()
        ? clicked : clicked.relative(context.getClickedFace());
    // A null from spawn means nothing appeared, so the egg is kept.
    if (CowboyMobs.spawn(level, pos, skeleton ? EntityType.SKELETON : EntityType.ZOMBIE, mounted, null) == null) {
      return InteractionResult.FAIL;
    }
    context.getItemInHand().consume(1, context.getPlayer());
    return InteractionResult.CONSUME;
  }
}
