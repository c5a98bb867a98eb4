/*
 * Lets a player in a vermin morph who wears the necklace burrow into a host block, mine it out
 * from inside, and step out again. Right-clicking an eligible block with an empty main hand starts
 * a Session, stored in a static map keyed by player UUID. Each server tick then pins the player
 * inside the block with physics and gravity off. Client input switches mining on or off; mining
 * adds progress kept in VerminBurrowData until the host becomes the burrow block and drops its
 * loot. Endermite morphs can hop to face-adjacent blocks with transfer(). Exit restores the saved
 * flags and moves the player to the nearest safe standing spot, and event handlers end or repair
 * sessions and crack overlays when the world changes.
 */
package com.soldarel.content.vermin;

import com.soldarel.content.lasso.LassoManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.InfestedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "soldarel")
public final class VerminBurrow {
	/**
	 * eligible() accepts only blocks in this tag, and only when they pass its other checks.
	 */
	public static final TagKey<Block> HOSTS = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("soldarel", "vermin_hosts"));
	/**
	 * Key of a compound in the player's persistent data holding Dimension, Host, X/Y/Z and
	 * Gravity. exit() removes it; login() acts on it only if it is still there.
	 */
	private static final String RETURN = "soldarel:vermin_burrow_return";
	/**
	 * Server-side burrow state; a player is burrowing exactly while their UUID is a key here.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	// Set while a synthetic right-click is posted during a transfer, so use() ignores it.
	private static final ThreadLocal<Boolean> TRANSFER_CHECK = new ThreadLocal<>();
	/**
	 * Holds the values exit() must restore (gravity holds the isNoGravity flag, physics holds
	 * noPhysics, plus the selected hotbar slot and the outside position). inputAt starts at -100
	 * so tick() will not mine before the first input. transferAt of Long.MIN_VALUE means no
	 * transfer yet, so the cooldown check is skipped.
	 */
	private static final class Session { final ResourceLocation dimension; final BlockPos pos; final BlockState host; final Vec3 outside; final boolean gravity; final boolean physics; final int selected; boolean mining; boolean complete; long inputAt = -100L; long transferAt = Long.MIN_VALUE;
		/**
		 * Snapshots the player before enter() turns on noPhysics and noGravity; creating it later
		 * would make exit() restore the burrow flags.
		 */
		Session(ServerPlayer p, BlockPos pos, BlockState host){dimension=p.level().dimension().location();this.pos=pos.immutable();this.host=host;outside=p.position();gravity=p.isNoGravity();physics=p.noPhysics;selected=p.getInventory().selected;}
		/**
		 * Copies the restore values from the first session, so one exit after several hops still
		 * restores the pre-burrow state. mining and inputAt reset, so mining stops until fresh
		 * input arrives.
		 */
		Session(Session original, BlockPos pos, BlockState host, long now){dimension=original.dimension;this.pos=pos.immutable();this.host=host;outside=original.outside;gravity=original.gravity;physics=original.physics;selected=original.selected;transferAt=now;}
	}

	public static boolean active(Player player) { return player != null && SESSIONS.containsKey(player.getUUID()); }
	@Nullable public static BlockPos position(Player player) { Session s=SESSIONS.get(player.getUUID()); return s == null ? null : s.pos; }
	/**
	 * Uses getChunkNow, which looks only at chunks already loaded and never loads one. The shift
	 * turns block coordinates into chunk coordinates, e.g. x = -17 gives chunk -2.
	 */
	public static boolean loaded(ServerLevel level, BlockPos pos) { return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null; }
	/**
	 * The host must be loaded, in HOSTS, without a block entity, not already infested, breakable
	 * (destroy speed not negative), free of fluid such as water in a waterlogged block, and a
	 * full-cube collider.
	 */
	public static boolean eligible(Level level, BlockPos pos) {
		if (level instanceof ServerLevel server ? !loaded(server, pos) : !level.hasChunkAt(pos)) return false;
		BlockState s = level.getBlockState(pos);
		return s.is(HOSTS) && !s.hasBlockEntity() && !(s.getBlock() instanceof InfestedBlock) && !(s.getBlock() instanceof VerminInfestedBlock) && s.getDestroySpeed(level, pos) >= 0.0F && s.getFluidState().isEmpty() && Block.isShapeFullBlock(s.getCollisionShape(level, pos));
	}
	/**
	 * Squared distance from the feet to the block's box; 0 when inside it, so the feet must be
	 * within about one block of the surface.
	 */
	public static boolean inRange(Player player, BlockPos pos) { return new AABB(pos).distanceToSqr(player.position()) <= 1.0001; }

	/**
	 * Lowest priority lets other listeners act first. A listener that cancels the event earlier
	 * keeps it from reaching this method.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void use(PlayerInteractEvent.RightClickBlock event) {
		// Skips the synthetic click that transfer() posts only to ask other listeners for
		// permission.
		if (Boolean.TRUE.equals(TRANSFER_CHECK.get())) return;
		if (event.getHand()!=InteractionHand.MAIN_HAND || !event.getItemStack().isEmpty() || !(event.getEntity() instanceof ServerPlayer p) || !VerminMorph.active(p)) return;
		// While burrowing, every empty-hand main-hand right click is consumed, so nothing is used
		// from inside the block.
		if (active(p)) { event.setCanceled(true); event.setCancellationResult(InteractionResult.CONSUME); return; }
		if (enter(p,event.getPos())) { event.setCanceled(true); event.setCancellationResult(InteractionResult.CONSUME); }
	}

	/**
	 * Client side returns nothing because SESSIONS is only filled on the server.
	 */
	public static List<BlockPos> adjacentTargets(Player player) {
		if (player.level().isClientSide) return List.of();
		Session session = SESSIONS.get(player.getUUID());
		return session == null ? List.of() : adjacentTargets(player, session.pos);
	}

	/**
	 * Only an endermite morph gets targets. Each of the six neighbours is kept if eligible,
	 * interactable and not occupied by another session in the same dimension. The result is an
	 * immutable list.
	 */
	public static List<BlockPos> adjacentTargets(Player player, BlockPos origin) {
		if (!player.isAlive() || player.isSpectator() || !player.mayBuild() || !player.getMainHandItem().isEmpty() || !VerminMorph.endermite(player) || !VerminNecklaceContent.worn(player)) return List.of();
		Level level = player.level();
		ArrayList<BlockPos> result = new ArrayList<>(6);
		for (Direction direction : Direction.values()) {
			BlockPos at = origin.relative(direction);
			if (!eligible(level, at) || !level.mayInteract(player, at)) continue;
			if (!level.isClientSide && SESSIONS.values().stream().anyMatch(s -> s.dimension.equals(level.dimension().location()) && s.pos.equals(at))) continue;
			result.add(at);
		}
		return List.copyOf(result);
	}

	/**
	 * A hop needs a live, unfinished session in this dimension whose host is loaded and unchanged.
	 * The player must be within 8 blocks of the anchor (64 is 8 squared), not riding, sleeping or
	 * lasso-bound, and at least 4 ticks past the last hop. The target must be face-adjacent and
	 * valid.
	 */
	public static boolean transfer(ServerPlayer player, BlockPos target) {
		Session old = SESSIONS.get(player.getUUID());
		ServerLevel level = player.serverLevel(); long now = level.getGameTime();
		if (old == null || old.complete || !old.dimension.equals(level.dimension().location()) || !loaded(level, old.pos)
			|| !level.getBlockState(old.pos).equals(old.host) || player.distanceToSqr(anchor(player, old.pos)) > 64.0
			|| player.isPassenger() || player.isSleeping() || LassoManager.isBound(player)
			|| (old.transferAt != Long.MIN_VALUE && now - old.transferAt < 4L)
			|| old.pos.distManhattan(target) != 1 || !adjacentTargets(player, old.pos).contains(target)) return false;
		// The hit face points from target back toward the old block; with the old block one above,
		// the delta (0,1,0) gives UP.
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(target), Direction.getNearest(old.pos.getX()-target.getX(), old.pos.getY()-target.getY(), old.pos.getZ()-target.getZ()), target, false);
		PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, target, hit);
		// The previous flag is restored in finally, so a nested transfer or an exception leaves
		// the thread flag as it was.
		Boolean previous = TRANSFER_CHECK.get(); TRANSFER_CHECK.set(true);
		try { NeoForge.EVENT_BUS.post(event); } finally {
			if (previous == null) TRANSFER_CHECK.remove(); else TRANSFER_CHECK.set(previous);
		}
		// Listeners may have denied the click, ended or replaced the session, moved the player or
		// changed blocks, so everything is checked again before committing.
		if (event.isCanceled() || event.getUseBlock() == TriState.FALSE || SESSIONS.get(player.getUUID()) != old
			|| player.serverLevel() != level || !level.getBlockState(old.pos).equals(old.host)
			|| !adjacentTargets(player, old.pos).contains(target)) return false;
		// A null progress aborts before the session is swapped, leaving the player in the old
		// block.
		VerminBurrowData.Progress progress = VerminBurrowData.get(level).begin(target, level.getBlockState(target));
		if (progress == null) return false;
		Session next = new Session(old, target, level.getBlockState(target), now); SESSIONS.put(player.getUUID(), next);
		// Points the return tag's Host at the new block, so login() searches around it.
		player.getPersistentData().getCompound(RETURN).putLong("Host", target.asLong());
		// Velocity and fall distance are cleared before teleporting. resetPosition makes the
		// connection accept the new spot as the last known good position.
		Vec3 destination = anchor(player, target); player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0; player.connection.teleport(destination.x, destination.y, destination.z, player.getYRot(), player.getXRot(), EnumSet.of(RelativeMovement.Y_ROT, RelativeMovement.X_ROT)); player.connection.resetPosition();
		VerminBurrowPayload.state(player,target,true,next.selected); player.displayClientMessage(activeHint(player),true);
		// Shows cracks already saved for this block from earlier mining.
		if (progress.amount > 0.0F) VerminBurrowPayload.crack(level,target,progress,progress.stage());
		for (BlockPos at : List.of(old.pos, target)) level.sendParticles(ParticleTypes.PORTAL,at.getX()+.5,at.getY()+.5,at.getZ()+.5,24,.5,.4,.5,.06);
		level.playSound(null,target,SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,.8F,1.2F);
		return true;
	}

	private static Component activeHint(Player player) { return Component.translatable(VerminMorph.endermite(player) ? "message.soldarel.vermin_burrow.endermite" : "message.soldarel.vermin_burrow.active"); }

	/**
	 * The entry guard also rejects a block already held by any other session in the same
	 * dimension.
	 */
	public static boolean enter(ServerPlayer p, BlockPos pos) {
		ServerLevel level=p.serverLevel();
		if(active(p)||!p.isAlive()||p.isSpectator()||!p.getMainHandItem().isEmpty()||!VerminMorph.active(p)||!VerminNecklaceContent.worn(p)||!eligible(level,pos)||!level.mayInteract(p,pos)||!p.mayBuild()||p.isPassenger()||p.isSleeping()||LassoManager.isBound(p)||!inRange(p,pos)||SESSIONS.values().stream().anyMatch(s->s.dimension.equals(level.dimension().location())&&s.pos.equals(pos))) return false;
		// A collider-only ray from the eyes to the block centre must hit this very block, so a
		// player cannot enter through another block.
		Vec3 eye=p.getEyePosition(); BlockHitResult hit=level.clip(new ClipContext(eye,Vec3.atCenterOf(pos),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));
		if(hit.getType()!=HitResult.Type.BLOCK||!hit.getBlockPos().equals(pos)) return false;
		VerminBurrowData data=VerminBurrowData.get(level); VerminBurrowData.Progress progress=data.begin(pos,level.getBlockState(pos));
		if(progress==null) return false;
		Session s=new Session(p,pos,level.getBlockState(pos)); SESSIONS.put(p.getUUID(),s);
		CompoundTag tag=new CompoundTag(); tag.putString("Dimension",s.dimension.toString()); tag.putLong("Host",s.pos.asLong()); tag.putDouble("X",s.outside.x); tag.putDouble("Y",s.outside.y); tag.putDouble("Z",s.outside.z); tag.putBoolean("Gravity",s.gravity); p.getPersistentData().put(RETURN,tag);
		// Closes any open menu and stops item use, so neither continues while inside.
		p.closeContainer(); p.stopUsingItem();
		// noPhysics keeps the full-cube host from pushing the player out.
		p.noPhysics=true; p.setNoGravity(true); Vec3 anchor=anchor(p,pos); p.connection.teleport(anchor.x,anchor.y,anchor.z,p.getYRot(),p.getXRot());
		VerminBurrowPayload.state(p,pos,true,s.selected); if(progress.amount>0.0F) VerminBurrowPayload.crack(level,pos,progress,progress.stage()); p.displayClientMessage(activeHint(p),true); level.playSound(null,pos,SoundEvents.SILVERFISH_AMBIENT,SoundSource.PLAYERS,.55F,.75F);
		return true;
	}
	/**
	 * Lowers the block centre by half the bounding-box height so the body is centred; a 0.4-tall
	 * box in a block at y=64 gives feet at 64.3.
	 */
	private static Vec3 anchor(Player p,BlockPos pos){ return Vec3.atCenterOf(pos).add(0,-p.getBbHeight()/2.0F,0); }
	/**
	 * An exit request ends the session at once. Otherwise only the first input per game tick
	 * counts, and inputAt records it for tick()'s freshness test.
	 */
	public static void input(ServerPlayer p,boolean mining,boolean exit){Session s=SESSIONS.get(p.getUUID()); if(s==null)return; if(exit){exit(p);return;} long now=p.serverLevel().getGameTime(); if(s.inputAt==now)return; s.inputAt=now; s.mining=mining;}
	/**
	 * Runs after the player's own tick, so the pinning below overrides whatever movement that tick
	 * applied.
	 */
	@SubscribeEvent(priority=EventPriority.LOWEST) public static void tick(PlayerTickEvent.Post e){ if(!(e.getEntity() instanceof ServerPlayer p))return; Session s=SESSIONS.get(p.getUUID()); if(s==null)return; ServerLevel level=p.serverLevel();
		if(!p.isAlive()||p.isSpectator()||!VerminMorph.active(p)||!VerminNecklaceContent.worn(p)||!s.dimension.equals(level.dimension().location())||!loaded(level,s.pos)||!p.getMainHandItem().isEmpty()||LassoManager.isBound(p)||p.distanceToSqr(anchor(p,s.pos))>64){ exit(p); return; }
		// After completion the burrow block entity must still hold the same host; before it, the
		// block state must still equal the host. A mismatch exits and clears stored progress.
		if(s.complete?!(level.getBlockEntity(s.pos) instanceof VerminInfestedBlockEntity be&&be.host().equals(s.host)):!level.getBlockState(s.pos).equals(s.host)){ exit(p); invalidate(level,s.pos); return; }
		// Re-pins the player every tick, forces the hotbar slot saved at entry, and closes any
		// menu other than the player inventory.
		p.noPhysics=true; p.setNoGravity(true); p.setDeltaMovement(Vec3.ZERO); p.fallDistance=0; p.setPos(anchor(p,s.pos)); p.setOnGround(true); p.getInventory().selected=s.selected; if(p.containerMenu!=p.inventoryMenu) p.closeContainer();
		// The hint and particles repeat every 20 ticks and the sound every 40. Mining only
		// advances while input is at most 10 ticks old, so it stops when the client goes quiet.
		long now=level.getGameTime(); if(now%20==0){ p.displayClientMessage(activeHint(p),true); level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,s.host),s.pos.getX()+.5,s.pos.getY()+.55,s.pos.getZ()+.5,5,.54,.35,.54,.015);} if(now%40==0) level.playSound(null,s.pos,SoundEvents.SILVERFISH_STEP,SoundSource.PLAYERS,.45F,.8F); if(!s.complete&&s.mining&&now-s.inputAt<=10L) mine(p,s); }
	/**
	 * Each tick adds the host's destroy progress for the empty-handed player, multiplied by 2 + e²
	 * for necklace efficiency e (e = 2 gives 6), capped at 1. Each fifth reached feeds 2 food at
	 * 0.5 saturation once; paid tracks fifths already fed, and 1e-6 keeps e.g. 0.6×5 from rounding
	 * down to 2. The crack payload goes out when the stage changes or every 20 ticks.
	 */
	private static void mine(ServerPlayer p,Session s){ ServerLevel level=p.serverLevel(); VerminBurrowData data=VerminBurrowData.get(level); VerminBurrowData.Progress progress=data.begin(s.pos,s.host); if(progress==null){exit(p);return;} int oldStage=progress.stage(); float step=s.host.getDestroyProgress(p,level,s.pos); if(!Float.isFinite(step)||step<=0.0F) return; int efficiency=VerminNecklaceEnchantments.efficiency(p); if(efficiency>0) step*=1.0F+efficiency*(float)efficiency+1.0F; progress.amount=Math.min(1.0F,progress.amount+step); int milestone=Math.min(5,(int)(progress.amount*5.0F+1.0E-6F)); while(progress.paid<milestone){progress.paid++; p.getFoodData().eat(2,.5F);} data.setDirty(); level.destroyBlockProgress(progress.crackId,s.pos,progress.stage()); if(oldStage!=progress.stage()||level.getGameTime()%20==0) VerminBurrowPayload.crack(level,s.pos,progress,progress.stage()); if(progress.amount<1.0F) return;
		// Completion posts a BreakEvent so other listeners can veto. A veto or lost build rights
		// exits and leaves the progress stored.
		BlockEvent.BreakEvent event=new BlockEvent.BreakEvent(level,s.pos,s.host,p); NeoForge.EVENT_BUS.post(event); if(event.isCanceled()||!level.mayInteract(p,s.pos)||!p.mayBuild()){exit(p);return;}
		// Drops are rolled as if by a netherite pickaxe carrying the necklace's fortune level.
		ItemStack tool=new ItemStack(Items.NETHERITE_PICKAXE); int fortune=VerminNecklaceEnchantments.fortune(p); int impaling=VerminNecklaceEnchantments.impaling(p);
		if(fortune>0) tool.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.FORTUNE),fortune);
		// Flag 3 updates neighbours and sends the change to clients. If the block cannot be set,
		// the player exits with progress kept.
		if(!level.setBlock(s.pos,VerminBurrowContent.BLOCK.get().defaultBlockState(),3)){exit(p);return;}
		// The facade remembers its host and impaling level. Stored progress is cleared, then the
		// host's loot drops, break effects play and the mined stat rises before exiting.
		if(level.getBlockEntity(s.pos) instanceof VerminInfestedBlockEntity be){be.impalingLevel(impaling);be.host(s.host);s.complete=true;invalidate(level,s.pos);Block.dropResources(s.host,level,s.pos,null,p,tool);level.levelEvent(2001,s.pos,Block.getId(s.host));p.awardStat(Stats.BLOCK_MINED.get(s.host.getBlock()));exit(p);}else throw new IllegalStateException("Missing burrow facade"); }
	/**
	 * The session is removed first, so repeated calls return early. A record with zero progress is
	 * dropped, so entering without mining leaves nothing saved. The teleport out is skipped when
	 * the player is dead or in another dimension.
	 */
	public static void exit(ServerPlayer p){Session s=SESSIONS.remove(p.getUUID());if(s==null)return;p.noPhysics=s.physics;p.setNoGravity(s.gravity);p.setDeltaMovement(Vec3.ZERO);p.fallDistance=0;p.getPersistentData().remove(RETURN); if(p.level().dimension().location().equals(s.dimension)){VerminBurrowData data=VerminBurrowData.get(p.serverLevel()); VerminBurrowData.Progress progress=data.find(s.pos); if(progress!=null&&progress.amount<=0.0F) data.remove(s.pos);} if(p.serverLevel().dimension().location().equals(s.dimension)&&p.isAlive()){Vec3 target=exitPosition(p,s.pos,s.outside);p.connection.teleport(target.x,target.y,target.z,p.getYRot(),p.getXRot());p.connection.resetPosition();}VerminBurrowPayload.state(p,s.pos,false,s.selected);p.displayClientMessage(Component.empty(),true);}
	/**
	 * The box must sit inside build height, the world border and loaded chunks. Nothing within 0.1
	 * sideways or 0.06 below may hold fluid or a hazard. The spot must be free of collisions and
	 * have solid footing within 0.06 below.
	 */
	private static boolean fits(ServerPlayer p,Vec3 feet){ServerLevel level=p.serverLevel();AABB box=p.getDimensions(p.getPose()).makeBoundingBox(feet).deflate(1.0E-7);if(box.minY<level.getMinBuildHeight()||box.maxY>level.getMaxBuildHeight()||!level.getWorldBorder().isWithinBounds(box)||!loadedArea(level,box.inflate(1.000001)))return false;AABB contact=box.inflate(.1,.001,.1).expandTowards(0,-.06,0);for(BlockPos pos:BlockPos.betweenClosed(BlockPos.containing(contact.minX,contact.minY,contact.minZ),BlockPos.containing(contact.maxX,contact.maxY,contact.maxZ))){BlockState state=level.getBlockState(pos);if(!state.getFluidState().isEmpty()||hazard(state))return false;}return level.noCollision(p,box)&&!level.noBlockCollision(p,box.move(0,-.06,0));}
	private static boolean loadedArea(ServerLevel level,AABB box){for(int x=Mth.floor(box.minX)>>4;x<=Mth.floor(box.maxX)>>4;x++)for(int z=Mth.floor(box.minZ)>>4;z<=Mth.floor(box.maxZ)>>4;z++)if(level.getChunkSource().getChunkNow(x,z)==null)return false;return true;}
	/**
	 * && binds tighter than ||, so only lit campfires count as hazards.
	 */
	private static boolean hazard(BlockState state){return state.is(BlockTags.FIRE)||state.is(Blocks.CACTUS)||state.is(Blocks.MAGMA_BLOCK)||state.is(Blocks.CAMPFIRE)&&state.getValue(CampfireBlock.LIT)||state.is(Blocks.SOUL_CAMPFIRE)&&state.getValue(CampfireBlock.LIT)||state.is(Blocks.SWEET_BERRY_BUSH)||state.is(Blocks.WITHER_ROSE)||state.is(Blocks.POWDER_SNOW)||state.is(Blocks.POINTED_DRIPSTONE);}
	/**
	 * Scans floors from 4 blocks out sideways and 9 below to 3 above the host, standing on the top
	 * of each floor's collision shape. The closest spot that fits wins; equal distances keep the
	 * earlier one. With the host at (0,64,0), floor (0,62,0) gives feet (0.5,63,0.5) at squared
	 * distance 2.25. With no spot, the saved outside position is used.
	 */
	private static Vec3 exitPosition(ServerPlayer p,BlockPos host,Vec3 outside){ServerLevel level=p.serverLevel();Vec3 center=Vec3.atCenterOf(host);Vec3 nearest=null;double distance=Double.POSITIVE_INFINITY;for(int x=-4;x<=4;x++)for(int y=-8;y<=4;y++)for(int z=-4;z<=4;z++){BlockPos floor=host.offset(x,y-1,z);if(level.isOutsideBuildHeight(floor)||!loadedArea(level,new AABB(floor).inflate(1.000001)))continue;VoxelShape shape=level.getBlockState(floor).getCollisionShape(level,floor);if(shape.isEmpty())continue;Vec3 feet=new Vec3(floor.getX()+.5,floor.getY()+shape.max(Direction.Axis.Y),floor.getZ()+.5);double candidate=feet.distanceToSqr(center);if(candidate<distance&&fits(p,feet)){nearest=feet;distance=candidate;}}return nearest!=null?nearest:outside;}
	/**
	 * Stage -1 removes the crack both from the world's break overlay and from clients that got it
	 * by payload.
	 */
	public static void invalidate(ServerLevel level,BlockPos pos){VerminBurrowData.Progress progress=VerminBurrowData.get(level).remove(pos);if(progress!=null){level.destroyBlockProgress(progress.crackId,pos,-1);VerminBurrowPayload.crack(level,pos,progress,-1);}}
	/**
	 * When a chunk reaches a player, its saved cracks go out in one payload. Entries whose chunk
	 * is unloaded or whose block changed are dropped instead.
	 */
	@SubscribeEvent public static void sent(ChunkWatchEvent.Sent e){ServerLevel level=e.getLevel();VerminBurrowData data=VerminBurrowData.get(level);ArrayList<VerminBurrowPayload.Crack>cracks=new ArrayList<>();for(Map.Entry<BlockPos,VerminBurrowData.Progress>entry:data.inChunk(e.getPos())){BlockPos pos=entry.getKey();VerminBurrowData.Progress p=entry.getValue();if(!loaded(level,pos)||!level.getBlockState(pos).equals(p.state)){invalidate(level,pos);continue;}cracks.add(new VerminBurrowPayload.Crack(pos,Block.getId(p.state),p.crackId,p.stage()));}if(!cracks.isEmpty())PacketDistributor.sendToPlayer(e.getPlayer(),new VerminBurrowPayload.Cracks(level.dimension().location(),List.copyOf(cracks)),new CustomPacketPayload[0]);}
	/**
	 * Breaks by burrowing players are ignored, so mine()'s own BreakEvent does not clear its
	 * progress first.
	 */
	@SubscribeEvent(priority=EventPriority.LOWEST) public static void broken(BlockEvent.BreakEvent e){if(!e.isCanceled()&&e.getLevel() instanceof ServerLevel l&&!active(e.getPlayer()))invalidate(l,e.getPos());}
	@SubscribeEvent public static void placed(BlockEvent.EntityPlaceEvent e){if(!e.isCanceled()&&e.getLevel() instanceof ServerLevel l)invalidate(l,e.getPos());}
	/**
	 * Cancels suffocation damage, since the player sits inside a full block.
	 */
	@SubscribeEvent public static void damaged(LivingIncomingDamageEvent e){if(e.getEntity() instanceof Player p&&active(p)&&e.getSource().is(DamageTypes.IN_WALL))e.setCanceled(true);}
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity() instanceof ServerPlayer p)exit(p);}
	/**
	 * The player is already in the new dimension here, so exit() skips the teleport and the
	 * progress cleanup.
	 */
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity() instanceof ServerPlayer p)exit(p);}
	@SubscribeEvent public static void death(LivingDeathEvent e){if(e.getEntity() instanceof ServerPlayer p)exit(p);}
	/**
	 * A return tag is only left if exit() did not run. The gravity flag is restored and physics
	 * turned on. The player is moved near the saved host (or the current block if Host is missing)
	 * only when the saved dimension matches and the coordinates are finite.
	 */
	@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(!(e.getEntity() instanceof ServerPlayer p)||!p.getPersistentData().contains(RETURN))return;CompoundTag n=p.getPersistentData().getCompound(RETURN);p.setNoGravity(n.getBoolean("Gravity"));p.noPhysics=false;ResourceLocation dim=ResourceLocation.tryParse(n.getString("Dimension"));Vec3 target=new Vec3(n.getDouble("X"),n.getDouble("Y"),n.getDouble("Z"));if(dim!=null&&dim.equals(p.level().dimension().location())&&Double.isFinite(target.lengthSqr())){target=exitPosition(p,n.contains("Host",Tag.TAG_LONG)?BlockPos.of(n.getLong("Host")):p.blockPosition(),target);p.connection.teleport(target.x,target.y,target.z,p.getYRot(),p.getXRot());p.connection.resetPosition();}p.getPersistentData().remove(RETURN);}
	/**
	 * A client that starts seeing a burrowing player learns of the burrow at once.
	 */
	@SubscribeEvent public static void tracking(PlayerEvent.StartTracking e){if(e.getEntity() instanceof ServerPlayer viewer&&e.getTarget() instanceof ServerPlayer p){Session s=SESSIONS.get(p.getUUID());if(s!=null)PacketDistributor.sendToPlayer(viewer,new VerminBurrowPayload.State(s.dimension,p.getId(),p.getUUID(),s.pos,true,s.selected),new CustomPacketPayload[0]);}}
	/**
	 * Exits every online player so flags come back and return tags are removed before shutdown,
	 * then drops any leftover sessions.
	 */
	@SubscribeEvent public static void stopping(ServerStoppingEvent e){for(ServerPlayer p:e.getServer().getPlayerList().getPlayers())exit(p);SESSIONS.clear();}
	/**
	 * Clears once more, so no session carries into a later server in the same process.
	 */
	@SubscribeEvent public static void stopped(ServerStoppedEvent e){SESSIONS.clear();}
	private VerminBurrow() {}
}
