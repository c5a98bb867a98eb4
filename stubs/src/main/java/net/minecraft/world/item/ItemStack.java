// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * An item, a count and the item's components with this stack's changes on top. The NeoForge additions
 * (IItemStackExtension in the loader) are declared here directly.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    /** {id, count, components}: components holds the changed ones by type id, and "!id" for removed ones. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) {
                return DataResult.error(() -> "Empty ItemStack");
            }
            T map = ops.set(prefix, "id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            map = ops.set(map, "count", ops.createInt(stack.getCount()));
            List<Pair<T, T>> saved = new ArrayList<>();
            DataComponentMap prototype = stack.getItem().components();
            for (DataComponentType<?> type : stack.components.keySet()) {
                Codec<Object> codec = codec(type);
                Object value = stack.components.get(type);
                if (codec != null && !Objects.equals(value, prototype.get(type))) {
                    DataResult<T> encoded = codec.encodeStart(ops, value);
                    if (encoded.isError()) {
                        return encoded;
                    }
                    saved.add(Pair.of(ops.createString(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString()), encoded.getOrThrow()));
                }
            }
            for (DataComponentType<?> type : prototype.keySet()) {
                if (type.codec() != null && !stack.has(type)) {
                    saved.add(Pair.of(ops.createString("!" + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type)), ops.emptyMap()));
                }
            }
            return DataResult.success(saved.isEmpty() ? map : ops.set(map, "components", ops.createMap(saved.stream())));
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<String> id = ops.get(input, "id").flatMap(ops::getStringValue);
            if (id.isError()) {
                return DataResult.error(() -> "No item id in " + input);
            }
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(id.getOrThrow()));
            if (item == null || item == Items.AIR) {
                return DataResult.error(() -> "Unknown item " + id.getOrThrow());
            }
            // Any count is accepted here, including zero and negative ones, whereas the game's
            // codec only allows a count from 1 to 99.
            int count = ops.get(input, "count").flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(1);
            ItemStack stack = new ItemStack(item, count);
            for (Pair<T, T> entry : ops.get(input, "components").flatMap(ops::getMapValues).result().orElseGet(Stream::empty).toList()) {
                String key = ops.getStringValue(entry.getFirst()).getOrThrow();
                boolean removal = key.startsWith("!");
                DataComponentType<Object> type = componentType(ResourceLocation.tryParse(removal ? key.substring(1) : key));
                // Unknown component ids are skipped and values that fail to parse are dropped, so
                // the stack still decodes; the game's codec fails the whole decode in both cases.
                if (type == null) {
                    continue;
                }
                if (removal) {
                    stack.components.remove(type);
                } else if (codec(type) != null) {
                    codec(type).parse(ops, entry.getSecond()).result().ifPresent(value -> stack.components.set(type, value));
                }
            }
            return DataResult.success(Pair.of(stack, input));
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            // The wire layout here is not the game's: the count, then the item as a resource
            // location, then one entry per changed component with a present flag. The game sends
            // item and component types as registry ids and lists added and removed components in
            // separate counted groups.
            int count = buf.readVarInt();
            if (count <= 0) {
                return EMPTY;
            }
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(buf.readResourceLocation()), count);
            for (int i = buf.readVarInt(); i > 0; i--) {
                ResourceLocation id = buf.readResourceLocation();
                DataComponentType<Object> type = componentType(id);
                if (type == null) {
                    throw new IllegalStateException("Unknown component type " + id);
                }
                if (buf.readBoolean()) {
                    stack.components.set(type, streamCodec(type).decode(buf));
                } else {
                    stack.components.remove(type);
                }
            }
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.getCount());
            buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            DataComponentMap prototype = stack.getItem().components();
            var changed = stack.components.keySet().stream()
                    .filter(type -> type.streamCodec() != null && !Objects.equals(stack.get(type), prototype.get(type))).toList();
            var removed = prototype.keySet().stream()
                    .filter(type -> type.streamCodec() != null && !stack.has(type)).toList();
            buf.writeVarInt(changed.size() + removed.size());
            for (DataComponentType<?> type : changed) {
                buf.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
                buf.writeBoolean(true);
                streamCodec(type).encode(buf, stack.get(type));
            }
            for (DataComponentType<?> type : removed) {
                buf.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
                buf.writeBoolean(false);
            }
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
            if (stack.isEmpty()) {
                throw new IllegalStateException("Empty ItemStack not allowed");
            }
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                throw new IllegalStateException("Empty ItemStack not allowed");
            }
            OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };

    @Nullable
    private final Item item;
    private final PatchedDataComponentMap components;
    private int count;
    @Nullable
    private Entity entityRepresentation;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new PatchedDataComponentMap(item.asItem().components()));
    }

    private ItemStack(@Nullable Item item, int count, PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    private ItemStack(Void unused) {
        this(null, 0, new PatchedDataComponentMap(DataComponentMap.EMPTY));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static DataComponentType<Object> componentType(@Nullable ResourceLocation id) {
        return (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static Codec<Object> codec(DataComponentType<?> type) {
        return (Codec<Object>) type.codec();
    }

    @SuppressWarnings("unchecked")
    private static StreamCodec<RegistryFriendlyByteBuf, Object> streamCodec(DataComponentType<?> type) {
        return (StreamCodec<RegistryFriendlyByteBuf, Object>) type.streamCodec();
    }

    // Saving

    /** Reads a stack saved by {@link #save}: empty when the tag names no known item. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    /** Saves the item id, the count and the components that differ from the item's own, into the prefix's keys. */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        return CODEC.encode(this, registries.createSerializationContext(NbtOps.INSTANCE), prefix).getOrThrow();
    }

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    // Item and count

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().builtInRegistryHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && getCount() > max) {
            setCount(max);
        }
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Shrinks the stack unless the entity is a player in creative mode. */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player player && player.isCreative())) {
            shrink(amount);
        }
    }

    /** A copy of the given amount; the stack shrinks unless the entity is a player in creative mode. */
    public ItemStack consumeAndReturn(int amount, @Nullable LivingEntity entity) {
        ItemStack part = copyWithCount(amount);
        consume(amount, entity);
        return part;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        return new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem())) {
            return false;
        }
        if (first.isEmpty() && second.isEmpty()) {
            return true;
        }
        return first.components.keySet().equals(second.components.keySet())
                && first.components.keySet().stream().allMatch(type -> Objects.equals(first.get(type), second.get(type)));
    }

    // Components

    public DataComponentMap getComponents() {
        return isEmpty() ? DataComponentMap.EMPTY : components;
    }

    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.has(type);
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        return components.set(type, value);
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        return components.remove(type);
    }

    // NeoForge's IDataComponentHolderExtension: the same with a supplier of the type (a DeferredHolder)

    @Nullable
    public <T> T get(Supplier<? extends DataComponentType<? extends T>> type) {
        return get(type.get());
    }

    public <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T fallback) {
        return getOrDefault(type.get(), fallback);
    }

    public boolean has(Supplier<? extends DataComponentType<?>> type) {
        return has(type.get());
    }

    @Nullable
    public <T> T set(Supplier<? extends DataComponentType<? super T>> type, @Nullable T value) {
        return set(type.get(), value);
    }

    @Nullable
    public <T> T remove(Supplier<? extends DataComponentType<? extends T>> type) {
        return remove(type.get());
    }

    /** A stack of another item with this count and this stack's changes to its components. */
    public ItemStack transmuteCopy(ItemLike other) {
        return transmuteCopy(other, getCount());
    }

    public ItemStack transmuteCopy(ItemLike other, int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack result = new ItemStack(other, count);
        DataComponentMap prototype = item.components();
        for (DataComponentType<?> type : components.keySet()) {
            if (!Objects.equals(components.get(type), prototype.get(type))) {
                @SuppressWarnings("unchecked")
                DataComponentType<Object> changed = (DataComponentType<Object>) type;
                result.components.set(changed, components.get(type));
            }
        }
        prototype.keySet().stream().filter(type -> !components.has(type)).forEach(result.components::remove);
        return result;
    }

    // Size and damage

    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.getMaxStackSize(this);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return isEmpty() ? 0 : item.getDamage(this);
    }

    public void setDamageValue(int damage) {
        if (!isEmpty()) {
            item.setDamage(this, damage);
        }
    }

    public int getMaxDamage() {
        return isEmpty() ? 0 : item.getMaxDamage(this);
    }

    /** Adds damage; a stack that reaches its maximum breaks: it shrinks by one and onBreak is told. */
    public void hurtAndBreak(int amount, ServerLevel level, @Nullable LivingEntity entity, Consumer<Item> onBreak) {
        // The Unbreaking enchantment does not lower the amount here, unlike the game, so every
        // point of the amount is applied.
        if (!isDamageableItem() || amount <= 0 || entity instanceof Player player && player.isCreative()) {
            return;
        }
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (entity.level() instanceof ServerLevel level) {
            // A break tells the entity nothing in this stub, and the slot is ignored; the game
            // calls the entity's equipped-item-broken handler with the slot.
            hurtAndBreak(amount, level, entity, broken -> {
            });
        }
    }

    // What the item does with the stack

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) {
            item.inventoryTick(this, level, entity, slot, selected);
        }
    }

    public void onCraftedBy(Level level, Player player, int amount) {
        // The amount is ignored here; the game also adds it to the player's crafted-item
        // statistic.
        getItem().onCraftedBy(this, level, player);
    }

    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) {
        // The game also awards an item-used statistic when the item's mineBlock returns true; this
        // stub awards none.
        getItem().mineBlock(this, level, state, pos, player);
    }

    public boolean hurtEnemy(LivingEntity target, Player attacker) {
        // The game also awards an item-used statistic when the item reports a hit; this stub
        // awards none.
        return getItem().hurtEnemy(this, target, attacker);
    }

    public void postHurtEnemy(LivingEntity target, Player attacker) {
        getItem().postHurtEnemy(this, target, attacker);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    public float getDestroySpeed(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool != null ? tool.getMiningSpeed(state) : 1.0F;
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        getAttributeModifiers().forEach(slot, action);
    }

    public ItemAttributeModifiers getAttributeModifiers() {
        ItemAttributeModifiers modifiers = getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // NeoForge also passes these modifiers through an ItemAttributeModifierEvent before
        // returning them. This stub returns them unchanged, so no listener can add or remove any.
        return modifiers.modifiers().isEmpty() ? getItem().getDefaultAttributeModifiers(this) : modifiers;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name == null) {
            name = get(DataComponents.ITEM_NAME);
        }
        return name != null ? name : getItem().getName(this);
    }

    public boolean hasFoil() {
        Boolean glint = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return glint != null ? glint : getItem().isFoil(this);
    }

    public Optional<TooltipComponent> getTooltipImage() {
        return getItem().getTooltipImage(this);
    }

    @Nullable
    public FoodProperties getFoodProperties(@Nullable LivingEntity entity) {
        // The entity is ignored and only the food component is read; NeoForge asks the item, which
        // may answer per entity.
        return get(DataComponents.FOOD);
    }

    public void setEntityRepresentation(@Nullable Entity entity) {
        if (!isEmpty()) {
            this.entityRepresentation = entity;
        }
    }

    @Nullable
    public Entity getEntityRepresentation() {
        return isEmpty() ? null : entityRepresentation;
    }

    // Enchantments

    public boolean isEnchantable() {
        return getItem().isEnchantable(this) && !isEnchanted();
    }

    public boolean isEnchanted() {
        return !getTagEnchantments().isEmpty();
    }

    public ItemEnchantments getTagEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(getTagEnchantments());
        mutable.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, mutable.toImmutable());
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return getItem().getEnchantmentLevel(this, enchantment);
    }

    public boolean supportsEnchantment(Holder<Enchantment> enchantment) {
        return getItem().supportsEnchantment(this, enchantment);
    }

    public boolean isPrimaryItemFor(Holder<Enchantment> enchantment) {
        return getItem().isPrimaryItemFor(this, enchantment);
    }

    // NeoForge's IItemStackExtension

    public ItemStack getCraftingRemainingItem() {
        return getItem().getCraftingRemainingItem(this);
    }

    public boolean hasCraftingRemainingItem() {
        return getItem().hasCraftingRemainingItem(this);
    }

    /** Burn times from NeoForge's furnace-fuel data map: vanilla's values for the stand-in's fuel items, else 0. */
    public int getBurnTime(@Nullable RecipeType<?> recipeType) {
        return is(Items.COAL) ? 1600 : is(Items.CROSSBOW) ? 300 : is(Items.BOWL) ? 100 : is(Items.BAMBOO) ? 50 : 0;
    }

    /** How long the stack lasts as an item entity: the game's five minutes. */
    public int getEntityLifespan(Level level) {
        return 6000;
    }

    public boolean canPerformAction(ItemAbility ability) {
        // This always returns false, even for axes, shears and other tools. NeoForge asks the
        // item, and vanilla tools report the abilities they support.
        return false;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
