package com.soldarel.content.lightbulb;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The light bulb. Thrown (by hand or from a dispenser) it flies as a {@link LightBulbProjectile}; used on a block it
 * is placed as a {@link LightBulbBlock}; worn on the head it sits in the mouth. A bulb that goes into a mouth gets
 * stuck there (curse of binding) until honey, drunk while wearing it, loosens it after {@link #HONEY_TICKS} ticks.
 * The bulb's state lives in its custom data: BulbLit, BulbPower, BulbHoneyTicks and BulbBound.
 */
public final class LightBulbItem extends Item implements ProjectileItem, Equipable {
	/**
	 * 100 ticks is 5 seconds at 20 ticks per second.
	 */
	public static final int HONEY_TICKS = 100;
	private static final String BOUND = "BulbBound";
	private static final String HONEY = "BulbHoneyTicks";
	/** Keys that only mean something while the bulb is worn. */
	private static final String[] WORN = {BOUND, HONEY, "BulbLit", "BulbPower"};

	public LightBulbItem(Item.Properties properties) {
		super(properties);
	}

	public static boolean worn(LivingEntity entity) {
		return entity.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof LightBulbItem;
	}

	/** A copy of the bulb's state; write it back with {@link #save}. */
	public static CompoundTag data(ItemStack stack) {
		// The returned tag is a copy; changes take effect only through save.
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
	}

	public static void save(ItemStack stack, CompoundTag tag) {
		// An empty tag removes the component instead of storing empty data, so a stateless bulb
		// has the same components as a new one.
		if (tag.isEmpty())
			stack.remove(DataComponents.CUSTOM_DATA);
		else
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}

	/** The first time a bulb is seen in a mouth it gets stuck there; once loosened it stays loose while worn. */
	public static void bind(LivingEntity entity) {
		ItemStack bulb = entity.getItemBySlot(EquipmentSlot.HEAD);
		CompoundTag tag = data(bulb);
		// The BOUND flag outlives unlock, which removes only the curse. A loosened bulb is
		// therefore not re-bound while still worn.
		if (!worn(entity) || entity.level().isClientSide() || tag.getBoolean(BOUND))
			return;
		// If the registry has no binding curse, the flag is still set and the bulb stays loose.
		entity.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(Enchantments.BINDING_CURSE)
				.ifPresent(curse -> bulb.enchant(curse, 1));
		tag.putBoolean(BOUND, true);
		save(bulb, tag);
	}

	/** The bulb comes loose and can be taken off the head. */
	public static void unlock(ItemStack stack) {
		EnchantmentHelper.updateEnchantments(stack, enchantments -> enchantments.removeIf(
				enchantment -> enchantment.is(Enchantments.BINDING_CURSE)));
	}

	/** Honey drunk with a stuck bulb in the mouth starts loosening it. */
	public static void honeyFinished(LivingEntity entity) {
		if (!worn(entity) || entity.level().isClientSide())
			return;
		ItemStack bulb = entity.getItemBySlot(EquipmentSlot.HEAD);
		CompoundTag tag = data(bulb);
		// A running countdown or a bulb without the curse is left alone, so more honey does not
		// restart the timer.
		if (tag.getInt(HONEY) > 0 || !LightBulbEffects.has(bulb, Enchantments.BINDING_CURSE))
			return;
		tag.putInt(HONEY, HONEY_TICKS);
		save(bulb, tag);
	}

	/** Removes the keys that only mean something in a mouth; true when there were any. */
	private static boolean forget(CompoundTag tag) {
		boolean changed = false;
		for (String key : WORN) {
			// Checking before removing tells the caller whether a save is needed.
			changed |= tag.contains(key);
			tag.remove(key);
		}
		return changed;
	}

	/** A copy of the bulb without the state it had in a mouth. */
	private static ItemStack loose(ItemStack stack) {
		// The copy holds one item, and the caller's stack keeps its own state.
		ItemStack copy = stack.copyWithCount(1);
		CompoundTag tag = data(copy);
		if (forget(tag))
			save(copy, tag);
		return copy;
	}

	private static LightBulbProjectile projectile(Level level, double x, double y, double z, ItemStack stack) {
		LightBulbProjectile bulb = new LightBulbProjectile(LightBulbContent.PROJECTILE.get(), level);
		bulb.setPos(x, y, z);
		bulb.setItem(loose(stack));
		return bulb;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The pitch lies between 0.4/1.2 ≈ 0.33 and 0.4/0.8 = 0.5.
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SNOWBALL_THROW,
				SoundSource.NEUTRAL, 0.5F, 0.4F / (level.getRandom().nextFloat() * 0.4F + 0.8F));
		if (!level.isClientSide()) {
			// The bulb starts 0.1 below eye height, at speed 1.5 with inaccuracy 1.0.
			LightBulbProjectile bulb = projectile(level, player.getX(), player.getEyeY() - 0.1, player.getZ(), stack);
			bulb.setOwner(player);
			bulb.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.5F, 1.0F);
			level.addFreshEntity(bulb);
		}
		stack.consume(1, player);
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
	}

	/** Places the bulb against the clicked face; the block keeps this very item. */
	@Override
	public InteractionResult useOn(UseOnContext context) {
		BlockPlaceContext place = new BlockPlaceContext(context);
		Level level = context.getLevel();
		BlockPos pos = place.getClickedPos();
		BlockState state = LightBulbContent.BLOCK.get().getStateForPlacement(place);
		// Every check runs before the world changes, so a failed placement keeps the item.
		if (!place.canPlace() || state == null || !state.canSurvive(level, pos))
			return InteractionResult.FAIL;
		if (!level.isClientSide()) {
			level.setBlock(pos, state, Block.UPDATE_ALL);
			// The loose copy is taken before consume shrinks the held stack, which could leave it
			// empty.
			LightBulbContent.BLOCK.get().setPlacedBy(level, pos, state, context.getPlayer(), loose(context.getItemInHand()));
			level.playSound(null, pos, SoundEvents.GLASS_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
			context.getItemInHand().consume(1, context.getPlayer());
		}
		return InteractionResult.sidedSuccess(level.isClientSide());
	}

	/** Out of the mouth, the bulb forgets what it was there (so the next mouth binds it again). */
	@Override
	public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
		// The head slot is compared by identity, so the worn bulb keeps its state while this tick
		// runs for it.
		if (level.isClientSide() || !(entity instanceof LivingEntity living) || living.getItemBySlot(EquipmentSlot.HEAD) == stack)
			return;
		CompoundTag tag = data(stack);
		if (forget(tag))
			save(stack, tag);
	}

	@Override
	public Projectile asProjectile(Level level, Position position, ItemStack stack, Direction direction) {
		// A bulb from a dispenser gets no owner.
		return projectile(level, position.x(), position.y(), position.z(), stack);
	}

	@Override
	public EquipmentSlot getEquipmentSlot() {
		return EquipmentSlot.HEAD;
	}
}
