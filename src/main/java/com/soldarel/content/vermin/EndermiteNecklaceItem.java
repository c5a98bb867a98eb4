/*
 * Is a vermin necklace item whose only addition to the shared parent behaviour is supplying the
 * endermite entity texture.
 */
package com.soldarel.content.vermin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class EndermiteNecklaceItem extends VerminNecklaceItem {
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "soldarel", "textures/entity/endermite_necklace_texture.png");

    public EndermiteNecklaceItem(Item.Properties properties) {
        super(properties, TEXTURE);
    }
}
