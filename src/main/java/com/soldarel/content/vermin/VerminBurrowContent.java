/*
 * Registers the vermin infested block and its block entity type under the soldarel namespace,
 * using two deferred registers that init attaches to the mod event bus.
 */
package com.soldarel.content.vermin;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class VerminBurrowContent {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("soldarel");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "soldarel");

    /**
     * Strength 0.75 with stone sounds, and no loot table, so the block drops nothing from loot
     * tables.
     */
    public static final DeferredBlock<VerminInfestedBlock> BLOCK = BLOCKS.register("vermin_infested_block",
            () -> new VerminInfestedBlock(BlockBehaviour.Properties.of().strength(0.75F).sound(SoundType.STONE).noLootTable()));

    /**
     * The type is valid only on BLOCK. BLOCK.get() runs inside the supplier, which is after the
     * block has been registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VerminInfestedBlockEntity>> ENTITY =
            ENTITIES.register("vermin_infested_block", () ->
                    BlockEntityType.Builder.of(VerminInfestedBlockEntity::new, BLOCK.get()).build(null));

    /**
     * Both registers must be attached to the bus for either entry to be registered.
     */
    public static void init(IEventBus bus) { BLOCKS.register(bus); ENTITIES.register(bus); }

    private VerminBurrowContent() { }
}
