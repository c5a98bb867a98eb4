/*
 * Tests the rocket pencil, an item built from indexed segments. The tests cover editing its parts
 * through PencilEditPayload, wear and the enchantment tick, crafting refills, anvil blocking,
 * sweeping thrusts, crossbow bolts, and drawing on banners and books through the Open, Page and
 * Finish payloads. receive pushes payloads through their registered codec and handler, and sent
 * reads back the newest reply of a given type. sweepingEdge makes the enchantment available even
 * when the test registry lacks it, and zombie spawns targets at fixed offsets from the shared area
 * so their distances are controlled.
 */
package com.soldarel.content.pencil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;
import com.soldarel.network.PencilDrawingPayloads;
import com.soldarel.network.PencilEditPayload;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class RocketPencilTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos area = TestBoot.area();

    /**
     * Makes a one-item stack of the segment at the given index of SEGMENTS.
     */
    private static ItemStack segment(int color) {
        return RocketPencil.SEGMENTS.get(color).toStack();
    }

    /**
     * Returns the registry holder for sweeping edge. When the test registry has none, it registers
     * a minimal definition under the vanilla key so that enchant calls have a holder to use. The
     * map(h -> h) step widens the Reference to a plain Holder.
     */
    private static Holder<Enchantment> sweepingEdge() {
        Registry<Enchantment> registry = TestBoot.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        ResourceKey<Enchantment> key = Enchantments.SWEEPING_EDGE;
        return registry.getHolder(key).<Holder<Enchantment>>map(h -> h).orElseGet(() -> registry.register(key,
                new Enchantment(Component.literal("sweeping_edge"), new Enchantment.EnchantmentDefinition(
                        HolderSet.direct(List.of()), Optional.empty(), 1, 3, new Enchantment.Cost(1, 1),
                        new Enchantment.Cost(1, 1), 1, List.of()), HolderSet.direct(List.of()), DataComponentMap.EMPTY)));
    }

    /**
     * Returns only the newest matching payload. When none was sent, getLast throws
     * NoSuchElementException and the test fails.
     */
    private static <T extends CustomPacketPayload> T sent(ServerPlayer player, Class<T> type) {
        List<T> found = new ArrayList<>();
        player.connection.sentPackets().forEach(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom && type.isInstance(custom.payload())) {
                found.add(type.cast(custom.payload()));
            }
        });
        return found.getLast();
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        // This is the same codec round trip as PegboardTableTest.receive. The registration is held
        // as a wildcard here, so the codec and the handler are cast unchecked.
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = (StreamCodec<? super RegistryFriendlyByteBuf, T>) registration.codec();
        codec.encode(buffer, payload);
        ((IPayloadHandler<T>) registration.handler()).handle(codec.decode(buffer), () -> player);
    }

    /**
     * Builds a drawing buffer of the surface's byte size with only its first byte set to 1, which
     * the tests then expect to ink pixel (0, 0).
     */
    private static byte[] onePixel(DrawingSurface surface) {
        byte[] bytes = new byte[surface.byteCount];
        bytes[0] = 1;
        return bytes;
    }

    @Test
    void theEditorAttachesAndDetachesSegmentsAndAwardsTheAssembly() {
        ServerPlayer player = TestBoot.player(area);
        player.setItemInHand(InteractionHand.MAIN_HAND, segment(0));
        player.getInventory().setItem(1, segment(3));
        // This edit joins segment 0 in the hand with segment 3 from slot 1. The result is a pencil
        // of two parts with max damage 6, and slot 1 is emptied.
        receive(new PencilEditPayload(InteractionHand.MAIN_HAND, 0, 1, new BlockPos(1, 0, 0), segment(3)), player);
        ItemStack pencil = player.getMainHandItem();
        assertTrue(RocketPencil.isPencil(pencil));
        assertEquals(2, RocketPencil.parts(pencil).size());
        assertEquals(6, pencil.getMaxDamage());
        assertTrue(player.getInventory().getItem(1).isEmpty());
        // Putting the parts together grants the unity_precision_perfection advancement.
        assertTrue(player.getAdvancements().getOrStartProgress(player.server.getAdvancements()
                .get(ResourceLocation.parse("soldarel:adventure/unity_precision_perfection"))).isDone());

        // An edit with -1 and an empty stack on part 0 leaves both parts in place. The same edit
        // on part 1 leaves a plain segment 0 in the hand and returns segment 3 to the inventory.
        receive(new PencilEditPayload(InteractionHand.MAIN_HAND, 0, -1, new BlockPos(1, 0, 0), ItemStack.EMPTY), player);
        assertEquals(2, RocketPencil.parts(player.getMainHandItem()).size());
        receive(new PencilEditPayload(InteractionHand.MAIN_HAND, 1, -1, new BlockPos(1, 0, 0), ItemStack.EMPTY), player);
        assertTrue(player.getMainHandItem().is(RocketPencil.SEGMENTS.get(0).get()));
        assertEquals(1, player.getInventory().countItem(RocketPencil.SEGMENTS.get(3).get()));
    }

    @Test
    void writingWearsTheTopLayerAndVanillaEnchantmentsMoveOntoIt() {
        ItemStack pencil = RocketPencil.ITEM.toStack();
        // A default pencil has max damage 3, so at damage 2 one use remains.
        assertEquals(3, pencil.getMaxDamage());
        pencil.setDamageValue(2);
        assertEquals(1, RocketPencil.remaining(pencil));
        Holder<Enchantment> sweeping = sweepingEdge();
        pencil.enchant(sweeping, 2);
        ServerPlayer player = TestBoot.player(area);
        player.setItemInHand(InteractionHand.MAIN_HAND, pencil);
        // An inventory tick while the pencil is selected empties the stack's enchantment tag.
        // getEnchantmentLevel still reads 2 and the damage stays at 2, as the test expects once
        // the enchantment has moved onto the top layer.
        pencil.getItem().inventoryTick(pencil, level, player, 0, true);
        assertTrue(pencil.getTagEnchantments().isEmpty());
        assertEquals(2, pencil.getEnchantmentLevel(sweeping));
        assertEquals(2, pencil.getDamageValue());
    }

    @Test
    void sneakUsingASpentPencilDropsItsTopLayer() {
        ServerPlayer player = TestBoot.player(area);
        ItemStack pencil = RocketPencil.ITEM.toStack();
        // Damage 3 equals the max damage, so the pencil is spent. A sneak use then drops segment 7
        // nearby and leaves 7 parts with 3 uses remaining.
        pencil.setDamageValue(3);
        player.setItemInHand(InteractionHand.MAIN_HAND, pencil);
        player.setShiftKeyDown(true);
        pencil.getItem().use(level, player, InteractionHand.MAIN_HAND);
        ItemStack rest = player.getMainHandItem();
        assertEquals(7, RocketPencil.parts(rest).size());
        assertEquals(3, RocketPencil.remaining(rest));
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(2)).stream()
                .anyMatch(drop -> drop.getItem().is(RocketPencil.SEGMENTS.get(7).get())));
    }

    @Test
    void craftingWithFlintOrRedstoneRefillsTheTip() {
        // Segment 2 is worn to damage 2. Flint repairs it to 0 with no redstone tip, while
        // redstone gives a redstone tip.
        ItemStack worn = segment(2);
        worn.setDamageValue(2);
        ItemStack graphite = craft(worn, new ItemStack(Items.FLINT));
        assertEquals(0, graphite.getDamageValue());
        assertFalse(RocketPencil.hasRedstoneTip(graphite));
        assertTrue(RocketPencil.hasRedstoneTip(craft(worn, new ItemStack(Items.REDSTONE))));
        // An unworn segment with flint matches no recipe, so a refill only applies to a worn
        // segment.
        assertTrue(level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING,
                CraftingInput.of(2, 1, List.of(segment(2), new ItemStack(Items.FLINT))), level).isEmpty());
    }

    /**
     * Looks up the crafting recipe for a one-row grid as wide as the items and assembles it, and
     * orElseThrow fails the test when nothing matches.
     */
    private ItemStack craft(ItemStack... items) {
        CraftingInput input = CraftingInput.of(items.length, 1, List.of(items));
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level).orElseThrow()
                .value().assemble(input, level.registryAccess());
    }

    @Test
    void anvilsCombineSegmentsButNotAssembledPencils() {
        ServerPlayer player = TestBoot.player(area);
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        // The AnvilUpdateEvent is cancelled when an assembled pencil is either input, and left
        // alone for a single segment.
        assertTrue(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(RocketPencil.ITEM.toStack(), book, "", 1, player)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(book, RocketPencil.ITEM.toStack(), "", 1, player)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(segment(1), book, "", 1, player)).isCanceled());
    }

    @Test
    void aSweepingThrustAlsoHitsTargetsBesideThePrimary() {
        ServerPlayer player = TestBoot.player(area);
        ItemStack weapon = segment(5);
        weapon.enchant(sweepingEdge(), 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        // The three zombies stand in the same row at x .5, .9 and 1.8. The one .4 away from the
        // primary must be swept, and the one 1.3 away must not.
        Zombie primary = zombie(0.5, 2.5);
        Zombie beside = zombie(0.9, 2.5);
        Zombie far = zombie(1.8, 2.5);
        // onLeftClickEntity returns false, so the vanilla attack would go on. The test replays the
        // hurt call, the post-damage event and postHurtEnemy by hand.
        assertFalse(weapon.getItem().onLeftClickEntity(weapon, player, primary));
        var source = level.damageSources().playerAttack(player);
        primary.hurt(source, 4);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(primary, source, 4, 4));
        weapon.getItem().postHurtEnemy(weapon, primary, player);
        // Zombies start at 20 health. The primary loses 4, the sweep deals the same 4 to its
        // neighbour, and the far zombie is untouched. The weapon wears by 1.
        assertEquals(List.of(16.0F, 16.0F, 20.0F), List.of(primary.getHealth(), beside.getHealth(), far.getHealth()));
        assertEquals(1, player.getMainHandItem().getDamageValue());
    }

    private Zombie zombie(double x, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(area.getX() + x, area.getY(), area.getZ() + z, 0, 0);
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void crossbowsLoadTheOffhandPencilWhoseBoltStrikesAndReturnsToItsShooter() {
        ServerPlayer shooter = TestBoot.player(area);
        ItemStack pencil = RocketPencil.ITEM.toStack();
        shooter.setItemInHand(InteractionHand.OFF_HAND, pencil);
        LivingGetProjectileEvent loading = NeoForge.EVENT_BUS.post(
                new LivingGetProjectileEvent(shooter, new ItemStack(Items.CROSSBOW), ItemStack.EMPTY));
        // With no other ammo, the crossbow's projectile must be the very offhand stack, checked by
        // identity with assertSame.
        assertSame(pencil, loading.getProjectileItemStack());

        PencilBolt bolt = new PencilBolt(level, shooter, pencil);
        level.addFreshEntity(bolt);
        // The bolt flies along +z at speed 1.5. Its hit takes 3 health from the zombie, wears the
        // carried pencil by 1 and turns the bolt back, so its z speed drops below 0.
        bolt.setDeltaMovement(0, 0, 1.5);
        Zombie target = zombie(0.5, 3.5);
        bolt.onHitEntity(new EntityHitResult(target, target.position()));
        assertEquals(17.0F, target.getHealth());
        assertEquals(1, bolt.getPickupItemStackOrigin().getDamageValue());
        assertTrue(bolt.getDeltaMovement().z < 0);
        // A player one block away on x cannot pick the bolt up, but the shooter can. discard then
        // removes the bolt from the level.
        assertFalse(bolt.tryPickup(TestBoot.player(area.offset(-1, 0, 0))));
        assertTrue(bolt.tryPickup(shooter));
        bolt.discard();
    }

    @Test
    void drawingOnABannerInksItsSideAndItsDroppedItem() {
        ServerPlayer player = TestBoot.player(area);
        ItemStack pencil = RocketPencil.ITEM.toStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, pencil);
        // A standalone BannerBlock is placed with flag 3, and its BannerBlockEntity is cast from
        // the level.
        BannerBlock block = new BannerBlock(BlockBehaviour.Properties.of());
        BlockPos pos = area.offset(0, 0, 2);
        BlockState state = block.defaultBlockState();
        level.setBlock(pos, state, 3);
        BannerBlockEntity banner = (BannerBlockEntity) level.getBlockEntity(pos);
        // The mod cancels a right click with the pencil on the banner's north face and sends an
        // Open payload for the BANNER surface.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false))).isCanceled());
        PencilDrawingPayloads.Open open = sent(player, PencilDrawingPayloads.Open.class);
        assertEquals(DrawingSurface.BANNER, open.surface());
        // Page 0 and a Finish with true ink the banner page for the side open.front() reports, 0
        // for front and 1 for back, and the pencil wears by 1.
        receive(new PencilDrawingPayloads.Page(open.token(), 0, onePixel(DrawingSurface.BANNER)), player);
        receive(new PencilDrawingPayloads.Finish(open.token(), true), player);
        SignDrawing ink = PencilArt.banner(banner).page(open.front() ? 0 : 1, DrawingSurface.BANNER);
        assertTrue(ink.pixel(0, 0));
        assertEquals(1, pencil.getDamageValue());

        // A drop built from a new BannerItem is posted through BlockDropsEvent, and it must come
        // out carrying the banner's ink in its PencilArt.BANNER component.
        ItemEntity drop = new ItemEntity(level, pos.getX(), pos.getY(), pos.getZ(),
                new ItemStack(new BannerItem(block, block, new Item.Properties())));
        NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, banner, List.of(drop), player, ItemStack.EMPTY));
        assertEquals(PencilArt.banner(banner), drop.getItem().get(PencilArt.BANNER));
    }

    @Test
    void drawingInAnOffhandBookAddsTheInkedPageAndBlankOnesBeforeIt() {
        ServerPlayer player = TestBoot.player(area);
        ItemStack pencil = RocketPencil.ITEM.toStack();
        ItemStack book = new ItemStack(Items.WRITABLE_BOOK);
        // The book starts with one written page. Inking page 2 must add a blank page between them,
        // for 3 pages in total.
        book.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(List.of(Filterable.passThrough("Dear diary"))));
        player.setItemInHand(InteractionHand.MAIN_HAND, pencil);
        player.setItemInHand(InteractionHand.OFF_HAND, book);
        // With the writable book in the offhand, the mod cancels a RightClickItem with the pencil
        // and sends an Open payload for the BOOK surface.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled());
        PencilDrawingPayloads.Open open = sent(player, PencilDrawingPayloads.Open.class);
        assertEquals(DrawingSurface.BOOK, open.surface());
        receive(new PencilDrawingPayloads.Page(open.token(), 2, onePixel(DrawingSurface.BOOK)), player);
        receive(new PencilDrawingPayloads.Finish(open.token(), true), player);
        assertTrue(PencilArt.book(book).page(2, DrawingSurface.BOOK).pixel(0, 0));
        assertEquals(3, book.get(DataComponents.WRITABLE_BOOK_CONTENT).pages().size());
        assertEquals(1, pencil.getDamageValue());
    }
}
