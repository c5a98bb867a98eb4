/*
 * Registers the bulb block, the mouth light block, their shared block entity type, the bulb item,
 * its projectile entity and a damage-type key. On common setup it makes dispensers fire the item
 * as a projectile. Both blocks take their light level from LightBulbBlock's LEVEL property.
 */
package com.soldarel.content.lightbulb;

import com.soldarel.Soldarel;

import net.minecraft.core.dispenser.ProjectileDispenseBehavior;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class LightBulbContent {
	public static final DeferredBlock<LightBulbBlock> BLOCK = Soldarel.BLOCKS.register("light_bulb", () ->
			new LightBulbBlock(BlockBehaviour.Properties.of().strength(0.3F).sound(SoundType.GLASS)
					.noOcclusion().lightLevel(s -> s.getValue(LightBulbBlock.LIT) ? s.getValue(LightBulbBlock.LEVEL) : 0)));
	public static final DeferredBlock<MouthLightBlock> MOUTH_LIGHT = Soldarel.BLOCKS.register("mouth_bulb_light", () ->
			new MouthLightBlock(BlockBehaviour.Properties.of().noCollission().noOcclusion().replaceable()
					.noLootTable().lightLevel(s -> s.getValue(LightBulbBlock.LEVEL))));
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LightBulbBlockEntity>> ENTITY =
			Soldarel.BLOCK_ENTITY_TYPES.register("light_bulb", () -> BlockEntityType.Builder.of(
					LightBulbBlockEntity::new, BLOCK.get(), MOUTH_LIGHT.get()).build(null));
	public static final DeferredItem<LightBulbItem> ITEM = Soldarel.ITEMS.register("light_bulb", () ->
			new LightBulbItem(new Item.Properties().durability(5)));
	public static final DeferredHolder<EntityType<?>, EntityType<LightBulbProjectile>> PROJECTILE =
			Soldarel.ENTITY_TYPES.register("light_bulb_projectile", () -> EntityType.Builder.<LightBulbProjectile>of(
							LightBulbProjectile::new, MobCategory.MISC).sized(0.25F, 0.25F)
					.clientTrackingRange(4).updateInterval(10)
					.build(Soldarel.id("light_bulb_projectile").toString()));
	/**
	 * Only the key is created here; damage types themselves come from data.
	 */
	public static final ResourceKey<DamageType> SHARDS = ResourceKey.create(
			Registries.DAMAGE_TYPE, Soldarel.id("bulb_shards"));

	public static void init(IEventBus bus) {
		// enqueueWork runs the dispenser registration on the main thread instead of inside
		// parallel mod setup.
		bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> DispenserBlock.registerBehavior(
				ITEM.get(), new ProjectileDispenseBehavior(ITEM.get()))));
	}

	private LightBulbContent() {}
}
