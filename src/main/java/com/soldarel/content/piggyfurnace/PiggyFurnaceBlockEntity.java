/*
 * Runs a three-slot smelting furnace that can sit in the world as a block or be carried by a mini
 * pig, with a pig-like life on top: it grunts, sulks, courts and breeds. Each server tick,
 * serverTick burns fuel, advances cooking and handles growth, courting and breeding with real
 * pigs. A placed small furnace is replaced by the adult block after FAMILY_TICKS. Two adjacent
 * adults with the same input court through shared courtingId/courtingPos fields, and the
 * lower-positioned one drives the counter. Family links (mate, parents, courting partner) are
 * stored as UUID plus packed position, persisted in NBT and reported through PiggyFamilyData on
 * death.
 */
package com.soldarel.content.piggyfurnace;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PiggyFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    /**
     * Length in game ticks of the happy cooldown after breeding and of a small furnace's wait
     * before it grows.
     */
    public static final int FAMILY_TICKS = 24_000;
    /**
     * Slot 0 is the smelting input, slot 1 the fuel and slot 2 the output.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    /**
     * Copy of the fuel slot as last seen by setChanged, used to tell when fuel was added rather
     * than used up.
     */
    private ItemStack observedFuel = ItemStack.EMPTY;
    /**
     * Cached smelting lookup, so repeated queries for the same input can reuse the last match.
     */
    private final RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> recipes = RecipeManager.createCheck(RecipeType.SMELTING);
    /**
     * Count of finished smelts per recipe id, paid out as experience by awardExperience and
     * saturating at Integer.MAX_VALUE.
     */
    private final Map<ResourceLocation, Integer> recipesUsed = new HashMap<>();
    private ResourceLocation recipeId; private int burn, burnTotal, progress, cookTotal = 200, pause;
    /**
     * growAt of -1 means growth is not yet scheduled; serverTick sets it on a small placed
     * furnace's first tick.
     */
    private long happyUntil, growAt = -1;
    /**
     * identity is random for a new furnace and replaced from NBT on load, so family links keep
     * pointing at the same furnace across saves.
     */
    public UUID identity = UUID.randomUUID(), mateId, parentA, parentB;
    public BlockPos matePos, parentAPos, parentBPos;
    public ResourceLocation parentDimension;
    private UUID courtingId; private BlockPos courtingPos; private int courtTicks; private Direction originalFacing;
    /**
     * mobile is non-null while a mini pig carries this inventory; it switches saving, validity,
     * position and appearance to the pig.
     */
    private boolean sad, working, foodBurn; private PiggyFurnacePig mobile;
    public boolean growing;
    public final ContainerData data = new ContainerData() {
        // The client progress bar is limited to short values, so a burnTotal above Short.MAX_VALUE
        // is scaled: with burnTotal 40000 and burn 20000, slot 0 reports 20000*32767/40000 = 16383
        // and slot 1 reports 32767.
        public int get(int i) { return switch(i) { case 0 -> burnTotal > Short.MAX_VALUE ? (int) (burn * (long) Short.MAX_VALUE / burnTotal) : burn; case 1 -> Math.min(Short.MAX_VALUE, burnTotal); case 2 -> progress; case 3 -> cookTotal; case 4 -> small() ? 1 : 0; case 5 -> pause; default -> 0; }; }
        public void set(int i, int v) {} public int getCount() { return 6; }
    };
    public PiggyFurnaceBlockEntity(BlockPos p, BlockState s) { super(PiggyFurnaceContent.ENTITY.get(), p, s); }
    /**
     * Small when the current block is a PiggyFurnaceBlock whose small flag is set.
     */
    public boolean small() { return getBlockState().getBlock() instanceof PiggyFurnaceBlock b && b.small; }
    public boolean sad() { return sad; } public int courtTicks() { return courtTicks; }
    /** Bind this container to the mini pig that now carries its furnace inventory. */
    public void attach(PiggyFurnacePig owner) { mobile = owner; setLevel(owner.level()); }
    /** The carrying mini pig ticks this furnace; placed furnaces use the block-entity ticker. */
    public void tickMobile(ServerLevel s) { serverTick(s); }
    /**
     * Sounds, drops and the menu use this position, so a carried furnace acts where its pig
     * stands.
     */
    public BlockPos currentPosition() { return mobile == null ? worldPosition : mobile.blockPosition(); }
    /// Mobile mini furnaces have no block at worldPosition, so validity follows the carrying pig.
    public boolean stillValid(Player p) { return mobile == null ? super.stillValid(p)
            : mobile.isAlive() && !mobile.isRemoved() && p.level() == mobile.level()
            && p.distanceToSqr(mobile) <= 64.0; }
    protected Component getDefaultName() { return Component.translatable(small() ? "block.soldarel.little_piggy_furnace" : "block.soldarel.piggy_furnace"); }
    protected AbstractContainerMenu createMenu(int id, Inventory inv) { return new PiggyFurnaceMenu(id, inv, this, data); }
    /**
     * Tells the client menu where the furnace is and whether it is small, using the pig's position
     * when carried.
     */
    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buf) { buf.writeBlockPos(currentPosition()); buf.writeBoolean(small()); }
    protected NonNullList<ItemStack> getItems() { return items; } protected void setItems(NonNullList<ItemStack> s) { items = s; }
    public int getContainerSize() { return 3; }
    /**
     * Food fuels have fixed burn times in ticks (carrot 1200, golden carrot 3200, potato 400,
     * beetroot 800); other items use their smelting burn time, floored at 0.
     */
    public static int fuelTime(ItemStack s) { if (s.is(Items.CARROT)) return 1_200; if (s.is(Items.GOLDEN_CARROT)) return 3_200; if (s.is(Items.POTATO)) return 400; if (s.is(Items.BEETROOT)) return 800; return Math.max(0, s.getBurnTime(RecipeType.SMELTING)); }
    public static boolean breedingFuel(ItemStack s) { return s.is(Items.CARROT) || s.is(Items.GOLDEN_CARROT) || s.is(Items.POTATO) || s.is(Items.BEETROOT); }
    /**
     * Anything may go into the input, only burnable items into the fuel slot, and nothing into the
     * output.
     */
    public boolean canPlaceItem(int slot, ItemStack s) { return slot == 0 || slot == 1 && fuelTime(s) > 0; }
    /**
     * The top face reaches the input, the bottom face the output and then the fuel slot, and the
     * sides the fuel slot.
     */
    public int[] getSlotsForFace(Direction d) { return d == Direction.UP ? new int[] { 0 } : d == Direction.DOWN ? new int[] { 2, 1 } : new int[] { 1 }; }
    public boolean canPlaceItemThroughFace(int i, ItemStack s, Direction d) { return canPlaceItem(i, s); }
    /**
     * From the fuel slot only buckets and glass bottles can be pulled, which are what burnt fuel
     * can leave behind.
     */
    public boolean canTakeItemThroughFace(int i, ItemStack s, Direction d) { return i == 2 || i == 1 && (s.is(Items.BUCKET) || s.is(Items.GLASS_BOTTLE)); }
    /**
     * Putting a different item or components into the input restarts cooking, so progress from the
     * old item is not carried over.
     */
    public void setItem(int i, ItemStack s) { var old = getItem(i); if (i == 0 && !ItemStack.isSameItemSameComponents(old, s)) { progress = 0; recipeId = null; } super.setItem(i, s); }

    public void setChanged() {
        // Mobile furnaces have no block at worldPosition.
        if (mobile == null) super.setChanged();
        // Grunt when fuel is added to the fuel slot.
        if (level instanceof ServerLevel && items != null) {
            var fuel = getItem(1);
            if (!ItemStack.matches(fuel, observedFuel)) {
                // Fuel counts as added only when it burns and is a different item or a larger
                // stack; 3 carrots becoming 5 grunts, while 5 becoming 4 after a burn only updates
                // the snapshot.
                boolean added = fuelTime(fuel) > 0 && (!ItemStack.isSameItemSameComponents(fuel, observedFuel)
                        || fuel.getCount() > observedFuel.getCount());
                observedFuel = fuel.copy();
                if (added) pigSound();
            }
        }
    }
    /**
     * Small furnaces grunt at a higher pitch (1.4 instead of 1.0).
     */
    private void pigSound() { if (level instanceof ServerLevel s) s.playSound(null, currentPosition(), SoundEvents.PIG_AMBIENT,
            SoundSource.BLOCKS, .7f, small() ? 1.4f : 1.0f); }
    /**
     * A carried furnace only refreshes its pig's look; a placed one also sends a block update so
     * clients receive the new update tag.
     */
    private void sync() { setChanged(); if (mobile != null) { appearance(); return; } if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3); }
    private void appearance() {
        if (mobile != null) { mobile.furnaceAppearance(burn > 0, sad ? 2 : 0); return; }
        // Skips when the block at the position is no longer this furnace's block, so a stale
        // entity never rewrites someone else's block.
        if (level == null || level.isClientSide || !level.getBlockState(worldPosition).is(getBlockState().getBlock())) return;
        // Mood 2 means sad, 1 means inside the happy window after breeding, otherwise 0; a
        // carrying pig only gets 0 or 2.
        int mood = sad ? 2 : happyUntil > level.getGameTime() ? 1 : 0; var s = getBlockState();
        // The block is written only when lit or mood actually changed, which avoids a block update
        // every tick.
        var n = s.setValue(PiggyFurnaceBlock.LIT, burn > 0).setValue(PiggyFurnaceBlock.MOOD, mood); if (s != n) level.setBlock(worldPosition, n, 3);
    }
    /**
     * Sadness is set once; becoming sad also ends any courting and updates the look.
     */
    public void sadden() { if (sad) return; sad = true; cancelCourt(); appearance(); sync(); }
    public void died(ServerLevel s) {
        var mail = PiggyFamilyData.get(s); mail.notifyDeath(s, mateId, matePos);
        // Parents may live in another dimension, so their data is taken from that level; if it is
        // not loaded, getLevel gives null and the parents are not told.
        var origin = parentDimension == null ? s : s.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, parentDimension));
        if (origin != null) { var parents = PiggyFamilyData.get(origin); parents.notifyDeath(origin, parentA, parentAPos); parents.notifyDeath(origin, parentB, parentBPos); }
        if (courtingId != null) mail.notifyDeath(s, courtingId, courtingPos); cancelCourt();
    }

    /**
     * Block-entity ticker for placed furnaces; it does nothing on the client.
     */
    public static void tick(Level l, BlockPos p, BlockState state, PiggyFurnaceBlockEntity f) { if (l instanceof ServerLevel server) f.serverTick(server); }
    private void serverTick(ServerLevel s) {
        // Every 20 ticks (once a second) PiggyFamilyData gets a chance to deliver to this furnace.
        long now = s.getGameTime(); if (now % 20 == 0) PiggyFamilyData.get(s).deliver(this);
        // Only placed small furnaces grow; once growAt is reached, grow swaps the block and this
        // tick ends.
        if (small() && mobile == null) {
            if (growAt < 0) { growAt = now + FAMILY_TICKS; setChanged(); }
            if (now >= growAt) { grow(s); return; }
        }
        // Burn drops before refuelling, so a furnace going from 1 to 0 can light new fuel in the
        // same tick with no gap.
        if (burn > 0) burn--;
        Optional<RecipeHolder<SmeltingRecipe>> recipe = getItem(0).isEmpty() ? Optional.<RecipeHolder<SmeltingRecipe>>empty()
                : recipes.getRecipeFor(new SingleRecipeInput(getItem(0)), s);
        ItemStack result = recipe.map(r -> r.value().assemble(new SingleRecipeInput(getItem(0)), s.registryAccess())).orElse(ItemStack.EMPTY);
        // A changed recipe, including losing one, resets progress so cooking never finishes with
        // the wrong recipe's time.
        if (!recipe.map(RecipeHolder::id).equals(Optional.ofNullable(recipeId))) { progress = 0; recipeId = recipe.map(RecipeHolder::id).orElse(null); }
        // Keep the cook time within the range the container data can carry.
        cookTotal = recipe.map(r -> Math.clamp(r.value().getCookingTime(), 1, Short.MAX_VALUE)).orElse(200);
        // New fuel is lit only when the old has run out and the current input can really be cooked
        // into the output slot.
        if (burn == 0 && canCook(result) && fuelTime(getItem(1)) > 0) {
            var fuel = getItem(1); foodBurn = breedingFuel(fuel); burn = burnTotal = fuelTime(fuel);
            // The remainder, such as an empty bucket, replaces the fuel when the stack is used up;
            // otherwise it is dropped one block above the furnace.
            var remainder = fuel.getCraftingRemainingItem(); fuel.shrink(1);
            if (fuel.isEmpty()) items.set(1, remainder);
            else if (!remainder.isEmpty()) { var p = currentPosition(); Containers.dropItemStack(s, p.getX() + .5, p.getY() + 1, p.getZ() + .5, remainder); }
        }
        // A burning furnace with a porkchop in its input becomes sad.
        if (burn > 0 && getItem(0).is(Items.PORKCHOP)) sadden();
        boolean canWork = burn > 0 && canCook(result);
        if (pause > 0) pause--;
        else if (sad && canWork && now % 20 == 0 && s.random.nextFloat() < .05f) pause = 120;
        if (canWork && pause == 0) { working = true; progress++;
            // A sad furnace may return the raw item instead (10%), but only into an empty output
            // so it never merges into a cooked stack.
            if (progress >= cookTotal) { progress = 0; boolean raw = sad && getItem(2).isEmpty() && s.random.nextFloat() < .1f;
                // Small furnaces mark their output with the TINY component, matching what canCook
                // expects to find in slot 2.
                var out = raw ? getItem(0).copyWithCount(1) : result.copy(); if (small()) out.set(PiggyFurnaceContent.TINY.get(), -1L);
                if (getItem(2).isEmpty()) items.set(2, out); else getItem(2).grow(out.getCount());
                // Raw outputs do not count toward experience.
                getItem(0).shrink(1); if (!raw && recipeId != null) recipesUsed.merge(recipeId, 1, (a,b)->(int)Math.min(Integer.MAX_VALUE,(long)a+b));
                if (getItem(0).isEmpty()) { pigSound(); working = false; } } }
        else if (burn == 0) progress = Math.max(0, progress - 2);
        // The furnace grunts when work stops because the input ran out or has no recipe, not when
        // it only lacks fuel.
        if (working && !canWork && (getItem(0).isEmpty() || recipe.isEmpty())) { pigSound(); working = false; }
        // Only placed furnaces breed: a courting furnace advances its court each tick, and the
        // others search for a partner furnace once a second and then for a pig.
        if (mobile == null) { if (courtingId != null) court(s); else if (now % 20 == 0) { if (readyToBreed()) findPartner(s); if (courtingId == null && canBreedWithPig()) tryPig(s); } }
        // Marks the entity dirty while anything is in progress, so burn, progress, pause and
        // courting state are saved.
        appearance(); if (burn > 0 || progress > 0 || pause > 0 || courtingId != null) setChanged();
    }

    /**
     * A result can be cooked only when it is non-empty and ItemAvailability allows it.
     */
    private boolean canCook(ItemStack out) { if (out.isEmpty() || !ItemAvailability.canObtain(out)) return false; var expected = out.copy(); if (small()) expected.set(PiggyFurnaceContent.TINY.get(), -1L);
        // The output must be empty or hold the same item and components, and the sum must fit
        // min(64, max stack); with 60 in the output and a result of 4 this passes, with 5 it
        // fails.
        var existing = getItem(2); return (existing.isEmpty() || ItemStack.isSameItemSameComponents(existing, expected)) && existing.getCount() + out.getCount() <= Math.min(64, out.getMaxStackSize()); }
    /**
     * Breeding needs an adult that is not sad or paused, is burning, is past its happy window, and
     * has an input that can be cooked right now.
     */
    private boolean readyToBreed() { return !small() && !sad && pause == 0 && burn > 0 && happyUntil <= level.getGameTime() && !getItem(0).isEmpty() && breedingInput(); }
    /// Only a placed adult furnace burning food fuel can breed with a pig; the input slot is not checked.
    public boolean canBreedWithPig() { return mobile == null && !small() && !sad && burn > 0 && foodBurn && happyUntil <= level.getGameTime() && courtingId == null; }
    private void tryPig(ServerLevel s) {
        // Only exact vanilla pig types count, and only adults (age 0) that are alive and in love,
        // within the box grown by 3 around the furnace.
        List<Pig> pigs = s.getEntitiesOfClass(Pig.class, new AABB(worldPosition).inflate(3), p -> p.getType() == EntityType.PIG && p.isAlive() && p.getAge() == 0 && p.isInLove());
        pigs.sort(Comparator.comparingDouble(p -> p.distanceToSqr(worldPosition.getCenter())));
        for (Pig pig : pigs) {
            // The box reaches corners further than 3 blocks, so pigs more than 3 blocks (squared
            // 9) from the centre are skipped.
            if (pig.distanceToSqr(worldPosition.getCenter()) > 9) continue;
            // The sight line starts 0.75 blocks out toward the pig and 0.6 up, outside the
            // furnace's own block, so the furnace itself does not block the check.
            var offset = pig.position().subtract(worldPosition.getCenter()).multiply(1, 0, 1).normalize().scale(.75);
            var start = worldPosition.getCenter().add(offset).add(0, .6, 0);
            // Any block between the furnace and the pig's eyes makes that pig unusable.
            if (s.clip(new ClipContext(start, pig.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pig)).getType() != HitResult.Type.MISS) continue;
            // The mini pig spawns at the pig's position and facing, and initializeChild receives
            // this furnace.
            var baby = PiggyFurnaceContent.PIG.get().create(s); if (baby == null) return; baby.moveTo(pig.getX(), pig.getY(), pig.getZ(), pig.getYRot(), 0); baby.initializeChild(this);
            // Nothing changes unless the mini pig really spawned; then the furnace becomes happy
            // and the pig gets a 6000-tick breeding cooldown and loses its love state.
            if (!s.addFreshEntity(baby)) return; happyUntil = s.getGameTime() + FAMILY_TICKS; pig.setAge(6_000); pig.resetLove();
            // The pig remembers the furnace by identity, packed position and dimension under
            // SoldarelFurnaceMate.
            var bond = new CompoundTag(); bond.putUUID("Id", identity); bond.putLong("Pos", worldPosition.asLong()); bond.putString("Dimension", s.dimension().location().toString());
            pig.getPersistentData().put("SoldarelFurnaceMate", bond);
            s.sendParticles(ParticleTypes.HEART, pig.getX(), pig.getY() + .8, pig.getZ(), 12, .5, .4, .5, .02); if (s.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) ExperienceOrb.award(s, pig.position(), 1 + s.random.nextInt(3));
            // Players within 8 blocks (squared 64) get the "born" criterion; only the first usable
            // pig is bred with.
            var advancement = s.getServer().getAdvancements().get(Soldarel.id("from_the_furnace")); if (advancement != null) for (var p : s.getPlayers(p1 -> p1.distanceToSqr(worldPosition.getCenter()) <= 64)) p.getAdvancements().award(advancement, "born");
            appearance(); sync(); return; }
    }
    /**
     * False off the server, with no recipe, or when the result would not fit the output.
     */
    private boolean breedingInput() { return level instanceof ServerLevel s && recipes.getRecipeFor(new SingleRecipeInput(getItem(0)), s).map(r -> canCook(r.value().assemble(new SingleRecipeInput(getItem(0)), s.registryAccess()))).orElse(false); }

    /**
     * Only loaded chunks are checked, so looking up a partner never loads a chunk; anything other
     * than a furnace there gives null.
     */
    private PiggyFurnaceBlockEntity at(ServerLevel s, BlockPos p) { return p != null && s.hasChunkAt(p) && s.getBlockEntity(p) instanceof PiggyFurnaceBlockEntity f ? f : null; }
    private void findPartner(ServerLevel s) { for (var d : Direction.Plane.HORIZONTAL) { var other = at(s, worldPosition.relative(d));
            // A partner must be a free, ready neighbour with the same input, and each must be
            // unmated or already mated to the other; both sides are set at once and their facings
            // saved.
            if (other != null && other.readyToBreed() && other.courtingId == null && ItemStack.isSameItemSameComponents(getItem(0), other.getItem(0)) && (mateId == null || mateId.equals(other.identity)) && (other.mateId == null || other.mateId.equals(identity))) { courtingId = other.identity; courtingPos = other.worldPosition; courtTicks = 0; originalFacing = getBlockState().getValue(PiggyFurnaceBlock.FACING); other.courtingId = identity; other.courtingPos = worldPosition; other.courtTicks = 0; other.originalFacing = other.getBlockState().getValue(PiggyFurnaceBlock.FACING); sync(); other.sync(); return; } } }
    /**
     * Turns the block back to the facing saved when courting began, only if the block is still
     * this furnace.
     */
    private void restoreFacing() { if (originalFacing != null && level != null && !isRemoved() && level.getBlockState(worldPosition).is(getBlockState().getBlock())) level.setBlock(worldPosition, getBlockState().setValue(PiggyFurnaceBlock.FACING, originalFacing), 3); originalFacing = null; }
    private void clearCourt() { restoreFacing(); courtingId = null; courtingPos = null; courtTicks = 0; setChanged(); }
    /**
     * The partner is cleared only if it still points back at this furnace, so a partner that moved
     * on keeps its own court.
     */
    private void cancelCourt() { if (level instanceof ServerLevel s) { var other = at(s, courtingPos); if (other != null && identity.equals(other.courtingId)) other.clearCourt(); } clearCourt(); }
    /**
     * The court ends at once if the partner is gone, no longer paired with this furnace, not
     * ready, or holds a different input.
     */
    private void court(ServerLevel s) { var other = at(s, courtingPos); if (other == null || !courtingId.equals(other.identity) || !identity.equals(other.courtingId) || !readyToBreed() || !other.readyToBreed() || !ItemStack.isSameItemSameComponents(getItem(0), other.getItem(0))) { cancelCourt(); return; }
        // Both partners run this; only the one with the lower packed position advances the shared counter.
        if (worldPosition.asLong() > other.worldPosition.asLong()) return; courtTicks++; other.courtTicks = courtTicks; other.setChanged();
        // At tick 20 the two furnaces turn to face each other along the nearest horizontal
        // direction between them.
        if (courtTicks == 20) { var d = Direction.getNearest(other.worldPosition.getX() - worldPosition.getX(), 0.0F, other.worldPosition.getZ() - worldPosition.getZ()); s.setBlock(worldPosition, getBlockState().setValue(PiggyFurnaceBlock.FACING, d), 3); s.setBlock(other.worldPosition, other.getBlockState().setValue(PiggyFurnaceBlock.FACING, d.getOpposite()), 3); }
        // At tick 65 both courts end and their facings are restored; a baby is launched only when
        // the block above is empty and the landing spot about 4 blocks away in a random direction
        // is loaded, and only a successful launch bonds the pair and makes both happy.
        if (courtTicks >= 65) { clearCourt(); other.clearCourt(); if (!s.isEmptyBlock(worldPosition.above())) return; double a = s.random.nextDouble() * Math.PI * 2, speed = .13; var target = worldPosition.offset((int) Math.round(Math.cos(a) * 4), 0, (int) Math.round(Math.sin(a) * 4)); if (!s.hasChunkAt(target)) return; var baby = new PiggyFurnaceBlockEntity(worldPosition, PiggyFurnaceContent.SMALL.get().defaultBlockState()); baby.growAt = s.getGameTime() + FAMILY_TICKS; baby.parentA = identity; baby.parentAPos = worldPosition; baby.parentB = other.identity; baby.parentBPos = other.worldPosition; var falling = PiggyFallingEntity.create(s, worldPosition, baby.saveWithoutMetadata(s.registryAccess())); falling.setDeltaMovement(Math.cos(a) * speed, .7, Math.sin(a) * speed); if (!s.addFreshEntity(falling)) return; mateId = other.identity; matePos = other.worldPosition; other.mateId = identity; other.matePos = worldPosition; happyUntil = other.happyUntil = s.getGameTime() + FAMILY_TICKS; appearance(); other.appearance(); sync(); other.sync(); var advancement = s.getServer().getAdvancements().get(Soldarel.id("from_the_furnace")); if (advancement != null) for (var p : s.getPlayers(p1 -> p1.distanceToSqr(worldPosition.getCenter()) <= 64)) p.getAdvancements().award(advancement, "born"); } }
    /**
     * The saved data, including identity, items and family links, is loaded into the new adult
     * block entity; the happy mood is not carried, and the TINY mark is removed from the output.
     */
    private void grow(ServerLevel s) { growing = true; var saved = saveWithoutMetadata(s.registryAccess()); var next = PiggyFurnaceContent.BLOCK.get().defaultBlockState().setValue(PiggyFurnaceBlock.FACING, getBlockState().getValue(PiggyFurnaceBlock.FACING)).setValue(PiggyFurnaceBlock.LIT, burn > 0).setValue(PiggyFurnaceBlock.MOOD, sad ? 2 : 0); if (s.setBlock(worldPosition, next, 3) && s.getBlockEntity(worldPosition) instanceof PiggyFurnaceBlockEntity adult) { adult.loadWithComponents(saved, s.registryAccess()); adult.getItem(2).remove(PiggyFurnaceContent.TINY.get()); adult.sync(); } growing = false; }

    /**
     * The counts are copied and cleared first, so each smelt pays experience only once.
     */
    public void awardExperience(ServerLevel s, Vec3 pos, ServerPlayer player) { var used = new HashMap<>(recipesUsed); recipesUsed.clear(); setChanged();
        var unlock = new ArrayList<RecipeHolder<?>>();
        // Recipes are looked up by id; the fractional part of the XP is awarded by chance.
        for (var e : used.entrySet()) { var r = s.getRecipeManager().byKey(e.getKey()); if (r.isPresent() && r.get().value() instanceof AbstractCookingRecipe c) { unlock.add(r.get()); double xp = (double) c.getExperience() * e.getValue(); int n = (int) Math.min(Integer.MAX_VALUE, Math.floor(xp)); if (n < Integer.MAX_VALUE && s.random.nextDouble() < xp - n) n++; if (n > 0) ExperienceOrb.award(s, pos, n); } }
        // Every cooking recipe that was looked up is unlocked for the player, when there is one.
        if (player != null) player.awardRecipes(unlock); }

    /**
     * A link is written only when both its id and position are known; loading reads the position
     * only when the id exists.
     */
    private static void relation(CompoundTag t, String key, UUID id, BlockPos pos) { if (id != null && pos != null) { t.putUUID(key, id); t.putLong(key + "Pos", pos.asLong()); } }
    /**
     * Stores items, cooking state, mood timers and family links; recipe counts go under their
     * recipe ids.
     */
    protected void saveAdditional(CompoundTag t, HolderLookup.Provider r) { super.saveAdditional(t, r); ContainerHelper.saveAllItems(t, items, r); t.putUUID("PiggyId", identity); t.putBoolean("Sad", sad); t.putInt("Burn", burn); t.putInt("BurnTotal", burnTotal); t.putInt("Progress", progress); t.putInt("CookTotal", cookTotal); t.putInt("Pause", pause); t.putLong("HappyUntil", happyUntil); t.putLong("GrowAt", growAt); t.putBoolean("Working", working); t.putBoolean("FoodBurn", foodBurn); if (parentDimension != null) t.putString("ParentDimension", parentDimension.toString()); if (recipeId != null) t.putString("Recipe", recipeId.toString()); var used = new CompoundTag(); recipesUsed.forEach((id,n) -> used.putInt(id.toString(), n)); t.put("RecipesUsed", used); relation(t, "Mate", mateId, matePos); relation(t, "ParentA", parentA, parentAPos); relation(t, "ParentB", parentB, parentBPos); relation(t, "Courting", courtingId, courtingPos); t.putInt("CourtTicks", courtTicks); if (originalFacing != null) t.putString("OriginalFacing", originalFacing.getName()); }
    /**
     * Loaded values are clamped to the ranges the tick code relies on; observedFuel is reset to
     * the loaded fuel so loading causes no grunt, a missing identity gets a fresh one, and a
     * missing GrowAt schedules growth anew.
     */
    protected void loadAdditional(CompoundTag t, HolderLookup.Provider r) { super.loadAdditional(t, r); items = NonNullList.withSize(3, ItemStack.EMPTY); ContainerHelper.loadAllItems(t, items, r); observedFuel = getItem(1).copy(); foodBurn = t.getBoolean("FoodBurn"); parentDimension = t.contains("ParentDimension", Tag.TAG_STRING) ? ResourceLocation.tryParse(t.getString("ParentDimension")) : null; identity = t.hasUUID("PiggyId") ? t.getUUID("PiggyId") : UUID.randomUUID(); sad = t.getBoolean("Sad"); burn = Math.max(0, t.getInt("Burn")); burnTotal = Math.max(1, t.getInt("BurnTotal")); progress = Math.clamp(t.getInt("Progress"), 0, Short.MAX_VALUE); cookTotal = Math.clamp(t.getInt("CookTotal"), 1, Short.MAX_VALUE); pause = Math.clamp(t.getInt("Pause"), 0, 120); happyUntil = t.getLong("HappyUntil"); growAt = t.contains("GrowAt") ? t.getLong("GrowAt") : -1; working = t.getBoolean("Working"); recipeId = ResourceLocation.tryParse(t.getString("Recipe")); recipesUsed.clear(); var used = t.getCompound("RecipesUsed"); for (var k : used.getAllKeys()) { var id = ResourceLocation.tryParse(k); if (id != null && used.getInt(k) > 0) recipesUsed.put(id, used.getInt(k)); } mateId = t.hasUUID("Mate") ? t.getUUID("Mate") : null; matePos = mateId == null ? null : BlockPos.of(t.getLong("MatePos")); parentA = t.hasUUID("ParentA") ? t.getUUID("ParentA") : null; parentAPos = parentA == null ? null : BlockPos.of(t.getLong("ParentAPos")); parentB = t.hasUUID("ParentB") ? t.getUUID("ParentB") : null; parentBPos = parentB == null ? null : BlockPos.of(t.getLong("ParentBPos")); courtingId = t.hasUUID("Courting") ? t.getUUID("Courting") : null; courtingPos = courtingId == null ? null : BlockPos.of(t.getLong("CourtingPos")); courtTicks = Math.clamp(t.getInt("CourtTicks"), 0, 65); originalFacing = Direction.byName(t.getString("OriginalFacing")); }
    /**
     * Clients receive only the sad flag.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider r) { var t = new CompoundTag(); t.putBoolean("Sad", sad); return t; }
    /**
     * The packet carries the update tag above.
     */
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
