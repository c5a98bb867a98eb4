/*
 * Lets an anvil combine a tool with the jade foot item to add a level-1 custom fortune (tools) or
 * looting (weapons) enchantment, and while that stack's charge is ready, raises the vanilla
 * Fortune or Looting level read from it to 20. The charge is a READY_AT game time stored on the
 * stack: a kill or a qualifying block drop spends it, and after 200 ticks playerTick clears it and
 * notifies the player. levels reads readiness and MINING_BATCHES, and blockDrops writes them. A
 * fresh block drop therefore opens a batch that keeps Fortune boosted for later drops from the
 * same tool. The batch ends after 40 idle ticks or when the player starts a new left click,
 * right-clicks, logs out or the server stops. On the server, game time comes from the overworld,
 * so charges agree across dimensions.
 */
package com.soldarel.content.jaderabbit;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;
import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@EventBusSubscriber(modid="soldarel")
public final class JadeUltimateEnchantment {
  public static final ResourceKey<Enchantment> FORTUNE=key("ultimate_fortune");
  public static final ResourceKey<Enchantment> LOOTING=key("ultimate_looting");
  /**
   * RECHARGE_TICKS is 200 ticks, ten seconds at 20 ticks per second; EFFECTIVE_LEVEL is the
   * vanilla level applied while charged.
   */
  public static final int RECHARGE_TICKS=20*10, EFFECTIVE_LEVEL=20;
  /**
   * A batch lapses 40 ticks after its last drop; miningBatchActive and pruneMiningBatches both use
   * this bound.
   */
  private static final int MINING_BATCH_IDLE_TICKS=20*2;

  // Keeps the fortune boost alive for consecutive drops mined with one charge, keyed by tool id
  private record MiningBatch(MinecraftServer server,UUID player,ResourceKey<Level> dimension,long lastDropTick){}
  /**
   * Keyed by the stack's ID string, so there is one batch per tool; the map is static, so each
   * batch stores its server and is ignored or removed once that server no longer matches.
   */
  private static final Map<String,MiningBatch> MINING_BATCHES=new ConcurrentHashMap<>();
  /**
   * Game time at which the charge is ready again; absent or 0 means ready, and it is synced to
   * clients so remaining can be computed there too.
   */
  public static final DeferredHolder<DataComponentType<?>,DataComponentType<Long>> READY_AT=
      Soldarel.DATA_COMPONENTS.register("jade_ultimate_ready_at", ()->DataComponentType.<Long>builder().persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG).build());
  /**
   * Random UUID string naming one enhanced tool; it keys MINING_BATCHES and lets blockDrops pair
   * the event's tool with the main-hand stack.
   */
  public static final DeferredHolder<DataComponentType<?>,DataComponentType<String>> ID=
      Soldarel.DATA_COMPONENTS.register("jade_ultimate_id", ()->DataComponentType.<String>builder().persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build());

  private static ResourceKey<Enchantment> key(String path){return ResourceKey.create(Registries.ENCHANTMENT, Soldarel.id(path));}
  public static void init(){}
  /**
   * Scans the stored enchantments by key, so no registry lookup is needed; a level of 0 counts as
   * absent.
   */
  public static boolean has(ItemStack stack,ResourceKey<Enchantment> enchantment){
    for(var e:stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) if(e.getKey().is(enchantment)&&e.getIntValue()>0) return true;
    return false;
  }
  public static boolean enhanced(ItemStack stack){return has(stack,FORTUNE)||has(stack,LOOTING);}
  public static boolean hasSilkTouch(ItemStack stack,Level level){return stack.getEnchantmentLevel(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH))>0;}
  public static boolean weapon(ItemStack stack){return stack.is(ItemTags.WEAPON_ENCHANTABLE)||stack.getItem() instanceof ProjectileWeaponItem||stack.getItem() instanceof TridentItem;}
  /**
   * Weapon-tagged items, projectile weapons and tridents get looting; every other item gets
   * fortune.
   */
  public static ResourceKey<Enchantment> kind(ItemStack stack){return weapon(stack)?LOOTING:FORTUNE;}
  /**
   * On the server the overworld clock is used, so READY_AT means the same in every dimension; a
   * client only has its own level's time.
   */
  public static long now(Level level){return level.isClientSide?level.getGameTime():level.getServer().overworld().getGameTime();}
  /**
   * Example: READY_AT 1200 at time 1050 gives 150; an unset value (0) at time 5000 gives -5000,
   * clamped to 0, so ready. The upper clamp caps the wait at 200 if the stored time lies further
   * ahead.
   */
  public static long remaining(ItemStack stack,Level level){return Math.clamp(stack.getOrDefault(READY_AT.get(),0L)-now(level),0,RECHARGE_TICKS);}
  public static boolean ready(ItemStack stack,Level level){return remaining(stack,level)==0;}
  public static void chargeUsed(ItemStack stack,Level level){stack.set(READY_AT.get(),now(level)+RECHARGE_TICKS);}
  public static boolean fortuneTarget(BlockState state){Block block=state.getBlock();return state.is(Tags.Blocks.ORES)||state.is(BlockTags.CROPS)||block instanceof CropBlock||block instanceof NetherWartBlock||block instanceof CocoaBlock||block instanceof SweetBerryBushBlock||block instanceof SugarCaneBlock||block instanceof StemBlock;}
  private static void activation(ServerLevel level,double x,double y,double z,boolean sound){level.sendParticles(ParticleTypes.HAPPY_VILLAGER,x,y,z,14,.3,.3,.3,.035);if(sound)level.playSound(null,x,y,z,SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,.8f,1.35f);}
  /**
   * Sets level 1 of the kind-appropriate custom enchantment, keeps any existing ID so batch and
   * same-tool checks stay valid, and removes JadeFootBinding's durability component.
   */
  public static void enhance(ItemStack stack,Level level){Holder.Reference<Enchantment> enchantment=level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(kind(stack));EnchantmentHelper.updateEnchantments(stack,map->map.set(enchantment,1));if(!stack.has(ID.get()))stack.set(ID.get(),UUID.randomUUID().toString());stack.remove(JadeFootBinding.DURABILITY.get());}
  /**
   * Server side only; playerTick calls this for every inventory slot, so a qualifying bound tool
   * is converted on the next scan.
   */
  public static void migrate(ItemStack stack,Level level){if(!level.isClientSide&&JadeFootBinding.remaining(stack)>0&&JadeFootBinding.tool(stack))enhance(stack,level);}

  /**
   * Cancels when the jade foot cannot be obtained, or the left item is not a JadeFootBinding tool,
   * is already enhanced or has Silk Touch. A blank name clears the custom name, a changed one sets
   * it, and an unchanged one keeps the copied name. Cost is one jade foot and 1 level.
   */
  @SubscribeEvent public static void anvil(AnvilUpdateEvent event){if(!event.getRight().is(JadeRelics.JADE_FOOT.get()))return;if(!ItemAvailability.canObtain(JadeRelics.JADE_FOOT.get())||!JadeFootBinding.tool(event.getLeft())||enhanced(event.getLeft())||hasSilkTouch(event.getLeft(),event.getPlayer().level())){event.setCanceled(true);return;}ItemStack result=event.getLeft().copyWithCount(1);enhance(result,event.getPlayer().level());String name=event.getName();if(name!=null){if(name.isBlank())result.remove(DataComponents.CUSTOM_NAME);else if(!name.equals(event.getLeft().getHoverName().getString()))result.set(DataComponents.CUSTOM_NAME,Component.literal(name));}event.setOutput(result);event.setMaterialCost(1);event.setCost(1L);}

  /**
   * LOWEST priority lets the upgrade apply on top of levels that other handlers set. With no
   * running server, as on a remote client, nothing is boosted.
   */
  @SubscribeEvent(priority=EventPriority.LOWEST) public static void levels(GetEnchantmentLevelEvent event){
    ItemStack stack=event.getStack(); if(!enhanced(stack)) return;
    MinecraftServer server=ServerLifecycleHooks.getCurrentServer(); if(server==null) return;
    boolean ready=ready(stack,server.overworld());
    // Fortune stays boosted during an active batch after the charge is spent; Looting is boosted
    // only while ready, because livingDrops spends the charge on each kill.
    if(ready||miningBatchActive(stack,server)) boost(event,FORTUNE,Enchantments.FORTUNE);
    if(ready) boost(event,LOOTING,Enchantments.LOOTING);
  }
  /**
   * Acts only on a query for the matching vanilla enchantment on a stack carrying the paired
   * custom one; upgrade keeps the higher of the existing level and 20.
   */
  private static void boost(GetEnchantmentLevelEvent event,ResourceKey<Enchantment> custom,ResourceKey<Enchantment> vanilla){
    if(has(event.getStack(),custom)&&event.isTargetting(vanilla))event.getHolder(vanilla).ifPresent(h->event.getEnchantments().upgrade(h,EFFECTIVE_LEVEL));
  }
  /**
   * A used stack without an ID never matches anything.
   */
  private static boolean sameTool(ItemStack used,ItemStack held){String id=used.get(ID.get());return id!=null&&held.is(used.getItem())&&id.equals(held.get(ID.get()));}
  /**
   * Returns false off the server thread. Active means a batch for this ID from this server, last
   * drop 0 to 40 ticks ago, and its player online, not in creative, in the batch's dimension and
   * still holding the same tool. Example: last drop at 1000 gives active at 1040 and lapsed at
   * 1041.
   */
  private static boolean miningBatchActive(ItemStack stack,MinecraftServer server) {
    if(!server.isSameThread()||!has(stack,FORTUNE)) return false;
    String id=stack.get(ID.get());MiningBatch batch=id==null?null:MINING_BATCHES.get(id);
    if(batch==null||batch.server()!=server) return false; long elapsed=server.overworld().getGameTime()-batch.lastDropTick();
    if(elapsed<0||elapsed>MINING_BATCH_IDLE_TICKS) return false; ServerPlayer player=server.getPlayerList().getPlayer(batch.player());
    return player!=null&&!player.isCreative()&&player.level().dimension().equals(batch.dimension())&&sameTool(stack,player.getMainHandItem());
  }
  /**
   * Ends only the batch of the main-hand tool's ID, so a tool swapped out earlier keeps its batch
   * until it lapses or is pruned.
   */
  private static void endMiningBatch(Player entity){if(!(entity instanceof ServerPlayer player)||!player.getServer().isSameThread())return;String id=player.getMainHandItem().get(ID.get());if(id!=null)MINING_BATCHES.remove(id);}
  /**
   * Only the START action ends the batch, so a separately started block needs a fresh charge,
   * because blockDrops otherwise counts only ready stacks.
   */
  @SubscribeEvent(priority=EventPriority.HIGHEST) public static void beginMining(PlayerInteractEvent.LeftClickBlock event){if(event.getAction()==PlayerInteractEvent.LeftClickBlock.Action.START&&!event.getEntity().level().isClientSide)endMiningBatch(event.getEntity());}
  @SubscribeEvent(priority=EventPriority.HIGHEST) public static void rightClickBlock(PlayerInteractEvent.RightClickBlock event){if(!event.getEntity().level().isClientSide)endMiningBatch(event.getEntity());}
  @SubscribeEvent(priority=EventPriority.HIGHEST) public static void rightClickItem(PlayerInteractEvent.RightClickItem event){if(!event.getEntity().level().isClientSide)endMiningBatch(event.getEntity());}

  /**
   * The event tool and the main-hand stack must both carry the custom fortune and be the same
   * item. If both are ready and neither has an ID, they share one new UUID so sameTool can pair
   * them. A counted drop resets the held charge to now+200 and refreshes lastDropTick, so each
   * drop restarts both the recharge and the 40-tick window. The chime plays only on the fresh drop
   * that opens a batch.
   */
  @SubscribeEvent(priority=EventPriority.LOWEST) public static void blockDrops(BlockDropsEvent event){if(!(event.getBreaker() instanceof ServerPlayer player)||player.isCreative()||!fortuneTarget(event.getState())||event.getDrops().isEmpty())return;ItemStack used=event.getTool(),held=player.getMainHandItem(); if(used.getEnchantmentLevel(event.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH))>0)return;if(!has(used,FORTUNE)||!has(held,FORTUNE)||!held.is(used.getItem()))return;boolean fresh=ready(used,event.getLevel())&&ready(held,event.getLevel());if(fresh&&used.get(ID.get())==null&&held.get(ID.get())==null){String id=UUID.randomUUID().toString();used.set(ID.get(),id);held.set(ID.get(),id);}if(!sameTool(used,held)||!(fresh||miningBatchActive(used,event.getLevel().getServer())))return;chargeUsed(held,event.getLevel());MINING_BATCHES.put(held.get(ID.get()),new MiningBatch(event.getLevel().getServer(),player.getUUID(),event.getLevel().dimension(),now(event.getLevel())));BlockPos pos=event.getPos();activation(event.getLevel(),pos.getX()+.5,pos.getY()+.7,pos.getZ()+.5,fresh);}
  /**
   * Spends the charge on any kill by a player holding a ready looting stack, whatever the drops
   * are.
   */
  @SubscribeEvent(priority=EventPriority.LOWEST) public static void livingDrops(LivingDropsEvent event){if(!(event.getSource().getEntity() instanceof ServerPlayer player))return;ItemStack held=player.getMainHandItem();if(!has(held,LOOTING)||!ready(held,player.level()))return;chargeUsed(held,player.level());LivingEntity target=event.getEntity();activation(player.serverLevel(),target.getX(),target.getY()+target.getBbHeight()*.5,target.getZ(),true);} 
  /**
   * Removes every batch owned by the leaving player, whatever tool it belongs to.
   */
  @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity() instanceof ServerPlayer player)MINING_BATCHES.values().removeIf(batch->batch.player().equals(player.getUUID()));}
  /**
   * Every 20 server ticks, removes batches from another server, batches whose last drop lies after
   * the current time, and batches idle for more than 40 ticks.
   */
  @SubscribeEvent public static void pruneMiningBatches(ServerTickEvent.Post event){if(event.getServer().getTickCount()%20!=0||MINING_BATCHES.isEmpty())return;long tick=event.getServer().overworld().getGameTime();MINING_BATCHES.values().removeIf(batch->batch.server()!=event.getServer()||tick<batch.lastDropTick()||tick-batch.lastDropTick()>MINING_BATCH_IDLE_TICKS);}
  /**
   * Because the map is static, batches from a stopped server are removed here so a later server
   * does not see them.
   */
  @SubscribeEvent public static void stopServer(ServerStoppedEvent event){MINING_BATCHES.values().removeIf(batch->batch.server()==event.getServer());}
  /**
   * Every 20 player ticks, scans each inventory slot and migrates it. When an enhanced stack's
   * READY_AT has passed, it resets the value to 0 so the notice fires once. It then shows an
   * action-bar message naming fortune or looting and plays a sound.
   */
  @SubscribeEvent public static void playerTick(PlayerTickEvent.Post event){if(!(event.getEntity() instanceof ServerPlayer player)||player.tickCount%20!=0)return;for(int slot=0;slot<player.getInventory().getContainerSize();slot++){ItemStack stack=player.getInventory().getItem(slot);migrate(stack,player.level());long readyAt=stack.getOrDefault(READY_AT.get(),0L);if(readyAt>0&&now(player.level())>=readyAt&&enhanced(stack)){stack.set(READY_AT.get(),0L);String name=has(stack,FORTUNE)?"enchantment.soldarel.ultimate_fortune":"enchantment.soldarel.ultimate_looting";player.displayClientMessage(Component.translatable("message.soldarel.jade_ultimate.ready",Component.translatable(name)),true);player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP,SoundSource.PLAYERS,.85f,1.15f);}}} 
  private JadeUltimateEnchantment(){}
}
