// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client;

import java.util.Optional;
import java.util.function.Function;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client: holds the player, level, screen and options the mod reads; drawing parts stay empty. */
public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font(id -> null, false);
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    private final ModelManager modelManager = new ModelManager();
    private final TextureManager textureManager = new TextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers(1);
    public final GameRenderer gameRenderer = new GameRenderer(new ItemInHandRenderer());
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final ToastComponent toasts = new ToastComponent(this);
    private final DeltaTracker timer = DeltaTracker.ONE;
    private final Thread thread = Thread.currentThread();
    /** The client's resources: the assets on the class path. */
    private final ResourceManager resourceManager = id -> Optional.ofNullable(Minecraft.class.getClassLoader()
            .getResource("assets/" + id.getNamespace() + "/" + id.getPath())).map(url -> new Resource(url::openStream));

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        // Makes a new client when none exists, where the game's getInstance just returns its
        // single instance.
        return instance == null ? new Minecraft() : instance;
    }

    /** Opens a screen (null closes it); ScreenEvent.Opening may replace or cancel it, ScreenEvent.Closing marks the old one. */
    public void setScreen(Screen screen) {
        // A null screen stays null here, while the game's client puts the title screen in its
        // place when there is no level, or the death screen for a dying player.
        if (screen != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(this.screen, screen));
            if (opening.isCanceled()) {
                return;
            }
            screen = opening.getNewScreen();
        }
        if (this.screen != null && this.screen != screen) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(this.screen));
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Only a single-player game pauses, under a pause screen; this client plays on a remote server. */
    public boolean isPaused() {
        return hasSingleplayerServer() && screen != null && screen.isPauseScreen();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable task) {
        // Runs the task at once on the calling thread, while the game's client queues tasks sent
        // from other threads to its main thread.
        task.run();
    }

    public boolean isWindowActive() {
        // Always false here, while the game's client reports whether the window has focus.
        return false;
    }

    public boolean isSingleplayer() {
        return getSingleplayerServer() != null;
    }

    public boolean hasSingleplayerServer() {
        return getSingleplayerServer() != null;
    }

    public IntegratedServer getSingleplayerServer() {
        // Always null here, so isSingleplayer and hasSingleplayerServer are always false.
        return null;
    }

    public ServerData getCurrentServer() {
        return null;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public Entity getCameraEntity() {
        // Always the player here, while the game's client returns its camera entity, which can be
        // another entity when spectating.
        return player;
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        return entity.isCurrentlyGlowing();
    }

    public Overlay getOverlay() {
        return null;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public long getFrameTimeNs() {
        return 0L;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return sprite -> null;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return null;
    }
}
