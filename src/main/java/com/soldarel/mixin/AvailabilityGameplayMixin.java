/*
 * Gates several of the mod's own server-side gameplay handlers on item availability. Rice-bowl
 * filling and ginger cutting are stopped before they run, and drops added during living drops are
 * filtered. A forgotten-melody sheet from a death is replaced by an empty stack when it can't be
 * obtained. Each hook targets a method of the mod's server events class, so none is remapped.
 */
package com.soldarel.mixin;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;
import com.soldarel.content.GlutinousRiceCropBlock;
import com.soldarel.content.MusicSheetItem;

import java.util.Collection;

import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Soldarel.ServerEvents.class)
public abstract class AvailabilityGameplayMixin {
    /**
     * 米碗不可获得时，在盛饭之前取消整个交互。
     */
    @Inject(method = "tryFillRiceBowl(Lnet/neoforged/neoforge/event/entity/player/PlayerInteractEvent$RightClickBlock;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void soldarel$beforeRiceBowl(PlayerInteractEvent.RightClickBlock event,
            CallbackInfoReturnable<Boolean> cir) {
        BlockState block = event.getLevel().getBlockState(event.getPos());
        // Every condition must hold: the rice bowl is unobtainable, the hand is the main hand, the
        // item is a plain bowl, and the block is the glutinous rice crop at age 4. Any other
        // right-click still reaches the handler.
        if (!ItemAvailability.canObtain(Soldarel.RICE_BOWL.get())
                && event.getHand() == InteractionHand.MAIN_HAND && event.getItemStack().is(Items.BOWL)
                && block.is(Soldarel.GLUTINOUS_RICE_CROP.get())
                && block.getValue(GlutinousRiceCropBlock.AGE) == 4) {
            // Cancelling the event with FAIL as its result ends this right-click. The true return
            // value is given in place of running the handler body.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            cir.setReturnValue(true);
        }
    }

    /**
     * 姜不可获得时不切姜。
     */
    @Inject(method = "tryCutGinger(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void soldarel$beforeGinger(Player player, InteractionHand hand,
            CallbackInfoReturnable<Boolean> cir) {
        // Returns false at HEAD and skips the cutting whenever ginger is unobtainable, whatever
        // the player or hand.
        if (!ItemAvailability.canObtain(Soldarel.GINGER.get())) cir.setReturnValue(false);
    }

    /**
     * 只添加可获得的掉落物。
     */
    @Redirect(method = "onLivingDrops", at = @At(value = "INVOKE",
            target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"), remap = false)
    private static boolean soldarel$newGingerDrop(Collection<ItemEntity> drops, Object candidate) {
        // Replaces every Collection.add call in onLivingDrops. A candidate that isn't an
        // ItemEntity, or whose item is unobtainable, is left out and reports false. Otherwise the
        // add happens and its own result is returned.
        return candidate instanceof ItemEntity drop && ItemAvailability.canObtain(drop.getItem()) && drops.add(drop);
    }

    /**
     * 乐谱不可获得时返回空物品，即不掉落。
     */
    @Redirect(method = "onLivingDeath", at = @At(value = "INVOKE",
            target = "Lcom/soldarel/content/MusicSheetItem;createForgottenMelody(Lnet/minecraft/util/RandomSource;)Lnet/minecraft/world/item/ItemStack;"),
            remap = false)
    private static ItemStack soldarel$newMusicSheet(RandomSource random) {
        // The sheet is still created, so the random source is drawn from the same way whether or
        // not the sheet is kept.
        ItemStack sheet = MusicSheetItem.createForgottenMelody(random);
        return ItemAvailability.canObtain(sheet) ? sheet : ItemStack.EMPTY;
    }
}
