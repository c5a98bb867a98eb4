/*
 * Covers the award table, which prints a certificate for a completed advancement onto a blank, and
 * the certificate item itself, which shows its title and can be hung on a wall as a display
 * entity. The static helpers complete advancements, mint certificates, scan inventories and
 * deliver payloads to their server handlers; `AwardCeremoniesTest` reuses them. Menu selection
 * arrives as a `Select` payload carrying the menu's container id.
 */
package com.soldarel.content.awards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.network.AwardPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class AwardTableTest {
    /**
     * Advancement used as the sample certificate in both award test classes.
     */
    static final ResourceLocation LOST_CONTACT = Soldarel.id("adventure/lost_contact");
    private final ServerLevel level = TestBoot.level();

    /**
     * Grants every remaining criterion so the advancement counts as done, and returns its holder
     * for use with `AwardData.create`.
     */
    static AdvancementHolder complete(ServerPlayer player, ResourceLocation id) {
        AdvancementHolder holder = player.server.getAdvancements().get(id);
        List<String> remaining = new ArrayList<>();
        // The remaining criteria are copied into a list first, so awarding them does not change
        // the sequence being iterated.
        player.getAdvancements().getOrStartProgress(holder).getRemainingCriteria().forEach(remaining::add);
        remaining.forEach(criterion -> player.getAdvancements().award(holder, criterion));
        return holder;
    }

    static ItemStack certificate(ServerPlayer player, ResourceLocation id) {
        return AwardData.create(complete(player, id), player.registryAccess());
    }

    /**
     * Checks every slot of the full inventory container, not just the hotbar, and stops at the
     * first match.
     */
    static boolean holds(ServerPlayer player, Predicate<ItemStack> wanted) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (wanted.test(player.getInventory().getItem(slot))) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        registration.handler().handle(payload, () -> player);
    }

    @Test
    void theTablePrintsACertificateOfACompletedAdvancementOnABlank() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(2, 0, 0));
        level.setBlock(pos, AwardContent.TABLE.get().defaultBlockState(), 3);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        AwardMenu menu = (AwardMenu) player.containerMenu;
        menu.getSlot(0).set(new ItemStack(AwardContent.BLANK.get(), 2));

        // Selecting an advancement the player has not completed leaves the output slot empty.
        receive(new AwardPayloads.Select(menu.containerId, LOST_CONTACT), player);
        assertTrue(menu.getSlot(1).getItem().isEmpty());
        AdvancementHolder done = complete(player, LOST_CONTACT);
        receive(new AwardPayloads.Select(menu.containerId, LOST_CONTACT), player);
        ItemStack shown = menu.getSlot(1).getItem();
        assertEquals(LOST_CONTACT, AwardData.id(shown));
        // The printed certificate keeps both the advancement id and the advancement's display
        // title.
        assertEquals(done.value().display().get().getTitle(), AwardData.title(shown, level.registryAccess()));

        // Shift-moving the output slot delivers the certificate into the inventory and uses up one
        // blank.
        assertFalse(menu.quickMoveStack(player, 1).isEmpty());
        assertEquals(1, menu.getSlot(0).getItem().getCount());
        assertTrue(holds(player, stack -> LOST_CONTACT.equals(AwardData.id(stack))));
        // Closing the menu returns the leftover blank to the player instead of leaving it in the
        // table.
        menu.removed(player);
        assertTrue(holds(player, stack -> stack.is(AwardContent.BLANK.get())));
    }

    @Test
    void aCertificateShowsItsTitleAndHangsOnAWallUntilHit() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
        ItemStack certificate = certificate(player, LOST_CONTACT);
        List<Component> tooltip = new ArrayList<>();
        certificate.getItem().appendHoverText(certificate, () -> level.registryAccess(), tooltip, () -> false);
        assertEquals(AwardData.title(certificate, level.registryAccess()).getString(), tooltip.getFirst().getString());

        level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        assertEquals(InteractionResult.PASS, hang(player, certificate, pos, Direction.UP));
        // A bare certificate item with no advancement recorded is refused even on a side face.
        assertEquals(InteractionResult.PASS, hang(player, new ItemStack(AwardContent.CERTIFICATE.get()), pos, Direction.SOUTH));
        assertTrue(hang(player, certificate, pos, Direction.SOUTH).consumesAction());
        assertTrue(certificate.isEmpty());
        // The display entity occupies the block in front of the clicked face, so it is searched
        // for there.
        AwardDisplayEntity display = level.getEntitiesOfClass(AwardDisplayEntity.class, new AABB(pos.relative(Direction.SOUTH))).getFirst();
        assertEquals(LOST_CONTACT, AwardData.id(display.getItem()));

        // One hit removes the display and drops the same certificate as an item nearby, within the
        // block area grown by one.
        assertTrue(display.hurt(player.damageSources().generic(), 1));
        assertTrue(display.isRemoved());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(pos.relative(Direction.SOUTH)).inflate(1))
                .stream().anyMatch(drop -> LOST_CONTACT.equals(AwardData.id(drop.getItem()))));
    }

    /**
     * Uses `stack` from the main hand on the chosen face of `pos`, returning the item's
     * interaction result.
     */
    private static InteractionResult hang(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false)));
    }
}
