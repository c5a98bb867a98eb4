// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class EnchantingTableBlock extends Block {
    public static final MapCodec<EnchantingTableBlock> CODEC = simpleCodec(EnchantingTableBlock::new);
    public static final List<BlockPos> BOOKSHELF_OFFSETS = IntStream.rangeClosed(-2, 2).boxed()
            .flatMap(x -> IntStream.rangeClosed(0, 1).boxed().flatMap(y -> IntStream.rangeClosed(-2, 2).mapToObj(z -> new BlockPos(x, y, z))))
            .filter(pos -> Math.abs(pos.getX()) == 2 || Math.abs(pos.getZ()) == 2).toList();

    public EnchantingTableBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends EnchantingTableBlock> codec() {
        return CODEC;
    }

    /** A bookshelf at pos + offset counts when the block halfway between is free for the enchanting power to pass. */
    public static boolean isValidBookShelf(Level level, BlockPos pos, BlockPos offset) {
        return level.getBlockState(pos.offset(offset)).getEnchantPowerBonus(level, pos.offset(offset)) != 0.0F
                && level.getBlockState(pos.offset(offset.getX() / 2, offset.getY(), offset.getZ() / 2)).canBeReplaced();
    }
}
