// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.MapRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** Holds the camera and the hand renderer; draws nothing, loads no shaders or post effects. */
public class GameRenderer {
    public final ItemInHandRenderer itemInHandRenderer;
    private final Camera mainCamera = new Camera();
    private final MapRenderer mapRenderer = new MapRenderer();

    public GameRenderer(ItemInHandRenderer itemInHandRenderer) {
        this.itemInHandRenderer = itemInHandRenderer;
    }

    /**
     * Both shader getters give null here; Minecraft returns its loaded shaders.
     */
    @Nullable
    public static ShaderInstance getPositionShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    @Nullable
    public PostChain currentEffect() {
        return null;
    }

    /**
     * Loads nothing, so currentEffect stays null, unlike Minecraft.
     */
    public void loadEffect(ResourceLocation location) {
    }

    public void shutdownEffect() {
    }

    public void checkEntityPostEffect(@Nullable Entity entity) {
    }

    public void displayItemActivation(ItemStack stack) {
    }
}
