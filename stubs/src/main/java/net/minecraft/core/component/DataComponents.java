// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.saveddata.maps.MapId;

/** The vanilla component types the mod names; codecs only where the value is a plain one. */
public class DataComponents {
    /**
     * Only these types are registered, so their numeric ids follow this list rather than
     * Minecraft's longer registration order, in which other types come between them.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC, CustomData.STREAM_CODEC);
    public static final DataComponentType<Integer> MAX_STACK_SIZE =
            register("max_stack_size", Codec.intRange(1, 99), ByteBufCodecs.VAR_INT);
    public static final DataComponentType<Integer> MAX_DAMAGE =
            register("max_damage", Codec.intRange(1, Integer.MAX_VALUE), ByteBufCodecs.VAR_INT);
    public static final DataComponentType<Integer> DAMAGE =
            register("damage", Codec.intRange(0, Integer.MAX_VALUE), ByteBufCodecs.VAR_INT);
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<Component> ITEM_NAME = register("item_name");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE =
            register("enchantment_glint_override", Codec.BOOL, ByteBufCodecs.BOOL);
    public static final DataComponentType<Unit> INTANGIBLE_PROJECTILE = register("intangible_projectile");
    public static final DataComponentType<FoodProperties> FOOD = register("food");
    public static final DataComponentType<Tool> TOOL = register("tool");
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color");
    public static final DataComponentType<MapId> MAP_ID = register("map_id");
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents");
    public static final DataComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT = register("writable_book_content");
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content");
    public static final DataComponentType<CustomData> BUCKET_ENTITY_DATA = register("bucket_entity_data");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data");
    public static final DataComponentType<JukeboxPlayable> JUKEBOX_PLAYABLE = register("jukebox_playable");
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile");
    public static final DataComponentType<Fireworks> FIREWORKS = register("fireworks");

    private static <T> DataComponentType<T> register(String name) {
        // The built type has no codecs in this stub, so codec() and streamCodec() return null for
        // these types, while Minecraft gives each of them codecs.
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, DataComponentType.<T>builder().build());
    }

    private static <T> DataComponentType<T> register(String name, Codec<T> codec,
            StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name,
                DataComponentType.<T>builder().persistent(codec).networkSynchronized(streamCodec).build());
    }
}
