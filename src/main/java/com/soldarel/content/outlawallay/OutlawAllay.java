/*
 * An allay that holds a sample item in its main hand, gathers matching items into its one-slot
 * inventory, and throws them to the player it serves when it is full. Each server tick,
 * customServerAiStep counts its timers down and then hands control to the first mode that applies:
 * head pulling, combat, music, delivery, mining, approaching a supply source, or a periodic search
 * that can also start a hunt. The fields source, returning, hunting and the delay counters carry
 * state between ticks, and most mode switches clear source and mining before a new mode starts. In
 * combat the allay borrows a weapon or a totem into its off hand, and releaseTool drops it again.
 */
package com.soldarel.content.outlawallay;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public class OutlawAllay extends Allay {
    /**
     * Synced to clients and kept within 0..40 by setHeadPullTicks; it is reset to 0 on load.
     */
    private static final EntityDataAccessor<Integer> HEAD_PULL = SynchedEntityData.defineId(OutlawAllay.class, EntityDataSerializers.INT);
    private final OutlawAllaySupplies supplies = new OutlawAllaySupplies();
    /**
     * The supply target currently being flown to, or null. Searches set it, and almost every mode
     * change clears it.
     */
    private OutlawAllaySupplies.Source source;
    /**
     * UUID of the player being served. ownerPlayer lazily fills it from the brain's LIKED_PLAYER
     * memory.
     */
    private UUID owner;
    /**
     * Set to 60 after a delivery. While positive, it blocks ground pickup and makes the gathering
     * loop only follow the player.
     */
    private int pickupCooldown;
    /**
     * Ticks until the next supply search: 10 after a gathering search and 20 after a combat weapon
     * search.
     */
    private int searchDelay;
    private int attackDelay;
    /**
     * Combat budget, lowered once per combat tick: 200 for a music conflict and 600 for
     * retaliation or a hunt.
     */
    private int angerTicks;
    /**
     * Searches in a row that found nothing. After 8 of them with a non-empty inventory, the allay
     * goes home with a partial load.
     */
    private int emptySearches;
    private int idleDelay;
    /**
     * Ticks spent chasing the current source. The cap is 200 when gathering, 160 when arming for a
     * hunt and 100 in other combat.
     */
    private int sourceAge;
    /**
     * True while carrying a load back. It makes canPickUpLoot false and sends each tick to
     * deliver.
     */
    private boolean returning;
    private final OutlawAllayMining mining = new OutlawAllayMining(this);
    private int huntDelay;
    /**
     * True when the current target came from OutlawAllayHunting. fight then refuses to strike
     * until the allay holds a weapon.
     */
    private boolean hunting;

    /**
     * Persistence keeps the allay from despawning. A drop chance above 1.0 lets both hand items
     * drop on death regardless of the random roll.
     */
    public OutlawAllay(EntityType<? extends OutlawAllay> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        setDropChance(EquipmentSlot.MAINHAND, 2.0F);
        setDropChance(EquipmentSlot.OFFHAND, 2.0F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HEAD_PULL, 0);
    }

    public int headPullTicks() {
        return entityData.get(HEAD_PULL);
    }

    public void setHeadPullTicks(int ticks) {
        // Out-of-range values are clamped, so 55 is stored as 40 and -3 as 0.
        entityData.set(HEAD_PULL, Mth.clamp(ticks, 0, 40));
    }

    @Nullable
    public UUID collectingPlayer() {
        // Unlike ownerPlayer, this falls back to the brain memory without caching it into owner.
        return owner != null ? owner : getBrain().getMemory(MemoryModuleType.LIKED_PLAYER).orElse(null);
    }

    public int pickupCooldown() {
        return pickupCooldown;
    }

    public boolean matchesCollection(ItemStack stack) {
        return matches(stack);
    }

    public void releaseWorkTool() {
        releaseTool();
    }

    public void beginMusicConflict(OutlawAllay other) {
        // Nothing changes unless the music helper reports a conflict. Otherwise head pulling,
        // mining, the source and hunt mode are dropped, and the other allay becomes the target for
        // 200 ticks.
        if (!OutlawAllayMusic.musicConflict(this, other)) return;
        OutlawAllayHeads.cancel(this);
        clearMine();
        source = null;
        hunting = false;
        angerTicks = 200;
        setTarget(other);
    }

    /**
     * Stores as much of the stack as fits and returns a new stack with the rest; the argument
     * itself is not changed. For example, cargo of 60 and an offer of 10 (max 64) gives capacity
     * 4, so 4 are added and 6 come back.
     */
    public ItemStack collect(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack cargo = getInventory().getItem(0);
        // A different item or components cannot share the single slot, so the whole stack is
        // refused.
        if (!cargo.isEmpty() && !ItemStack.isSameItemSameComponents(cargo, stack)) return stack.copy();
        int capacity = Math.min(64, stack.getMaxStackSize()) - cargo.getCount();
        if (capacity <= 0) return stack.copy();
        int offered = Math.min(capacity, stack.getCount());
        ItemStack rejected = getInventory().addItem(stack.copyWithCount(offered));
        // The remainder adds the part never offered to whatever addItem rejected.
        int remainder = stack.getCount() - offered + rejected.getCount();
        return remainder == 0 ? ItemStack.EMPTY : stack.copyWithCount(remainder);
    }

    /**
     * A stack qualifies when it is the same item as the sample with equal potion contents. It must
     * also fit the cargo, meaning the slot is empty or holds the same item and components.
     */
    private boolean matches(ItemStack stack) {
        if (stack.isEmpty() || !ItemStack.isSameItem(getMainHandItem(), stack)
            || !Objects.equals(getMainHandItem().get(DataComponents.POTION_CONTENTS), stack.get(DataComponents.POTION_CONTENTS))) return false;
        if (getMainHandItem().is(Items.PLAYER_HEAD)) {
            ResolvableProfile requested = getMainHandItem().get(DataComponents.PROFILE);
            // A player-head sample with a non-blank profile name only accepts heads with the same
            // name, ignoring letter case. An unnamed sample head accepts any head.
            if (requested != null && requested.name().filter(name -> !name.isBlank()).isPresent()) {
                ResolvableProfile offered = stack.get(DataComponents.PROFILE);
                if (offered == null || offered.name().isEmpty()
                    || !requested.name().get().equalsIgnoreCase(offered.name().get())) return false;
            }
        }
        ItemStack cargo = getInventory().getItem(0);
        return cargo.isEmpty() || ItemStack.isSameItemSameComponents(cargo, stack);
    }

    /**
     * Free room in the cargo slot. When the slot is empty, this is the sample's max stack size, so
     * 16 for ender pearls or 1 for a sword.
     */
    private int space() {
        ItemStack stack = getInventory().getItem(0);
        return stack.isEmpty() ? getMainHandItem().getMaxStackSize() : stack.getMaxStackSize() - stack.getCount();
    }

    @Nullable
    private Player ownerPlayer() {
        if (owner == null) owner = getBrain().getMemory(MemoryModuleType.LIKED_PLAYER).orElse(null);
        // Returns null when the owner is unknown or not present in this level.
        return owner == null ? null : level().getPlayerByUUID(owner);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack offered = player.getItemInHand(hand);
        // An empty main hand takes the sample back. The allay also hands over its inventory and
        // forgets its owner and all task state. On the client only the success result is returned.
        if (offered.isEmpty() && hand == InteractionHand.MAIN_HAND && !getMainHandItem().isEmpty()) {
            if (!level().isClientSide) {
                OutlawAllayMusic.suspend(this);
                OutlawAllayHeads.cancel(this);
                ItemStack sample = getMainHandItem();
                setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                if (!player.addItem(sample)) player.drop(sample, false);
                returnInventory(player);
                owner = null;
                getBrain().eraseMemory(MemoryModuleType.LIKED_PLAYER);
                source = null;
                clearMine();
                returning = false;
                emptySearches = 0;
                releaseTool();
                playSound(SoundEvents.ALLAY_ITEM_TAKEN, 1.0F, 1.0F);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // When the allay's hand is empty, it takes one item of what is offered as its sample and
        // binds to the offering player.
        if (getMainHandItem().isEmpty() && !offered.isEmpty()) {
            if (!level().isClientSide) {
                setItemSlot(EquipmentSlot.MAINHAND, offered.copyWithCount(1));
                offered.consume(1, player);
                owner = player.getUUID();
                getBrain().setMemory(MemoryModuleType.LIKED_PLAYER, owner);
                source = null;
                clearMine();
                emptySearches = 0;
                searchDelay = 0;
                returning = false;
                playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1.0F, 1.0F);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return InteractionResult.PASS;
    }

    private void returnInventory(Player player) {
        // removeAllItems empties the container, and anything the player cannot hold is dropped at
        // the player.
        for (ItemStack stack : getInventory().removeAllItems()) if (!player.addItem(stack)) player.drop(stack, false);
    }

    @Override
    public boolean hurt(DamageSource damage, float amount) {
        // Hide the liked player during the base call so that player can hurt this allay too.
        var liked = getBrain().getMemory(MemoryModuleType.LIKED_PLAYER);
        getBrain().eraseMemory(MemoryModuleType.LIKED_PLAYER);
        boolean hit;
        try {
            // The finally block restores the memory even if the base call throws.
            hit = super.hurt(damage, amount);
        } finally {
            liked.ifPresent(id -> getBrain().setMemory(MemoryModuleType.LIKED_PLAYER, id));
        }
        // Retaliation happens only for a hit that landed on the server from a fightable living
        // attacker. It ends any music conflict and replaces the current task with a 600-tick
        // fight.
        if (hit && !level().isClientSide && damage.getEntity() instanceof LivingEntity enemy
            && enemy != this && canFight(enemy) && !OutlawAllayMusic.musicConflict(this, enemy)) {
            OutlawAllayMusic.endConflict(this);
            hunting = false;
            OutlawAllayHeads.cancel(this);
            setTarget(enemy);
            angerTicks = 600;
            source = null;
            clearMine();
            returning = false;
        }
        return hit;
    }

    private boolean canFight(LivingEntity target) {
        return target.level() == level() && !target.isRemoved() && target.isAlive() && !target.isSpectator()
            && (!(target instanceof Player p) || !p.isCreative());
    }

    @Override
    public boolean canPickUpLoot() {
        return pickupCooldown == 0 && getTarget() == null && hasItemInHand() && !returning;
    }

    @Override
    public boolean wantsToPickUp(ItemStack stack) {
        // Pickup also needs free room, a matching stack and permission from NeoForge's
        // mob-griefing hook.
        return canPickUpLoot() && space() > 0 && matches(stack) && EventHooks.canEntityGrief(level(), this);
    }

    @Override
    protected void pickUpItem(net.minecraft.world.entity.item.ItemEntity entity) {
        if (!wantsToPickUp(entity.getItem())) return;
        // Items this allay just threw or released carry a game-time mark and are ignored for 100
        // ticks, so they are not grabbed back at once.
        if (entity.getPersistentData().getLong("soldarel:outlaw_return_until") > level().getGameTime()) return;
        // split removes up to space() items from the ground stack. Whatever collect refuses is
        // grown back onto it. For example, 20 stone with 64 free are all taken, and the empty
        // entity is discarded.
        ItemStack taken = entity.getItem().split(space());
        int count = taken.getCount();
        ItemStack rest = collect(taken);
        if (!rest.isEmpty()) entity.getItem().grow(rest.getCount());
        take(entity, count - rest.getCount());
        if (entity.getItem().isEmpty()) entity.discard();
        if (space() == 0) returning = true;
    }

    @Override
    protected void customServerAiStep() {
        // The timers count down even when AI is disabled.
        if (pickupCooldown > 0) pickupCooldown--;
        if (searchDelay > 0) searchDelay--;
        if (attackDelay > 0) attackDelay--;
        if (huntDelay > 0) huntDelay--;
        if (isNoAi()) return;
        OutlawAllayMusic.suspend(this);
        // An active head pull takes over the whole tick.
        if (OutlawAllayHeads.tick(this)) return;

        LivingEntity enemy = getTarget();
        if (enemy != null) {
            // A music conflict ends early once either side drops below 10 health.
            if (OutlawAllayMusic.musicConflict(this, enemy) && (getHealth() < 10.0F || enemy.getHealth() < 10.0F))
                OutlawAllayMusic.endConflict(this);
            // The target is checked again because endConflict may have cleared it. With the
            // pre-decrement, a budget of 600 gives 599 fight ticks.
            if (getTarget() != null && canFight(enemy) && distanceToSqr(enemy) <= 64.0 * 64.0 && --angerTicks > 0) {
                fight(enemy);
                return;
            }
            // When the fight ends, the allay drops the target, its borrowed tool and any hunt
            // state.
            OutlawAllayMusic.endConflict(this);
            setTarget(null);
            releaseTool();
            source = null;
            hunting = false;
        }

        // While the music helper claims the tick, gathering is paused and its state cleared.
        if (OutlawAllayMusic.tick(this)) {
            clearMine();
            source = null;
            return;
        }
        Player player = ownerPlayer();
        // Gathering needs a reachable owner within 64 blocks who is not a spectator, and a sample
        // in hand. Otherwise the allay wanders.
        if (player == null || player.isSpectator() || distanceToSqr(player) > 64.0 * 64.0 || !hasItemInHand()) {
            source = null;
            clearMine();
            releaseTool();
            idle();
            return;
        }

        // A full or returning allay always delivers before doing anything else.
        if (returning || space() == 0) {
            deliver(player);
            return;
        }
        if (pickupCooldown > 0) {
            follow(player);
            return;
        }
        // When mob griefing is disallowed, the allay only follows and gathers nothing.
        if (!EventHooks.canEntityGrief(level(), this)) {
            source = null;
            clearMine();
            releaseTool();
            follow(player);
            return;
        }

        if (mining.active()) {
            mining.tick();
            return;
        }

        if (source != null) {
            Vec3 pos = source.position((net.minecraft.server.level.ServerLevel) level());
            // The source is abandoned if its position is gone, more than 32 blocks away, or chased
            // for over 200 ticks.
            if (pos == null || position().distanceToSqr(pos) > 32.0 * 32.0 || ++sourceAge > 200) {
                source = null;
                searchDelay = 0;
                return;
            }
            // Within 2.5 blocks (6.25 squared), up to space() matching items are taken, and any
            // overflow from collect is dropped at the allay.
            if (position().distanceToSqr(pos) <= 6.25) {
                ItemStack got = OutlawAllaySupplies.take(this, source, this::matches, space());
                if (!got.isEmpty()) {
                    ItemStack rest = collect(got);
                    if (!rest.isEmpty()) spawnAtLocation(rest);
                    emptySearches = 0;
                }
                source = null;
                searchDelay = 0;
                if (space() == 0) returning = true;
            } else fly(pos, 1.35);
            return;
        }

        // Every 10 ticks, the search tries in order: a supply source, a head pull, a mining job,
        // then a hunt that is tried at most once per 40 ticks.
        if (searchDelay == 0) {
            searchDelay = 10;
            source = supplies.find(this, this::matches, getMainHandItem().getItem() instanceof ArmorItem);
            sourceAge = 0;
            if (source != null) {
                emptySearches = 0;
                return;
            }
            if (OutlawAllayHeads.tryStart(this, getMainHandItem())) return;
            if (mining.find()) return;
            if (huntDelay == 0) {
                huntDelay = 40;
                LivingEntity prey = OutlawAllayHunting.find(this);
                if (prey != null) {
                    hunting = true;
                    setTarget(prey);
                    angerTicks = 600;
                    return;
                }
            }
            // When the inventory is empty, the counter just keeps rising without effect.
            if (++emptySearches >= 8 && !getInventory().isEmpty()) {
                returning = true;
                return;
            }
        }
        follow(player);
    }

    private void follow(Player player) {
        // The allay follows beyond 4 blocks (16 squared) and hovers 1.1 blocks above the player's
        // feet. Closer than that, it wanders.
        if (distanceToSqr(player) > 16.0) {
            fly(player.position().add(0.0, 1.1, 0.0), 1.25);
        } else {
            idle();
        }
    }

    private void idle() {
        if (--idleDelay > 0) return;
        // Wandering picks a new point every 40 to 99 ticks, at most 4 blocks away horizontally and
        // 2 vertically.
        idleDelay = 40 + random.nextInt(60);
        Vec3 p = position().add(random.nextInt(9) - 4, random.nextInt(5) - 2, random.nextInt(9) - 4);
        fly(p, 0.8);
    }

    public void fly(Vec3 target, double speed) {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel s)) return;
        // The allay refuses to path into a target chunk that is not loaded.
        if (s.getChunkSource().getChunkNow(Mth.floor(target.x) >> 4, Mth.floor(target.z) >> 4) == null) return;
        // Block coordinates are floored, padded by 8 and shifted right by 4 into chunk
        // coordinates. For example, flying from x=5 to x=30 checks chunk columns -1 through 2. Any
        // unloaded chunk in the rectangle stops navigation.
        for (int x = (Mth.floor(Math.min(getX(), target.x)) - 8) >> 4; x <= (Mth.floor(Math.max(getX(), target.x)) + 8) >> 4; x++)
            for (int z = (Mth.floor(Math.min(getZ(), target.z)) - 8) >> 4; z <= (Mth.floor(Math.max(getZ(), target.z)) + 8) >> 4; z++)
                if (s.getChunkSource().getChunkNow(x, z) == null) { getNavigation().stop(); return; }
        getNavigation().moveTo(target.x, target.y, target.z, speed);
        getLookControl().setLookAt(target.x, target.y, target.z);
    }

    private void deliver(Player player) {
        clearMine();
        source = null;
        // The allay throws only from within 3 blocks (9 squared).
        if (distanceToSqr(player) > 9.0) {
            fly(player.position().add(0.0, 1.0, 0.0), 1.5);
            return;
        }
        for (ItemStack stack : getInventory().removeAllItems()) {
            ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.2, getZ(), stack);
            // Each stack is aimed at half a block above the player's feet at speed 0.3, with an
            // extra 0.12 of lift.
            Vec3 delta = player.position().add(0.0, 0.5, 0.0).subtract(item.position()).normalize().scale(0.3).add(0.0, 0.12, 0.0);
            item.setDeltaMovement(delta);
            item.setDefaultPickUpDelay();
            item.getPersistentData().putLong("soldarel:outlaw_return_until", level().getGameTime() + 100L);
            // If the level refuses the entity, the stack goes back into the inventory.
            if (!level().addFreshEntity(item)) collect(stack);
        }
        playSound(SoundEvents.ALLAY_THROW, 1.0F, 1.0F);
        // The 60-tick cooldown keeps the allay from picking the thrown items straight back up.
        pickupCooldown = 60;
        returning = false;
        emptySearches = 0;
        releaseTool();
    }

    private void fight(LivingEntity enemy) {
        // A hunting allay without a weapon first looks for one, using the four-argument find, and
        // does not strike until it is armed.
        if (hunting && getOffhandItem().isEmpty()) {
            if (searchDelay == 0 && source == null) {
                source = supplies.find(this, OutlawAllay::weapon, false, true);
                sourceAge = 0;
                searchDelay = 10;
            }
            if (source != null) {
                Vec3 pos = source.position((net.minecraft.server.level.ServerLevel) level());
                if (pos == null || ++sourceAge > 160) source = null;
                else if (position().distanceToSqr(pos) <= 6.25) {
                    setItemSlot(EquipmentSlot.OFFHAND, OutlawAllaySupplies.take(this, source, OutlawAllay::weapon, 1));
                    source = null;
                } else {
                    fly(pos, 1.5);
                    return;
                }
            }
            if (getOffhandItem().isEmpty()) return;
        }

        // At 6 health or less, the allay tries to get a totem and then flees.
        boolean danger = getHealth() <= 6.0F;
        if (danger && !getOffhandItem().is(Items.TOTEM_OF_UNDYING)) {
            boolean hasTotem = enemy.getMainHandItem().is(Items.TOTEM_OF_UNDYING) || enemy.getOffhandItem().is(Items.TOTEM_OF_UNDYING);
            if (enemy instanceof Player p) for (int i = 0; i < p.getInventory().getContainerSize() && !hasTotem; i++) hasTotem = p.getInventory().getItem(i).is(Items.TOTEM_OF_UNDYING);
            // Against an enemy holding or carrying a totem, the allay charges in fast until it is
            // within 3 blocks.
            if (hasTotem && distanceToSqr(enemy) >= 9.0) {
                fly(enemy.position().add(0.0, 1.0, 0.0), 1.9);
                return;
            }
            // Within 3 blocks, it first takes a totem from the enemy's hand and provokes the
            // enemy. For a player, it then checks the inventory slots.
            for (InteractionHand hand : InteractionHand.values()) if (enemy.getItemInHand(hand).is(Items.TOTEM_OF_UNDYING) && distanceToSqr(enemy) < 9.0) {
                releaseTool();
                setItemSlot(EquipmentSlot.OFFHAND, enemy.getItemInHand(hand).split(1));
                OutlawAllaySupplies.provoke(enemy, this);
                break;
            }
            if (!getOffhandItem().is(Items.TOTEM_OF_UNDYING) && enemy instanceof Player p && distanceToSqr(enemy) < 9.0) {
                for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(Items.TOTEM_OF_UNDYING)) {
                    releaseTool();
                    setItemSlot(EquipmentSlot.OFFHAND, p.getInventory().removeItem(i, 1));
                    break;
                }
            }
        }

        if (danger) {
            Vec3 away = position().subtract(enemy.position()).normalize();
            // While in danger, it flies 8 blocks straight away and 2 up until it is 12 blocks
            // clear, then wanders.
            if (distanceToSqr(enemy) < 12.0 * 12.0) fly(position().add(away.scale(8.0)).add(0.0, 2.0, 0.0), 1.8);
            else idle();
            return;
        }

        // Outside danger, an unarmed allay chases a weapon source or searches every 20 ticks, and
        // skips attacking on a tick when it finds one.
        if (getOffhandItem().isEmpty()) {
            if (source != null) {
                Vec3 pos = source.position((net.minecraft.server.level.ServerLevel) level());
                if (pos == null || ++sourceAge > 100) source = null;
                else if (position().distanceToSqr(pos) < 6.25) {
                    setItemSlot(EquipmentSlot.OFFHAND, OutlawAllaySupplies.take(this, source, OutlawAllay::weapon, 1));
                    source = null;
                } else { fly(pos, 1.6); return; }
            }
            if (getOffhandItem().isEmpty() && searchDelay == 0) {
                source = supplies.find(this, OutlawAllay::weapon, false);
                sourceAge = 0;
                searchDelay = 20;
                if (source != null) return;
            }
        }

        // The aim point is 55% of the target's height, capped at 1.2. For example, 1.8 tall gives
        // 0.99, and 2.9 tall gives 1.2.
        Vec3 attackPosition = enemy.position().add(0.0, Math.min(1.2, enemy.getBbHeight() * 0.55), 0.0);
        // Within 4 blocks and in sight, the move control steers the allay straight to the target
        // instead of pathfinding.
        if (distanceToSqr(enemy) < 16.0 && hasLineOfSight(enemy)) {
            getNavigation().stop();
            getMoveControl().setWantedPosition(attackPosition.x, attackPosition.y, attackPosition.z, 1.65);
            getLookControl().setLookAt(enemy);
        } else fly(attackPosition, 1.65);

        // A strike needs 2 blocks (4 squared), line of sight and an expired 20-tick delay.
        if (distanceToSqr(enemy) < 4.0 && hasLineOfSight(enemy) && attackDelay == 0) {
            attackDelay = 20;
            swing(InteractionHand.OFF_HAND);
            doHurtTarget(enemy);
            // After striking, the allay takes a weapon from the enemy's hand unless its off hand
            // holds a totem. releaseTool drops its previous tool first.
            if (!getOffhandItem().is(Items.TOTEM_OF_UNDYING))
                for (InteractionHand hand : InteractionHand.values())
                    if (weapon(enemy.getItemInHand(hand))) {
                        releaseTool();
                        setItemSlot(EquipmentSlot.OFFHAND, enemy.getItemInHand(hand).split(1));
                        break;
                    }
        }
    }

    /**
     * Counts as a weapon: any digger or sword, or any item whose attribute modifiers give positive
     * attack damage.
     */
    public static boolean weapon(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof DiggerItem || stack.getItem() instanceof SwordItem
            || stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers().stream()
            .anyMatch(e -> e.attribute().equals(Attributes.ATTACK_DAMAGE) && e.modifier().amount() > 0.0));
    }

    @Override
    public ItemStack getWeaponItem() {
        return getOffhandItem().isEmpty() ? getMainHandItem() : getOffhandItem();
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Damage starts at 2 and applies the off-hand item's main-hand attack-damage modifiers in
        // iteration order, without reading the entity's own attack attribute. An iron sword's +5
        // gives 7, and an empty off hand gives 2.
        ItemStack tool = getOffhandItem();
        double[] damage = {2.0};
        double[] base = {2.0};
        tool.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            if (attribute.equals(Attributes.ATTACK_DAMAGE)) switch (modifier.operation()) {
                case ADD_VALUE -> damage[0] += modifier.amount();
                // The base stays 2, so a multiplied-base modifier of 0.5 adds 1.
                case ADD_MULTIPLIED_BASE -> damage[0] += base[0] * modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> damage[0] *= 1.0 + modifier.amount();
            }
        });
        DamageSource source = damageSources().mobAttack(this);
        float amount = EnchantmentHelper.modifyDamage((net.minecraft.server.level.ServerLevel) level(), tool, target, source, (float) damage[0]);
        boolean hit = target.hurt(source, amount);
        if (hit) {
            setLastHurtMob(target);
            EnchantmentHelper.doPostAttackEffects((net.minecraft.server.level.ServerLevel) level(), target, source);
            // Each landed hit costs the borrowed tool 1 durability, charged to the off-hand slot.
            if (!tool.isEmpty()) tool.hurtAndBreak(1, this, EquipmentSlot.OFFHAND);
        }
        return hit;
    }

    private void releaseTool() {
        ItemStack tool = getOffhandItem();
        if (!tool.isEmpty()) {
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            ItemEntity drop = spawnAtLocation(tool);
            // The 100-tick mark matches the one pickUpItem checks, so the allay does not grab back
            // its own dropped tool.
            if (drop != null) drop.getPersistentData().putLong("soldarel:outlaw_return_until", level().getGameTime() + 100L);
        }
    }

    @Override
    protected void dropEquipment() {
        OutlawAllayMusic.dropCleanup(this);
        super.dropEquipment();
        // This only runs when the base call left something in the off hand. Items with an
        // enchantment that prevents equipment drops are destroyed instead.
        ItemStack borrowed = getOffhandItem();
        if (!borrowed.isEmpty()) {
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            if (!EnchantmentHelper.has(borrowed, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)) spawnAtLocation(borrowed);
        }
    }

    private void clearMine() {
        mining.clear();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Mining and music state are released before the entity leaves the level.
        clearMine();
        OutlawAllayMusic.suspend(this);
        OutlawAllayMusic.endConflict(this);
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        OutlawAllayMusic.save(this, tag);
        // Only the owner, cooldown, returning flag and music state are saved. Sources, mining and
        // head pulls start fresh on load.
        if (owner != null) tag.putUUID("OutlawOwner", owner);
        tag.putInt("OutlawPickupCooldown", pickupCooldown);
        tag.putBoolean("OutlawReturning", returning);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        OutlawAllayMusic.load(this, tag);
        // The owner falls back to the LIKED_PLAYER memory that the base load restored.
        owner = tag.hasUUID("OutlawOwner") ? tag.getUUID("OutlawOwner") : getBrain().getMemory(MemoryModuleType.LIKED_PLAYER).orElse(null);
        // The loaded cooldown is clamped to 0..60.
        pickupCooldown = Mth.clamp(tag.getInt("OutlawPickupCooldown"), 0, 60);
        returning = tag.getBoolean("OutlawReturning");
        source = null;
        clearMine();
        setHeadPullTicks(0);
    }
}
