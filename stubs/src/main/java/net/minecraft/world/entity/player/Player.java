// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.player;

import java.util.Collection;
import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A player: inventory (its hands and armor are the entity's equipment), abilities, food, experience and menus. */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    public int experienceLevel;
    private int sleepCounter;
    private int containerCounter;
    private int attackStrengthTicker;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.BLOCK_INTERACTION_RANGE)
                .add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    @Override
    public void tick() {
        super.tick();
        if (isSleeping()) {
            sleepCounter = Math.min(100, sleepCounter + 1);
        }
        cooldowns.tick();
        attackStrengthTicker++;
    }

    @Override
    public void aiStep() {
        inventory.tick();
        super.aiStep();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /** A player is named by its profile. */
    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    @Override
    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        return abilities.mayBuild;
    }

    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameMode) {
        return gameMode == GameType.SPECTATOR || gameMode == GameType.ADVENTURE && !mayBuild();
    }

    /**
     * The game's version checks teams and gives false for allies on a team that turns friendly
     * fire off; this stub lets every player harm every other.
     */
    public boolean canHarmPlayer(Player other) {
        return true;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean isHandsBusy() {
        return false;
    }

    public boolean isScoping() {
        // The game reports scoping while a spyglass is in use; this stub always gives false.
        return false;
    }

    public boolean isTextFilteringEnabled() {
        return false;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0);
            case HUMANOID_ARMOR -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> {
                if (slot == EquipmentSlot.MAINHAND) {
                    inventory.items.set(inventory.selected, stack);
                } else {
                    inventory.offhand.set(0, stack);
                }
            }
            case HUMANOID_ARMOR -> inventory.armor.set(slot.getIndex(), stack);
            default -> {
            }
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        // The game reads the main arm from the player's synced data, so it can be left; this stub
        // always gives the right arm.
        return HumanoidArm.RIGHT;
    }

    /** Throws the stack from the player as an item entity added to the level. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) {
            return null;
        }
        // The game also gives the dropped item a throwing motion, spread at random when asked;
        // this stub sets no motion, so the item starts at rest and throwRandomly is ignored.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) {
            item.setThrower(this);
        }
        if (!level().isClientSide()) {
            level().addFreshEntity(item);
        }
        return item;
    }

    /** Adds the stack to the inventory, dropping what does not fit. */
    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void awardStat(Stat<?> stat, int amount) {
    }

    public void awardStat(ResourceLocation stat) {
        awardStat(stat, 1);
    }

    public void awardStat(ResourceLocation stat, int amount) {
        awardStat(Stats.CUSTOM.get(stat), amount);
    }

    public int awardRecipes(Collection<RecipeHolder<?>> recipes) {
        return 0;
    }

    public void awardRecipesByKey(java.util.List<ResourceLocation> recipes) {
        awardRecipes(recipes.stream().<RecipeHolder<?>>flatMap(id -> level().getRecipeManager().byKey(id).stream()).toList());
    }

    public void giveExperienceLevels(int levels) {
        // Only the level changes here; the game also resets experience progress and total
        // experience when the level falls below zero, and plays a level-up sound every fifth
        // level.
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide()) {
            foodData.addExhaustion(exhaustion);
        }
    }

    /** Opens the provider's menu as the player's container menu, closing the one open; empty if none is made. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        // In the game this method on Player opens nothing and gives empty, and only the server
        // player makes and opens the menu; this stub opens it for any player.
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** As openMenu; the extra data only travels to the client, which the stand-in has not. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        return openMenu(provider);
    }

    public void openItemGui(ItemStack stack, InteractionHand hand) {
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** How far the next attack has charged since the last swing: full after 20 / attack speed ticks. */
    public float getAttackStrengthScale(float adjustTicks) {
        return Math.clamp((attackStrengthTicker + adjustTicks) * (float) getAttributeValue(Attributes.ATTACK_SPEED) / 20.0F, 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public boolean canInteractWithBlock(BlockPos pos, double distance) {
        double range = blockInteractionRange() + distance;
        // The game measures from the eye to the nearest point of the block's box, not to its
        // centre, so this stub reaches slightly less far.
        return getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) < range * range;
    }

    public boolean canInteractWithEntity(Entity entity, double distance) {
        double range = entityInteractionRange() + distance;
        // The game measures from the eye to the target's bounding box; this stub takes the
        // distance between the two entities' positions.
        return !entity.isRemoved() && distanceToSqr(entity) < range * range;
    }

    public float getDestroySpeed(BlockState state) {
        // The game adds enchantment, effect, attribute, water and airborne changes to the item's
        // speed; this stub gives only the item's own speed.
        return getMainHandItem().getDestroySpeed(state);
    }

    public int getSleepTimer() {
        return sleepCounter;
    }

    @Override
    public void startSleeping(BlockPos pos) {
        super.startSleeping(pos);
        sleepCounter = 0;
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void stopFallFlying() {
    }

    public void refreshDisplayName() {
    }

    public boolean hasPermissions(int level) {
        return false;
    }

    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE(null),
        NOT_POSSIBLE_NOW("block.minecraft.bed.no_sleep"),
        TOO_FAR_AWAY("block.minecraft.bed.too_far_away"),
        OBSTRUCTED("block.minecraft.bed.obstructed"),
        OTHER_PROBLEM(null),
        NOT_SAFE("block.minecraft.bed.not_safe");

        @Nullable
        private final Component message;

        BedSleepingProblem(@Nullable String key) {
            this.message = key == null ? null : Component.translatable(key);
        }

        @Nullable
        public Component getMessage() {
            return message;
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ListTag items = new ListTag();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                // Each slot is saved under its plain container index here; the game saves armor at
                // 100 and up and the offhand at 150, and it also stores experience progress,
                // abilities and the ender chest.
                entry.putByte("Slot", (byte) slot);
                items.add(stack.save(registryAccess(), entry));
            }
        }
        tag.put("Inventory", items);
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
        foodData.addAdditionalSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.clearContent();
        ListTag items = tag.getList("Inventory", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.getCompound(i);
            inventory.setItem(entry.getByte("Slot") & 255, ItemStack.parseOptional(registryAccess(), entry));
        }
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        foodData.readAdditionalSaveData(tag);
    }
}
