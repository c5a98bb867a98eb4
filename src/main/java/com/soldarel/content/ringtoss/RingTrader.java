/*
 * A wandering trader bound to one ring-toss table that never despawns and sells offers built from
 * that table's configuration. It also runs two chores: walking a harmless rocket over to celebrate
 * a player, and restocking emptied item frames near the table from the table's stock. aiStep
 * checks once per second for suspension, which turns it back into an ordinary trader, for stale
 * celebrations and for offer revision changes, which are pushed to an open menu. ServiceGoal
 * drives the chores, and a running celebration takes precedence over carrying a held rocket back,
 * which takes precedence over refills. Save data keeps the binding, the held rocket and the refill
 * queue.
 */
package com.soldarel.content.ringtoss;

import com.soldarel.ItemAvailability;
import com.soldarel.content.amusement.ParkData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.UseItemGoal;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.registries.DeferredItem;

public class RingTrader extends WanderingTrader {
	/**
	 * Cap on queued refill jobs, enforced in queueRefill and again when saving and loading.
	 */
	private static final int MAX_REFILL_JOBS = 64;
	/**
	 * Game ticks a celebration may last before it is cancelled; 600 ticks is 30 seconds at 20
	 * ticks per second.
	 */
	private static final int CELEBRATION_TIMEOUT = 600;
	/**
	 * Game ticks one refill job may stay active before tickRefill moves it to the back of the
	 * queue.
	 */
	private static final int REFILL_TIMEOUT = 400;

	/**
	 * The frame's UUID and hanging position plus a one-item copy of the prize it held;
	 * validRefillFrame requires both identity and position to still match.
	 */
	private record RefillJob(UUID frame, BlockPos pos, ItemStack original) {}

	private UUID tableId;
	private BlockPos tablePos;
	/**
	 * Table revision the current offers were built from; Long.MIN_VALUE is set whenever the offers
	 * must be rebuilt against the table.
	 */
	protected long offerRevision = Long.MIN_VALUE;
	/**
	 * UUID of the player being celebrated, null when no celebration runs; celebrateUntil is its
	 * game-time deadline.
	 */
	private UUID celebrating;
	private long celebrateUntil;
	/**
	 * Rocket taken from the table and held by the trader; while non-empty it must be launched or
	 * carried back before refills run.
	 */
	private ItemStack celebrationRocket = ItemStack.EMPTY;
	/**
	 * Insertion order makes the map a queue keyed by frame UUID, so scans pick the oldest job
	 * first and a timed-out job can be sent to the back.
	 */
	private final Map<UUID, RefillJob> refillJobs = new LinkedHashMap<>();
	/**
	 * Frame UUID of the job currently being walked to; refillUntil is its game-time deadline.
	 */
	private UUID activeRefill;
	private long refillUntil;
	/**
	 * Compared with tickCount, not game time; ServiceGoal stays idle until it is reached, is
	 * pushed 20 ticks ahead after failed passes and reset to 0 when new work arrives.
	 */
	private int servicePauseUntil;

	public RingTrader(EntityType<? extends WanderingTrader> type, Level level) {
		super(type, level);
		setDespawnDelay(0);
		setPersistenceRequired();
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Drops every inherited UseItemGoal and adds ServiceGoal at priority 2.
		goalSelector.removeAllGoals(goal -> goal instanceof UseItemGoal);
		goalSelector.addGoal(2, new ServiceGoal());
	}

	public UUID tableId() { return tableId; }

	/**
	 * Returns the table at the stored position only when its chunk is loaded, the block entity is
	 * a ring table with the same tableId and it is not removed; it ignores binding and suspension,
	 * so cleanup paths can still reach a table that table() rejects.
	 */
	protected RingTableBlockEntity loadedTable() {
		if (!(level() instanceof ServerLevel server) || tablePos==null || tableId==null || !server.hasChunkAt(tablePos)) return null;
		return server.getBlockEntity(tablePos) instanceof RingTableBlockEntity table
				&& tableId.equals(table.tableId()) && !table.isRemoved() ? table : null;
	}

	/**
	 * Stricter than loadedTable: the table must also name this trader and the park data must not
	 * mark it suspended; gameplay paths use this one.
	 */
	public RingTableBlockEntity table() {
		RingTableBlockEntity table = loadedTable();
		return table!=null && table.trader()==this && !ParkData.get((ServerLevel)level()).suspended(tableId) ? table : null;
	}

	public void bind(RingTableBlockEntity table) {
		tableId = table.tableId();
		tablePos = table.getBlockPos().immutable();
		setDespawnDelay(0);
		setPersistenceRequired();
		// Keeps the trader within 8 blocks of the table.
		restrictTo(tablePos, 8);
		setWanderTarget(tablePos);
		offerRevision = Long.MIN_VALUE;
	}

	@Override
	public void aiStep() {
		// Reset every tick so the inherited despawn timer never runs out.
		setDespawnDelay(0);
		super.aiStep();
		if (!(level() instanceof ServerLevel server)) return;
		// The checks below run once every 20 ticks.
		if (tickCount % 20 != 0) return;
		// Returns at once because this entity is replaced by the conversion.
		if (tableId!=null && ParkData.get(server).suspended(tableId)) { revertToWanderingTrader(); return; }
		if (celebrating!=null && (server.getGameTime()>celebrateUntil || celebrationPlayer(server)==null)) cancelCelebration();
		RingTableBlockEntity table = table();
		// On a revision change the offers are rebuilt and, if a player has the ring menu open, its
		// result slot is recomputed and the list resent so the client sees the new offers without
		// reopening.
		if (table!=null && offerRevision!=table.commercialRevision()) {
			refreshOffers();
			if (getTradingPlayer() instanceof ServerPlayer player && player.containerMenu instanceof RingMerchantMenu menu) {
				((MerchantContainer)menu.getSlot(0).container).updateSellItem();
				player.sendMerchantOffers(menu.containerId, getOffers(), 1, 0, false, true);
				menu.broadcastChanges();
			}
		}
	}

	/**
	 * Ignored while a celebration runs or a rocket is still held, so only one rocket is handled at
	 * a time; clearing the wander target and pause lets ServiceGoal start on the next check.
	 */
	public void celebrate(ServerPlayer player) {
		if (celebrating!=null || !celebrationRocket.isEmpty() || player.level()!=level() || !player.isAlive() || player.isSpectator()
				|| table()==null) return;
		celebrating = player.getUUID();
		celebrateUntil = level().getGameTime()+CELEBRATION_TIMEOUT;
		setWanderTarget(null);
		servicePauseUntil = 0;
	}

	/**
	 * Resolves the UUID to a living, non-spectating server player within 32 blocks of the table
	 * centre (squared limit 1024); null here makes callers cancel.
	 */
	private ServerPlayer celebrationPlayer(ServerLevel server) {
		Player player = celebrating==null ? null : server.getPlayerByUUID(celebrating);
		return player instanceof ServerPlayer winner && player.isAlive() && !player.isSpectator() && tablePos!=null
				&& player.distanceToSqr(tablePos.getCenter())<=32*32 ? winner : null;
	}

	/**
	 * A rocket that cannot be put back stays held, and ServiceGoal keeps carrying it to the table
	 * until returnRocket succeeds.
	 */
	private void cancelCelebration() {
		celebrating = null;
		getNavigation().stop();
		returnRocket(loadedTable());
	}

	private void returnRocket(RingTableBlockEntity table) {
		if (celebrationRocket.isEmpty() || table==null) return;
		// First pass merges into a matching stack, second pass uses an empty slot.
		for (int pass=0; pass<2; pass++) for (int slot=0; slot<27; slot++) {
			ItemStack existing = table.getItem(slot);
			// The limit is the lower of the item's and the table's stack limits, so a full stack
			// is skipped in the first pass.
			int limit = Math.min(celebrationRocket.getMaxStackSize(), table.getMaxStackSize(celebrationRocket));
			if (pass==0 && !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, celebrationRocket)
					&& existing.getCount()<limit) {
				// Adds exactly one item, since the held rocket counts as a single rocket.
				existing.grow(1);
				celebrationRocket = ItemStack.EMPTY;
				table.changed();
				return;
			}
			if (pass==1 && existing.isEmpty()) {
				table.setItem(slot, celebrationRocket.copyWithCount(1));
				celebrationRocket = ItemStack.EMPTY;
				table.changed();
				return;
			}
		}
	}

	/**
	 * With no rocket held, it walks to within 3 blocks of the table (squared 9) and takes one;
	 * with a rocket, it walks to within 3 blocks of the player and launches it.
	 */
	private void tickCelebration(ServerLevel server, RingTableBlockEntity table) {
		ServerPlayer player = celebrationPlayer(server);
		if (player==null || server.getGameTime()>celebrateUntil) { cancelCelebration(); return; }
		if (celebrationRocket.isEmpty()) {
			if (distanceToSqr(tablePos.getCenter())>9) { walkTo(tablePos); return; }
			getNavigation().stop();
			celebrationRocket = table.takeFirework();
			// An empty firework supply ends the celebration.
			if (celebrationRocket.isEmpty()) cancelCelebration();
			return;
		}
		if (distanceToSqr(player)>9) { walkTo(player.blockPosition()); return; }
		getNavigation().stop();
		getLookControl().setLookAt(player, 30.0F, 30.0F);
		// Rocket without explosions, so the celebration cannot hurt anyone.
		ItemStack harmless = celebrationRocket.copyWithCount(1);
		harmless.set(DataComponents.FIREWORKS, new Fireworks(1, List.of()));
		FireworkRocketEntity fireworks = new FireworkRocketEntity(server, getX(), getY()+1.2, getZ(), harmless);
		if (!server.addFreshEntity(fireworks)) { cancelCelebration(); return; }
		// Rechecks player, distance and table binding after spawning; on failure the rocket entity
		// is discarded and the held rocket goes back to the table instead of being used.
		if (celebrationPlayer(server)!=player || distanceToSqr(player)>9 || table()!=table) {
			fireworks.discard();
			cancelCelebration();
			return;
		}
		// Applies the same empty explosion list to the item the spawned entity holds.
		fireworks.getItem().set(DataComponents.FIREWORKS, new Fireworks(1, List.of()));
		// The rocket is now spent and the celebration is over.
		celebrationRocket = ItemStack.EMPTY;
		celebrating = null;
		server.sendParticles(ParticleTypes.FIREWORK, getX(), getY()+1.2, getZ(), 24, .7, .6, .7, .08);
		server.playSound(null, blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1.0F, 1.2F);
	}

	/**
	 * Queues only an empty, living frame in this level within 16 blocks of the table (squared 256)
	 * when the queue has room and the frame is not already queued.
	 */
	public void queueRefill(ItemFrame frame, ItemStack original) {
		if (!(level() instanceof ServerLevel server) || frame.level()!=server || original.isEmpty()
				|| refillJobs.size()>=MAX_REFILL_JOBS || refillJobs.containsKey(frame.getUUID())) return;
		RingTableBlockEntity table = table();
		RefillJob job = new RefillJob(frame.getUUID(), frame.getPos().immutable(), original.copyWithCount(1));
		if (table==null || !frame.isAlive() || !frame.getItem().isEmpty() || job.pos().distSqr(table.getBlockPos())>256) return;
		refillJobs.put(job.frame(), job);
		setWanderTarget(null);
		servicePauseUntil = 0;
	}

	/**
	 * A frame qualifies only if it is alive, in this level, has the recorded UUID and position, is
	 * still empty, within 16 blocks of the table, not invulnerable, not tagged protected, has
	 * loaded chunks around it, is not fixed and still survives where it hangs.
	 */
	private boolean validRefillFrame(ServerLevel server, RingTableBlockEntity table, RefillJob job, ItemFrame frame) {
		if (!frame.isAlive() || frame.level()!=server || !frame.getUUID().equals(job.frame())
				|| !frame.getPos().equals(job.pos()) || !frame.getItem().isEmpty()
				|| job.pos().distSqr(table.getBlockPos())>256 || frame.isInvulnerable()
				|| frame.getPersistentData().getBoolean("soldarel:ringtoss_protected")
				|| !RingGame.loadedPath(server, new AABB(job.pos()).inflate(1)))
			return false;
		// The fixed flag is only readable through the frame's save data.
		CompoundTag flags = new CompoundTag();
		frame.addAdditionalSaveData(flags);
		return !flags.getBoolean("Fixed") && frame.survives();
	}

	/**
	 * Unloaded chunks return null but keep the job for later; an entity that is not a frame or
	 * fails validation drops the job.
	 */
	private ItemFrame refillFrame(ServerLevel server, RingTableBlockEntity table, RefillJob job) {
		if (!server.hasChunkAt(job.pos()) || !RingGame.loadedPath(server, new AABB(job.pos()).inflate(1)))
			return null;
		Entity entity = server.getEntity(job.frame());
		if (entity==null) {
			// Drop the job only when the frame's chunk is fully loaded and the frame is still missing.
			if (server.isPositionEntityTicking(job.pos()) && server.areEntitiesLoaded(ChunkPos.asLong(job.pos())))
				refillJobs.remove(job.frame());
			return null;
		}
		if (!(entity instanceof ItemFrame frame) || !validRefillFrame(server, table, job, frame)) {
			refillJobs.remove(job.frame());
			return null;
		}
		return frame;
	}

	/**
	 * Matches item and components in any of the 27 slots; any non-empty count is enough.
	 */
	private boolean hasPrize(RingTableBlockEntity table, ItemStack original) {
		for (int slot=0; slot<27; slot++) {
			ItemStack stock = table.getItem(slot);
			if (!stock.isEmpty() && ItemStack.isSameItemSameComponents(stock, original)) return true;
		}
		return false;
	}

	/**
	 * Steps: requeue a timed-out job, keep the active job while its frame resolves and the prize
	 * is in stock, otherwise take the first queued job that can be done and start its timer, then
	 * walk to within 3 blocks and move one prize into the frame.
	 */
	private void tickRefill(ServerLevel server, RingTableBlockEntity table) {
		long now = server.getGameTime();
		if (activeRefill!=null && now>=refillUntil) {
			// Timed out: move the job to the back of the queue.
			RefillJob old = refillJobs.remove(activeRefill);
			// Re-inserting after removal places the job last in the map's order.
			if (old!=null) refillJobs.put(old.frame(), old);
			activeRefill = null;
			getNavigation().stop();
		}
		RefillJob job = activeRefill==null ? null : refillJobs.get(activeRefill);
		ItemFrame frame = job==null ? null : refillFrame(server, table, job);
		if (frame==null || !hasPrize(table, job.original())) {
			job = null;
			frame = null;
			activeRefill = null;
			// Iterates a copy because refillFrame may remove jobs during the scan.
			for (RefillJob candidate : new ArrayList<>(refillJobs.values())) {
				ItemFrame target = refillFrame(server, table, candidate);
				if (target!=null && hasPrize(table, candidate.original())) { job = candidate; frame = target; break; }
			}
			// No job can be done now, so the goal pauses for 20 ticks.
			if (job==null) { getNavigation().stop(); servicePauseUntil = tickCount+20; return; }
			activeRefill = job.frame();
			refillUntil = now+REFILL_TIMEOUT;
		}
		if (distanceToSqr(frame)>9) { walkTo(job.pos()); return; }
		getNavigation().stop();
		// A failed final check leaves the job queued for a later pass.
		if (table()!=table || !validRefillFrame(server, table, job, frame) || distanceToSqr(frame)>9) return;
		ItemStack prize = table.takePrize(job.original());
		// If the table gives no prize, the job stays queued and is tried again.
		if (prize.isEmpty()) return;
		frame.setItem(prize);
		refillJobs.remove(job.frame());
		activeRefill = null;
	}

	/**
	 * Only navigates into loaded chunks, aiming at the block's horizontal centre at speed 0.8.
	 */
	private void walkTo(BlockPos pos) {
		if (level() instanceof ServerLevel server && server.hasChunkAt(pos))
			getNavigation().moveTo(pos.getX()+.5, pos.getY(), pos.getZ()+.5, .8);
	}

	/**
	 * Claims MOVE and LOOK while there is a celebration, a held rocket or a queued job, the trader
	 * is not trading and the pause has passed.
	 */
	private final class ServiceGoal extends Goal {
		private ServiceGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

		@Override public boolean canUse() {
			return isAlive() && !isTrading() && tickCount>=servicePauseUntil
					&& (celebrating!=null || !celebrationRocket.isEmpty() || !refillJobs.isEmpty());
		}

		@Override public boolean requiresUpdateEveryTick() { return true; }

		@Override public void start() { setWanderTarget(null); }

		@Override public void stop() { getNavigation().stop(); }

		@Override public void tick() {
			// Acts every 10 ticks; refills run only on every second of those passes.
			if (tickCount%10!=0 || !(level() instanceof ServerLevel server)) return;
			RingTableBlockEntity table = table();
			// Without a valid table all chores stop and the goal pauses for 20 ticks.
			if (table==null) {
				if (celebrating!=null) cancelCelebration();
				getNavigation().stop();
				servicePauseUntil = tickCount+20;
				return;
			}
			if (celebrating!=null) { tickCelebration(server, table); return; }
			// A held rocket with no celebration is carried back to the table first.
			if (!celebrationRocket.isEmpty()) {
				if (distanceToSqr(tablePos.getCenter())>9) walkTo(tablePos);
				else {
					returnRocket(table);
					if (!celebrationRocket.isEmpty()) servicePauseUntil = tickCount+20;
				}
				return;
			}
			if (tickCount%20==0) tickRefill(server, table);
		}
	}

	/**
	 * Uses loadedTable because table() already fails once the table is suspended; the rocket is
	 * returned and the menu closed before unbinding and converting, and the converted trader gets
	 * a despawn delay of 48000 ticks, taking any unreturned rocket into its inventory or dropping
	 * it.
	 */
	protected void revertToWanderingTrader() {
		RingTableBlockEntity table = loadedTable();
		cancelCelebration();
		getNavigation().stop();
		if (getTradingPlayer() instanceof ServerPlayer player) player.closeContainer();
		setTradingPlayer(null);
		if (table!=null) table.unbind(getUUID());
		WanderingTrader ordinary = convertTo(EntityType.WANDERING_TRADER, true);
		if (ordinary==null) return;
		ordinary.setDespawnDelay(48000);
		if (!celebrationRocket.isEmpty()) {
			ItemStack extra = ordinary.getInventory().addItem(celebrationRocket.copy());
			if (!extra.isEmpty()) ordinary.spawnAtLocation(extra);
			celebrationRocket = ItemStack.EMPTY;
		}
		refillJobs.clear();
	}

	/**
	 * With trading open, the four default rings are added when allowed and obtainable, using row
	 * -1, price 2 and lot 8, followed by one offer per configured row; a closed or missing table
	 * gives an empty list.
	 */
	protected void refreshOffers() {
		RingTableBlockEntity table=table();
		MerchantOffers next=new MerchantOffers();
		if(table!=null&&table.isTradingOpen()) {
			if(table.allowDefaultTrades())
				for(DeferredItem<RingItem>item:List.of(RingContent.BLUE,RingContent.LIME,RingContent.ORANGE,RingContent.PURPLE))
					if(ItemAvailability.canObtain(item.get()))next.add(new RingOffer(this,-1,2,new ItemStack(item.get()),8));
			for(int row=0;row<table.rows();row++)if(table.configured(row))
				next.add(new RingOffer(this,row,table.price(row),table.template(row),table.lot(row)));
		}
		// With no table the old revision is kept, so offers are rebuilt once a table is valid
		// again.
		if(table!=null)offerRevision=table.commercialRevision();
		offers=next;
	}

	@Override protected void updateTrades() { refreshOffers(); }

	@Override public MerchantOffers getOffers() {
		// Rebuilds lazily on first access or when the table revision has moved on.
		if(offers==null||(table()!=null&&offerRevision!=table().commercialRevision()))refreshOffers();
		return offers;
	}

	@Override public InteractionResult mobInteract(Player player, InteractionHand hand) {
		// The client cannot see the table, so only the server rejects a missing table.
		if(player.isSpectator()||!isAlive()||isTrading()||(table()==null&&!level().isClientSide))return InteractionResult.PASS;
		if(level().isClientSide)return InteractionResult.SUCCESS;
		// table() is non-null here because the server already passed on a missing table.
		if(!table().isTradingOpen()){
			player.displayClientMessage(Component.translatable("message.soldarel.park.closed"),true);
			return InteractionResult.CONSUME;
		}
		MerchantOffers list=getOffers();if(list.isEmpty())return InteractionResult.CONSUME;
		setTradingPlayer(player);
		OptionalInt opened=player.openMenu(new SimpleMenuProvider((id,inv,p)->new RingMerchantMenu(id,inv,this),getDisplayName()));
		if(opened.isPresent()&&player instanceof ServerPlayer server)server.sendMerchantOffers(opened.getAsInt(),list,1,0,false,true);
		else setTradingPlayer(null);
		return InteractionResult.CONSUME;
	}

	@Override public Component getName(){return hasCustomName()?getCustomName():Component.translatable("entity.soldarel.ringtoss_trader");}

	@Override public void die(DamageSource source){
		cancelCelebration();
		RingTableBlockEntity table=loadedTable();
		if(table!=null)table.unbind(getUUID());
		// The held rocket is cleared only if the drop actually spawned.
		if(!celebrationRocket.isEmpty()&&spawnAtLocation(celebrationRocket.copy())!=null)celebrationRocket=ItemStack.EMPTY;
		super.die(source);
	}

	/**
	 * Stores the binding, the held rocket and at most 64 jobs in queue order.
	 */
	@Override public void addAdditionalSaveData(CompoundTag tag){
		super.addAdditionalSaveData(tag);
		if(tableId!=null)tag.putUUID("RingTableId",tableId);
		if(tablePos!=null)tag.putLong("RingTablePos",tablePos.asLong());
		if(!celebrationRocket.isEmpty())tag.put("RingCelebrationRocket",celebrationRocket.saveOptional(registryAccess()));
		ListTag jobs=new ListTag();
		for(RefillJob job:refillJobs.values()){
			if(jobs.size()>=MAX_REFILL_JOBS)break;
			CompoundTag saved=new CompoundTag();
			saved.putUUID("Frame",job.frame());
			saved.putLong("Pos",job.pos().asLong());
			saved.put("Item",job.original().saveOptional(registryAccess()));
			jobs.add(saved);
		}
		tag.put("RingRefillJobs",jobs);
	}

	/**
	 * Resets transient state such as celebration, active refill and pause; a held rocket is kept
	 * only if it is a firework rocket, trimmed to one, and saved jobs are restored only if
	 * complete, non-empty and within 16 blocks of the table, with the first entry winning for each
	 * frame.
	 */
	@Override public void readAdditionalSaveData(CompoundTag tag){
		super.readAdditionalSaveData(tag);
		tableId=tag.hasUUID("RingTableId")?tag.getUUID("RingTableId"):null;
		tablePos=tag.contains("RingTablePos")?BlockPos.of(tag.getLong("RingTablePos")):null;
		offers=null;offerRevision=Long.MIN_VALUE;
		setDespawnDelay(0);setPersistenceRequired();
		if(tablePos!=null)restrictTo(tablePos,8);
		celebrating=null;activeRefill=null;servicePauseUntil=0;
		celebrationRocket=tag.contains("RingCelebrationRocket",Tag.TAG_COMPOUND)
				?ItemStack.parseOptional(registryAccess(),tag.getCompound("RingCelebrationRocket"))
				:ItemStack.EMPTY;
		if(!celebrationRocket.is(Items.FIREWORK_ROCKET))celebrationRocket=ItemStack.EMPTY;
		else celebrationRocket=celebrationRocket.copyWithCount(1);
		refillJobs.clear();
		ListTag jobs=tag.getList("RingRefillJobs",Tag.TAG_COMPOUND);
		for(int i=0;i<Math.min(jobs.size(),MAX_REFILL_JOBS);i++){
			CompoundTag saved=jobs.getCompound(i);
			if(!saved.hasUUID("Frame")||!saved.contains("Pos",Tag.TAG_LONG)||!saved.contains("Item",Tag.TAG_COMPOUND))continue;
			ItemStack original=ItemStack.parseOptional(registryAccess(),saved.getCompound("Item"));
			BlockPos pos=BlockPos.of(saved.getLong("Pos"));
			if(!original.isEmpty()&&tablePos!=null&&pos.distSqr(tablePos)<=256)
				refillJobs.putIfAbsent(saved.getUUID("Frame"),new RefillJob(saved.getUUID("Frame"),pos,original.copyWithCount(1)));
		}
	}
}
