/*
 * Takes over the server's book-edit and book-sign handling when the given inventory slot holds an
 * unsigned MusicSheetItem. The pages are stored both in the vanilla book components and through
 * MusicSheetItem.savePages. Each handler cancels the vanilla method afterwards, and any other item
 * or an already signed sheet falls through to normal book handling. Both paths treat text
 * filtering the same way: when it is on, only the filtered text is kept.
 */
package com.soldarel.mixin;

import com.soldarel.content.MusicSheetItem;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.server.network.FilteredText;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    /**
     * Shadow binds to the listener's own player field, which holds the player this connection
     * belongs to.
     */
    @Shadow
    public ServerPlayer player;

    @Inject(method = "updateBookContents", at = @At("HEAD"), cancellable = true)
    private void soldarel$saveMusicSheetPages(List<FilteredText> filteredPages, int slot, CallbackInfo ci) {
        ItemStack stack = this.player.getInventory().getItem(slot);
        if (!(stack.getItem() instanceof MusicSheetItem) || MusicSheetItem.isSigned(stack)) {
            return;
        }
        boolean filtering = this.player.isTextFilteringEnabled();
        // With filtering on, each page becomes passThrough of its filtered text, so the raw text
        // is dropped; otherwise Filterable.from keeps both variants.
        List<Filterable<String>> pages = filteredPages.stream()
                .map(text -> filtering ? Filterable.passThrough(text.filteredOrEmpty()) : Filterable.from(text))
                .toList();
        stack.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(pages));
        // page.get(filtering) picks the filtered variant when filtering is on, so MusicSheetItem
        // receives the same text stored in the component above.
        MusicSheetItem.savePages(stack, pages.stream().map(page -> page.get(filtering)).toList());
        ci.cancel();
    }

    @Inject(method = "signBook", at = @At("HEAD"), cancellable = true)
    private void soldarel$signMusicSheet(FilteredText filteredTitle, List<FilteredText> filteredPages, int slot, CallbackInfo ci) {
        ItemStack stack = this.player.getInventory().getItem(slot);
        if (!(stack.getItem() instanceof MusicSheetItem) || MusicSheetItem.isSigned(stack)) {
            return;
        }
        boolean filtering = this.player.isTextFilteringEnabled();
        List<Filterable<String>> editablePages = filteredPages.stream()
                .map(text -> filtering ? Filterable.passThrough(text.filteredOrEmpty()) : Filterable.from(text))
                .toList();
        List<Filterable<Component>> writtenPages = editablePages.stream()
                .map(page -> page.<Component>map(Component::literal))
                .toList();
        Filterable<String> title = filtering ? Filterable.passThrough(filteredTitle.filteredOrEmpty()) : Filterable.from(filteredTitle);
        // The writable content is removed so the stack carries only the written form; in the new
        // content, 0 is the generation and true marks the pages as resolved.
        stack.remove(DataComponents.WRITABLE_BOOK_CONTENT);
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(title, this.player.getName().getString(), 0, writtenPages, true));
        MusicSheetItem.savePages(stack, editablePages.stream().map(page -> page.get(filtering)).toList());
        // The title uses the same filtered-or-raw choice as the pages.
        MusicSheetItem.sign(stack, title.get(filtering));
        ci.cancel();
    }
}
