/*
 * Holds what a placed bag has swallowed: up to 27 item stacks, full saved tags of non-player
 * entities, and the UUIDs of players kept inside. It also tracks a packed height, a burden figure
 * and the bag's enchantments. captureEntities scans a column above the block and checks that items
 * fit and that reach covers the tallest entity. Only then does it move each entity into one of the
 * three stores. releaseContents, or the static releaseBagData working from a tag, spawns them back
 * at a release point. One saveBagContents/loadBagContents pair backs world saves, client sync and
 * the standalone bag-data tag, and players are handed to UreaBagManager.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class UreaBagBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Matches the 27 slots of the three-row chest menu opened by createMenu.
     */
    private static final int ITEM_SLOTS = 27;
    /**
     * Capture bounds are inset 1/16 block from each horizontal edge.
     */
    private static final double CAPTURE_MIN = 0.0625;
    private static final double CAPTURE_MAX = 0.9375;
    /**
     * Also the floor of the capture column and the height reported when the bag is empty.
     */
    private static final float BASE_HEIGHT = 0.125F;
    private static final float MAX_HEIGHT = 4.0F;
    /**
     * Added to the caller's reach before comparing it with the required height.
     */
    private static final float REACH_BONUS = 0.6F;
    private static final int INT_WEIGHT = 35;
    /**
     * Burden per block of player height, with one block's worth as the minimum per player.
     */
    static final int PLAYER_WEIGHT_PER_BLOCK = 40;

    private final SimpleContainer itemContents = new SimpleContainer(ITEM_SLOTS);
    /**
     * Each tag carries an "id" key so EntityType.loadEntityRecursive can rebuild the entity.
     */
    private final List<CompoundTag> entityTags = new ArrayList<>();
    /**
     * Players are not removed from the world; only their UUIDs are kept here.
     */
    private final List<UUID> containedPlayers = new ArrayList<>();
    private float packedHeight = BASE_HEIGHT;
    private int burden;
    /**
     * Only stored and read here; it is not written by saveBagContents.
     */
    private boolean suppressRelease;
    /**
     * Comes from the placed item's components and is written under "Enchantments" only when
     * non-empty.
     */
    private ItemEnchantments enchantments = ItemEnchantments.EMPTY;

    public UreaBagBlockEntity(BlockPos pos, BlockState state) {
        super(Soldarel.UREA_BAG_BLOCK_ENTITY.get(), pos, state);
        // Every container change, including edits made through the chest menu, marks the block
        // dirty and pushes a client update.
        this.itemContents.addListener(container -> this.setChangedAndSync());
    }

    public float getPackedHeight() {
        return isPacked() ? this.packedHeight : BASE_HEIGHT;
    }

    public int getBurden() {
        return this.burden;
    }

    /**
     * Packed means any of the three stores holds something.
     */
    public boolean isPacked() {
        return !this.entityTags.isEmpty() || !this.containedPlayers.isEmpty() || !this.itemContents.isEmpty();
    }

    public boolean hasOnlyItems() {
        return this.isPacked() && this.entityTags.isEmpty() && this.containedPlayers.isEmpty();
    }

    public void setSuppressRelease(boolean suppressRelease) {
        this.suppressRelease = suppressRelease;
    }

    public boolean shouldSuppressRelease() {
        return this.suppressRelease;
    }

    /**
     * All checks run before anything is moved, so a false result leaves the world untouched. It
     * returns false on the client, when the bag is already packed, when nothing capturable
     * remains, when items would not fit, or when the height is out of reach. Example: reach 3.0
     * and a 1.95-tall entity give a height of 2.2, and 3.0 + 0.6 ≥ 2.2 passes.
     */
    public boolean captureEntities(Player player, float reach) {
        if (!(this.level instanceof ServerLevel serverLevel) || this.isPacked()) {
            return false;
        }

        // The column runs from 1/8 above the block's bottom to 4.5 above it.
        AABB captureArea = new AABB(
            this.worldPosition.getX() + CAPTURE_MIN,
            this.worldPosition.getY() + BASE_HEIGHT,
            this.worldPosition.getZ() + CAPTURE_MIN,
            this.worldPosition.getX() + CAPTURE_MAX,
            this.worldPosition.getY() + 4.5,
            this.worldPosition.getZ() + CAPTURE_MAX
        );
        List<Entity> entities = serverLevel.getEntities((Entity) null, captureArea, this::canCapture);
        // The acting player is never packed by their own capture.
        entities.remove(player);
        if (entities.isEmpty()) {
            return false;
        }

        // Items are checked before any entity is discarded, so a failed fit loses nothing.
        if (!this.canFitItemEntities(entities)) {
            return false;
        }

        float height = requiredHeight(entities);
        if (reach + REACH_BONUS < height) {
            return false;
        }

        int capturedBurden = 0;
        for (Entity entity : entities) {
            if (entity instanceof ItemEntity itemEntity) {
                this.addItem(itemEntity.getItem().copy());
                // The original stack is still intact here, because a copy was added.
                capturedBurden += itemEntity.getItem().getCount();
                itemEntity.discard();
            } else if (entity instanceof ServerPlayer serverPlayer) {
                this.containedPlayers.add(serverPlayer.getUUID());
                UreaBagManager.containPlayer(serverPlayer, this.worldPosition);
                // Example: a 1.8-tall player gives round(72) = 72, while anything under one block
                // still counts 40.
                capturedBurden += Math.max(PLAYER_WEIGHT_PER_BLOCK, Math.round(serverPlayer.getBbHeight() * PLAYER_WEIGHT_PER_BLOCK));
            } else {
                CompoundTag tag = new CompoundTag();
                // saveWithoutId omits the type key, so it is added by hand for later reloading.
                tag.putString("id", EntityType.getKey(entity.getType()).toString());
                entity.saveWithoutId(tag);
                this.entityTags.add(tag);
                // Example: a 0.9 × 0.9 entity gives round(0.81 × 35) = 28, and tiny entities still
                // count 1.
                capturedBurden += Math.max(1, Math.round(entity.getBbWidth() * entity.getBbHeight() * INT_WEIGHT));
                entity.discard();
            }
        }

        this.packedHeight = height;
        // Burden is never stored as zero for a packed bag.
        this.burden = Math.max(1, capturedBurden);
        this.setChangedAndSync();
        if (player instanceof ServerPlayer serverPlayer) {
            Soldarel.awardAdvancement(serverPlayer, Soldarel.BAG_CREATIVE_ADVANCEMENT, "packed_entity");
        }
        return true;
    }

    /**
     * Runs the same scan as captureEntities without the fit or reach checks. It returns
     * BASE_HEIGHT on the client, when already packed, or when nothing is found.
     */
    public float requiredHeightForCurrentEntities(Player player) {
        if (!(this.level instanceof ServerLevel serverLevel) || this.isPacked()) {
            return BASE_HEIGHT;
        }
        AABB captureArea = new AABB(
            this.worldPosition.getX() + CAPTURE_MIN,
            this.worldPosition.getY() + BASE_HEIGHT,
            this.worldPosition.getZ() + CAPTURE_MIN,
            this.worldPosition.getX() + CAPTURE_MAX,
            this.worldPosition.getY() + 4.5,
            this.worldPosition.getZ() + CAPTURE_MAX
        );
        List<Entity> entities = serverLevel.getEntities((Entity) null, captureArea, this::canCapture);
        entities.remove(player);
        return requiredHeight(entities);
    }

    /**
     * Server-only. Items, then entities, then players all appear 0.35 above the block's bottom
     * centre.
     */
    public void releaseContents() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        Vec3 release = Vec3.atBottomCenterOf(this.worldPosition).add(0.0D, 0.35D, 0.0D);

        for (int i = 0; i < this.itemContents.getContainerSize(); i++) {
            ItemStack stack = this.itemContents.getItem(i);
            if (!stack.isEmpty()) {
                ItemEntity itemEntity = new ItemEntity(this.level, release.x, release.y, release.z, stack.copy());
                itemEntity.setDefaultPickUpDelay();
                this.level.addFreshEntity(itemEntity);
                // Each cleared slot fires the container listener, and a final sync follows below.
                this.itemContents.setItem(i, ItemStack.EMPTY);
            }
        }

        for (CompoundTag tag : this.entityTags) {
            // The stored tag is copied so loading cannot alter it before it is cleared.
            Entity entity = EntityType.loadEntityRecursive(tag.copy(), this.level, loaded -> loaded);
            if (entity != null) {
                // Restore a bag the released entity was carrying when it was packed
                if (tag.contains("SoldarelCarriedUreaBag", CompoundTag.TAG_COMPOUND) && entity instanceof LivingEntity livingEntity) {
                    livingEntity.getPersistentData().put("SoldarelCarriedUreaBag", tag.getCompound("SoldarelCarriedUreaBag").copy());
                }
                // Released entities get a random yaw and level pitch.
                entity.moveTo(release.x, release.y, release.z, this.level.random.nextFloat() * 360.0F, 0.0F);
                this.level.addFreshEntity(entity);
            }
        }
        this.entityTags.clear();

        if (this.level instanceof ServerLevel serverLevel) {
            UreaBagManager.releaseContainedPlayers(serverLevel, this.containedPlayers, release);
        }
        this.containedPlayers.clear();
        this.packedHeight = BASE_HEIGHT;
        this.burden = 0;
        this.setChangedAndSync();
    }

    /**
     * Only the enchantments carry over; the packed contents are not put on the stack.
     */
    public ItemStack getDropStack() {
        return dropStack(this.enchantments);
    }

    /**
     * Builds the same drop from a saved bag tag, with no block entity needed.
     */
    public static ItemStack dropStackFromBagData(CompoundTag bagData, HolderLookup.Provider registries) {
        return dropStack(loadEnchantments(bagData, registries));
    }

    private static ItemStack dropStack(ItemEnchantments enchantments) {
        ItemStack stack = new ItemStack(Soldarel.UREA_BAG_ITEM.get());
        if (!enchantments.isEmpty()) {
            stack.set(DataComponents.ENCHANTMENTS, enchantments);
        }
        return stack;
    }

    public int getUnbreakingLevel(HolderLookup.Provider registries) {
        return this.getEnchantmentLevel(registries, Enchantments.UNBREAKING);
    }

    public int getHeavySlamLevel(HolderLookup.Provider registries) {
        return this.getEnchantmentLevel(registries, Soldarel.HEAVY_SLAM_ENCHANTMENT);
    }

    public static int getHeavySlamLevel(CompoundTag bagData, HolderLookup.Provider registries) {
        return getEnchantmentLevel(bagData, registries, Soldarel.HEAVY_SLAM_ENCHANTMENT);
    }

    public static int getUnbreakingLevel(CompoundTag bagData, HolderLookup.Provider registries) {
        return getEnchantmentLevel(bagData, registries, Enchantments.UNBREAKING);
    }

    /**
     * Works directly on a bag tag and leaves it unchanged. Unlike releaseContents, it applies
     * splashDamage to each released living entity and each found player when the damage is
     * positive. Players not on the server's player list are skipped.
     */
    public static void releaseBagData(ServerLevel level, CompoundTag bagData, Vec3 release, DamageSource damageSource, float splashDamage) {
        SimpleContainer items = new SimpleContainer(ITEM_SLOTS);
        items.fromTag(bagData.getList("Items", CompoundTag.TAG_COMPOUND), level.registryAccess());
        for (int i = 0; i < items.getContainerSize(); i++) {
            ItemStack stack = items.getItem(i);
            if (!stack.isEmpty()) {
                ItemEntity itemEntity = new ItemEntity(level, release.x, release.y, release.z, stack.copy());
                itemEntity.setDefaultPickUpDelay();
                level.addFreshEntity(itemEntity);
            }
        }

        ListTag entities = bagData.getList("Entities", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = EntityType.loadEntityRecursive(entities.getCompound(i).copy(), level, loaded -> loaded);
            if (entity != null) {
                entity.moveTo(release.x, release.y, release.z, level.random.nextFloat() * 360.0F, 0.0F);
                level.addFreshEntity(entity);
                if (entity instanceof LivingEntity livingEntity && splashDamage > 0.0F) {
                    livingEntity.hurt(damageSource, splashDamage);
                }
            }
        }

        ListTag players = bagData.getList("Players", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag tag = players.getCompound(i);
            // Entries without a UUID are ignored, as loadBagContents does.
            if (!tag.hasUUID("UUID")) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(tag.getUUID("UUID"));
            if (player != null) {
                UreaBagManager.releaseContainedPlayer(player, release);
                if (splashDamage > 0.0F) {
                    player.hurt(damageSource, splashDamage);
                }
            }
        }
    }

    /**
     * Produces the same keys as the block save, without the base block entity fields.
     */
    public CompoundTag saveBagData(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        this.saveBagContents(tag, registries);
        return tag;
    }

    /**
     * Replaces all stores from the tag, then syncs.
     */
    public void loadBagData(CompoundTag tag, HolderLookup.Provider registries) {
        this.loadBagContents(tag, registries);
        this.setChangedAndSync();
    }

    public List<UUID> getContainedPlayers() {
        return List.copyOf(this.containedPlayers);
    }

    /**
     * Takes a flat PLAYER_WEIGHT_PER_BLOCK off the burden, clamped at 0; for example 72 becomes
     * 32. The packed height resets only once nothing at all remains.
     */
    public boolean removeContainedPlayer(UUID uuid) {
        boolean removed = this.containedPlayers.remove(uuid);
        if (removed) {
            this.burden = Math.max(0, this.burden - PLAYER_WEIGHT_PER_BLOCK);
            if (!this.isPacked()) {
                this.packedHeight = BASE_HEIGHT;
            }
            this.setChangedAndSync();
        }
        return removed;
    }

    /**
     * Projectiles and thrown flip-flops are never packed, and neither are dead entities.
     */
    private boolean canCapture(Entity entity) {
        return entity.isAlive()
            && !(entity instanceof Projectile)
            && entity.getType() != Soldarel.THROWN_FLIP_FLOP.get();
    }

    /**
     * Whatever the container cannot take is spawned as an item entity at the block's centre.
     */
    private void addItem(ItemStack stack) {
        ItemStack remainder = this.itemContents.addItem(stack);
        if (!remainder.isEmpty() && this.level != null) {
            ItemEntity overflow = new ItemEntity(this.level, this.worldPosition.getX() + 0.5D, this.worldPosition.getY() + 0.5D, this.worldPosition.getZ() + 0.5D, remainder);
            this.level.addFreshEntity(overflow);
        }
    }

    /**
     * Simulates adding the stacks to an empty 27-slot container, which matches a bag that is not
     * yet packed. More than 27 item entities fail at once, and so does any leftover remainder.
     */
    private boolean canFitItemEntities(List<Entity> entities) {
        int itemCount = 0;
        SimpleContainer simulated = new SimpleContainer(ITEM_SLOTS);
        for (Entity entity : entities) {
            if (!(entity instanceof ItemEntity itemEntity)) {
                continue;
            }
            itemCount++;
            if (itemCount > ITEM_SLOTS) {
                return false;
            }
            ItemStack remainder = simulated.addItem(itemEntity.getItem().copy());
            if (!remainder.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The result is the tallest entity's height plus 0.25, with each term capped at 4.0 and never
     * below 0.125. Example: heights 0.6 and 1.95 give max(0.85, 2.2) = 2.2.
     */
    private static float requiredHeight(List<Entity> entities) {
        float height = BASE_HEIGHT;
        for (Entity entity : entities) {
            height = Math.max(height, (float) Math.min(MAX_HEIGHT, entity.getBbHeight() + 0.25D));
        }
        return height;
    }

    private void saveBagContents(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Items", this.itemContents.createTag(registries));

        ListTag entities = new ListTag();
        for (CompoundTag entityTag : this.entityTags) {
            entities.add(entityTag.copy());
        }

        tag.put("Entities", entities);
        ListTag players = new ListTag();
        for (UUID uuid : this.containedPlayers) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("UUID", uuid);
            players.add(playerTag);
        }
        tag.put("Players", players);
        tag.putFloat("PackedHeight", this.packedHeight);
        tag.putInt("Burden", this.burden);
        if (!this.enchantments.isEmpty()) {
            // If encoding fails, the key is left out and the bag loads with no enchantments.
            ItemEnchantments.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this.enchantments)
                .result()
                .ifPresent(encoded -> tag.put("Enchantments", encoded));
        }
    }

    /**
     * Missing lists read as empty, a missing "PackedHeight" falls back to BASE_HEIGHT, and a
     * missing "Burden" reads as 0.
     */
    private void loadBagContents(CompoundTag tag, HolderLookup.Provider registries) {
        this.itemContents.fromTag(tag.getList("Items", CompoundTag.TAG_COMPOUND), registries);
        this.entityTags.clear();
        ListTag entities = tag.getList("Entities", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            this.entityTags.add(entities.getCompound(i).copy());
        }
        this.containedPlayers.clear();
        ListTag players = tag.getList("Players", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.getCompound(i);
            if (playerTag.hasUUID("UUID")) {
                this.containedPlayers.add(playerTag.getUUID("UUID"));
            }
        }
        this.packedHeight = tag.contains("PackedHeight") ? tag.getFloat("PackedHeight") : BASE_HEIGHT;
        this.burden = tag.getInt("Burden");
        this.enchantments = loadEnchantments(tag, registries);
    }

    private int getEnchantmentLevel(HolderLookup.Provider registries, ResourceKey<Enchantment> enchantmentKey) {
        // Serializes the whole bag and parses the enchantments back, so both paths share one
        // reader.
        return getEnchantmentLevel(this.saveBagData(registries), registries, enchantmentKey);
    }

    private static int getEnchantmentLevel(CompoundTag bagData, HolderLookup.Provider registries, ResourceKey<Enchantment> enchantmentKey) {
        // A key absent from the enchantment registry gives level 0.
        Optional<Holder.Reference<Enchantment>> enchantment = registries.lookupOrThrow(Registries.ENCHANTMENT).get(enchantmentKey);
        return enchantment.map(holder -> loadEnchantments(bagData, registries).getLevel(holder)).orElse(0);
    }

    /**
     * A missing key or a failed parse yields no enchantments.
     */
    private static ItemEnchantments loadEnchantments(CompoundTag tag, HolderLookup.Provider registries) {
        if (!tag.contains("Enchantments")) {
            return ItemEnchantments.EMPTY;
        }
        DataResult<ItemEnchantments> result = ItemEnchantments.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag.get("Enchantments"));
        return result.result().orElse(ItemEnchantments.EMPTY);
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        // Picks up the enchantments of the item stack the block was placed from.
        this.enchantments = input.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Writes them back so the block's item form keeps its enchantments.
        if (!this.enchantments.isEmpty()) {
            builder.set(DataComponents.ENCHANTMENTS, this.enchantments);
        }
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        // Drops the raw tag copy, since the enchantments travel as a component.
        tag.remove("Enchantments");
    }

    private void setChangedAndSync() {
        this.setChanged();
        if (this.level != null) {
            // UPDATE_ALL sends the block update that makes clients request getUpdatePacket.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        this.saveBagContents(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.loadBagContents(tag, registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full contents, including entity tags and player UUIDs.
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.soldarel.urea_bag");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu works on itemContents directly, so its edits trigger the sync listener.
        return ChestMenu.threeRows(containerId, inventory, this.itemContents);
    }
}
