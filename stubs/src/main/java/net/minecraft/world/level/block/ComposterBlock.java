// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ComposterBlock extends Block {
    public static final MapCodec<ComposterBlock> CODEC = simpleCodec(ComposterBlock::new);
    /** What each item adds to a composter; filled by whoever registers compostables. */
    public static final Object2FloatMap<ItemLike> COMPOSTABLES = new Object2FloatOpenHashMap<>();

    public ComposterBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends ComposterBlock> codec() {
        return CODEC;
    }

    public static float getValue(ItemStack stack) {
        // An item not listed gives 0 here, not the game's -1.
        return COMPOSTABLES.getFloat(stack.getItem());
    }
}
