package com.soldarel.content.piggyfurnace;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The pig born of a burning piggy furnace and a pig in love: a pig with a little furnace for a head. It carries and
 * ticks that furnace's inventory; using it opens the furnace (food and sneaking still reach the pig). Its death is
 * mourned by the furnace that bore it.
 */
public final class PiggyFurnacePig extends Pig {
    private static final EntityDataAccessor<Boolean> LIT = SynchedEntityData.defineId(PiggyFurnacePig.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> MOOD = SynchedEntityData.defineId(PiggyFurnacePig.class, EntityDataSerializers.INT);
    /**
     * Null until furnace() first runs; die() acts only once a furnace exists.
     */
    private PiggyFurnaceBlockEntity furnace;

    public PiggyFurnacePig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LIT, false);
        builder.define(MOOD, 0);
    }

    /** The little furnace this pig carries, made on first use. */
    private PiggyFurnaceBlockEntity furnace() {
        if (furnace == null) {
            // The furnace takes the pig's block position at the moment it is made.
            furnace = new PiggyFurnaceBlockEntity(blockPosition(), PiggyFurnaceContent.SMALL.get().defaultBlockState());
            furnace.attach(this);
        }
        return furnace;
    }

    /** The block drawn as the pig's head. */
    public BlockState headState() {
        return PiggyFurnaceContent.SMALL.get().defaultBlockState()
                .setValue(PiggyFurnaceBlock.LIT, entityData.get(LIT))
                .setValue(PiggyFurnaceBlock.MOOD, entityData.get(MOOD));
    }

    /**
     * Both values are synced entity data, so clients draw the head from them through headState().
     */
    public void furnaceAppearance(boolean lit, int mood) {
        entityData.set(LIT, lit);
        entityData.set(MOOD, mood);
    }

    /** Born of this furnace: a baby, whose furnace names the parent so that the parent mourns it. */
    public void initializeChild(PiggyFurnaceBlockEntity parent) {
        PiggyFurnaceBlockEntity own = furnace();
        own.parentA = parent.identity;
        own.parentAPos = parent.getBlockPos();
        // A parent furnace with no level leaves parentDimension unset; identity and position are
        // still copied.
        if (parent.getLevel() != null) {
            own.parentDimension = parent.getLevel().dimension().location();
        }
        setBaby(true);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server ticks the carried inventory, and only while the pig is alive.
        if (level() instanceof ServerLevel server && isAlive()) {
            furnace().tickMobile(server);
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Food and sneaking fall through to the pig's own interaction, so it can still be fed and
        // bred. Any other use opens the furnace.
        if (isFood(player.getItemInHand(hand)) || player.isShiftKeyDown()) {
            return super.mobInteract(player, hand);
        }
        if (!level().isClientSide) {
            player.openMenu(furnace());
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public void die(DamageSource source) {
        // Runs only on the server and only if a furnace was ever made. The order is: tell the
        // furnace it died, spill its items, then pay its stored experience.
        super.die(source);
        if (level() instanceof ServerLevel server && furnace != null) {
            furnace.died(server);
            Containers.dropContents(server, blockPosition(), furnace);
            furnace.awardExperience(server, position(), null);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // furnace() makes the furnace if it is missing, so every save writes a Furnace tag, even
        // an empty one.
        tag.put("Furnace", furnace().saveWithoutMetadata(registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Without a Furnace tag nothing is created here; the furnace is made on first use.
        if (tag.contains("Furnace")) {
            furnace().loadWithComponents(tag.getCompound("Furnace"), registryAccess());
        }
    }
}
