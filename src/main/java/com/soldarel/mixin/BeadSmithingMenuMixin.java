/*
 * Extends the smithing table so bead decorations can be attached to an item, repositioned on it,
 * or cut off it. After vanilla fills the output slot, a preview step rebuilds that slot from a
 * pose cached per menu. onTake is intercepted so that adjusting and cutting crafts are finished
 * here rather than by vanilla. soldarel$edit lets an outside pose replace the cached one and
 * refresh the preview. The preview step and edit share the cached pose along with the base and
 * addition copies it was computed for.
 */
package com.soldarel.mixin;

import com.soldarel.Soldarel;
import com.soldarel.content.pegboard.BeadDecoration;
import com.soldarel.content.pegboard.BeadSmithingRecipe;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SmithingMenu.class)
public abstract class BeadSmithingMenuMixin implements BeadDecoration.Editor {

    @Shadow
    @Final
    private Level level;

    /**
     * Pose used for previews; null before the first preview, which forces a recompute.
     */
    @Unique
    private BeadDecoration.Pose soldarel$pose;
    /**
     * Copies of the base and addition stacks the cached pose belongs to; a change in either resets
     * the pose.
     */
    @Unique
    private ItemStack soldarel$base = ItemStack.EMPTY;
    @Unique
    private ItemStack soldarel$art = ItemStack.EMPTY;

    /**
     * Plain attach crafts fall through to vanilla onTake after the advancement award; adjusting
     * and cutting crafts are completed below and vanilla handling is cancelled.
     */
    @Inject(method = "onTake", at = @At("HEAD"), cancellable = true)
    private void soldarel$boundTogether(Player player, ItemStack result, CallbackInfo callback) {
        var menu = (SmithingMenu) (Object) this;
        var inputs = new SmithingRecipeInput(menu.getSlot(0).getItem(), menu.getSlot(1).getItem(),
                menu.getSlot(2).getItem());
        if (!BeadSmithingRecipe.adjusting(inputs) && !BeadSmithingRecipe.cutting(inputs)) {
            if (player instanceof ServerPlayer serverPlayer && BeadDecoration.has(result)) {
                // The lookup returns null when no advancement with that id is loaded, and the
                // award is then skipped.
                var advancement = serverPlayer.server.getAdvancements().get(Soldarel.id("adventure/bound_together"));
                if (advancement != null) {
                    serverPlayer.getAdvancements().award(advancement, "attached");
                }
            }
            return;
        }
        var cutting = BeadSmithingRecipe.cutting(inputs);
        // Cutting rebuilds the artwork attached to the base as a stack to hand back; adjusting
        // hands back nothing.
        var returned = cutting ? BeadDecoration.artwork(inputs.base(), level.registryAccess()) : ItemStack.EMPTY;
        // Takes one item from the base slot; the addition slot is left as it is.
        menu.getSlot(1).remove(1);
        menu.getSlot(1).setChanged();
        if (cutting && player instanceof ServerPlayer serverPlayer) {
            // The blades in the template slot are copied, damaged by one and put back; a break
            // sound plays if that damage breaks them.
            var blades = inputs.template().copy();
            blades.hurtAndBreak(1, serverPlayer.serverLevel(), serverPlayer, item -> player.playSound(
                    SoundEvents.ITEM_BREAK, 1.0F, 1.0F));
            menu.getSlot(0).set(blades);
            // Returned artwork goes into the inventory, or is dropped at the player if it does not
            // fit.
            if (!returned.isEmpty() && !player.getInventory().add(returned)) {
                player.drop(returned, false);
            }
        }
        result.onCraftedBy(level, player, result.getCount());
        player.playSound(cutting ? SoundEvents.SHEEP_SHEAR : SoundEvents.SMITHING_TABLE_USE, 1.0F, 1.0F);
        // Recomputes the output from the changed slots and syncs it before vanilla's own handling
        // is cancelled.
        menu.createResult();
        menu.broadcastChanges();
        callback.cancel();
    }

    @Inject(method = "createResult", at = @At("TAIL"))
    private void soldarel$preview(CallbackInfo callback) {
        var menu = (SmithingMenu) (Object) this;
        var base = menu.getSlot(1).getItem();
        var art = menu.getSlot(2).getItem();
        // The pose resets when the base or addition differs by item or components, or on the first
        // preview; an existing decoration keeps its pose, otherwise the base's defaults are used.
        if (!ItemStack.isSameItemSameComponents(base, soldarel$base) || !ItemStack.isSameItemSameComponents(art,
                soldarel$art) || soldarel$pose == null) {
            soldarel$base = base.copy();
            soldarel$art = art.copy();
            soldarel$pose = BeadDecoration.has(base) ? BeadDecoration.pose(base) : BeadDecoration.defaults(base);
        }
        var input = new SmithingRecipeInput(menu.getSlot(0).getItem(), base, art);
        // Adjusting shows the base repositioned with the cached pose; otherwise the output is
        // replaced only when vanilla's result already carries a decoration and the recipe matches,
        // so other smithing results stay as vanilla left them.
        if (BeadSmithingRecipe.adjusting(input)) {
            menu.getSlot(3).set(BeadDecoration.reposition(base, soldarel$pose));
        } else if (!BeadDecoration.has(menu.getSlot(3).getItem()) || !new BeadSmithingRecipe().matches(input, null)) {
            return;
        } else {
            menu.getSlot(3).set(BeadDecoration.attach(
                    base, art, soldarel$pose, menu.getSlot(0).getItem(), level.registryAccess()));
        }
    }

    @Override
    public void soldarel$edit(BeadDecoration.Pose pose, int fingerprint) {
        var menu = (SmithingMenu) (Object) this;
        // Edits are dropped unless the pose is valid and the fingerprint matches the menu's
        // current one, so an edit sent for different inputs has no effect.
        if (pose == null || !pose.valid() || fingerprint != BeadDecoration.fingerprint(menu, level.registryAccess())) {
            return;
        }
        var inputs = new SmithingRecipeInput(menu.getSlot(0).getItem(), menu.getSlot(1).getItem(),
                menu.getSlot(2).getItem());
        // Cutting uses no pose, and inputs that do not match have no preview to edit.
        if (BeadSmithingRecipe.cutting(inputs) || !new BeadSmithingRecipe().matches(inputs, null)) {
            return;
        }
        soldarel$pose = pose;
        menu.createResult();
        menu.broadcastChanges();
    }
}
