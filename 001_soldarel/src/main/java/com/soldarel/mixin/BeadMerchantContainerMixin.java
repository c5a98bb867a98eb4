/*
 * Hooks the end of the vanilla merchant container's offer update. Once the vanilla trade result is
 * set, the pegboard code can price an artwork output using this container and its merchant.
 */
package com.soldarel.mixin;

import com.soldarel.content.pegboard.PegboardVillagers;

import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MerchantContainer.class)
public abstract class BeadMerchantContainerMixin {
    /**
     * Shadowed merchant that owns this container, handed to the pricing call with the container
     * itself.
     */
    @Shadow @Final private Merchant merchant;

    /**
     * 原版计算报价之后，按当前输入为拼豆作品定价。
     */
    @Inject(method = "updateSellItem", at = @At("TAIL"))
    private void soldarel$priceArtwork(CallbackInfo ci) {
        // Runs at TAIL, so the pricing sees the slots as the vanilla update left them.
        PegboardVillagers.priceOutput(merchant, (MerchantContainer) (Object) this);
    }
}
