// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());
    private static final Codec<Holder<Potion>> POTION_CODEC = ResourceLocation.CODEC.comapFlatMap(
            id -> BuiltInRegistries.POTION.getHolder(id).<DataResult<Holder<Potion>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown potion " + id)),
            holder -> holder.unwrapKey().orElseThrow().location());
    /** An effect as MobEffectInstance saves itself to NBT, carried over into the ops' format. */
    private static final Codec<MobEffectInstance> EFFECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(MobEffectInstance effect, DynamicOps<T> ops, T prefix) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, effect.save()));
        }

        @Override
        public <T> DataResult<Pair<MobEffectInstance, T>> decode(DynamicOps<T> ops, T input) {
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag && MobEffectInstance.load(tag) != null
                    ? DataResult.success(Pair.of(MobEffectInstance.load(tag), input))
                    : DataResult.error(() -> "Not an effect: " + input);
        }
    };
    /**
     * Accepts only the full object form; the game's codec also takes a bare potion id in its
     * place.
     */
    public static final Codec<PotionContents> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            POTION_CODEC.optionalFieldOf("potion", null).forGetter(contents -> contents.potion.orElse(null)),
            Codec.INT.optionalFieldOf("custom_color", null).forGetter(contents -> contents.customColor.orElse(null)),
            EFFECT_CODEC.listOf().optionalFieldOf("custom_effects", List.of()).forGetter(PotionContents::customEffects))
            .apply(instance, (potion, color, effects) -> new PotionContents(Optional.ofNullable(potion), Optional.ofNullable(color), effects)));
    /**
     * This wire form is not the game's: the game sends the potion as a registry id number and
     * sends effects through their own stream codec rather than as NBT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PotionContents> STREAM_CODEC = StreamCodec.of((buf, contents) -> {
        buf.writeBoolean(contents.potion.isPresent());
        contents.potion.ifPresent(potion -> buf.writeResourceLocation(potion.unwrapKey().orElseThrow().location()));
        buf.writeBoolean(contents.customColor.isPresent());
        contents.customColor.ifPresent(buf::writeInt);
        buf.writeVarInt(contents.customEffects.size());
        contents.customEffects.forEach(effect -> buf.writeNbt(effect.save()));
    }, buf -> {
        Optional<Holder<Potion>> potion = buf.readBoolean()
                ? Optional.of(BuiltInRegistries.POTION.getHolder(buf.readResourceLocation()).orElseThrow()) : Optional.empty();
        Optional<Integer> color = buf.readBoolean() ? Optional.of(buf.readInt()) : Optional.empty();
        List<MobEffectInstance> effects = new ArrayList<>();
        for (int i = buf.readVarInt(); i > 0; i--) {
            effects.add(MobEffectInstance.load(buf.readNbt()));
        }
        return new PotionContents(potion, color, effects);
    });
    private static final int BASE_POTION_COLOR = 0xFF385DC6;

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of());
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().is(other);
    }

    /** The potion's effects, then the custom ones. */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(holder -> all.addAll(holder.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    public boolean hasEffects() {
        return getAllEffects().iterator().hasNext();
    }

    /** The custom colour, else the effects' colours averaged by strength, else the base potion colour. */
    public int getColor() {
        if (customColor.isPresent()) {
            return customColor.get();
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        int weight = 0;
        // Every effect counts here; the game leaves out effects that are not visible.
        for (MobEffectInstance effect : getAllEffects()) {
            int color = effect.getEffect().value().getColor();
            int strength = effect.getAmplifier() + 1;
            red += strength * (color >> 16 & 255);
            green += strength * (color >> 8 & 255);
            blue += strength * (color & 255);
            weight += strength;
        }
        return weight == 0 ? BASE_POTION_COLOR : 0xFF000000 | red / weight << 16 | green / weight << 8 | blue / weight;
    }
}
