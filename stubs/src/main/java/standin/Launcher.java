// Stand-in for NeoForge's loader (not the real one): loads the mod as NeoForge does and runs a stand-in server.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.event.village.WandererTradesEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Does NeoForge's part of loading the mod: reads META-INF/neoforge.mods.toml, constructs the {@code @Mod} class
 * with its bus and container, registers the {@code @EventBusSubscriber} classes for the Dist, fires the
 * registration and setup events, then starts a stand-in server with one level and one player and ticks it.
 */
public final class Launcher {
    /** The packages of the mod's own classes within the classes folder that also holds the stand-in. */
    private static final String MOD_PACKAGE = "com.soldarel.";
    private static final String MIXIN_PACKAGE = "com.soldarel.mixin.";
    private static Launcher booted;

    public final Dist dist;
    public final String modId;
    public final List<String> mixinConfigs = new ArrayList<>();
    public final IEventBus modBus;
    public final ModContainer container;
    public final Object mod;
    public final Map<Class<?>, EventBusSubscriber.Bus> subscribers = new LinkedHashMap<>();
    /** Client Dist only: what the client registration events collected. */
    public final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
    public final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new LinkedHashMap<>();
    public final Map<EntityType<?>, EntityRenderer<?>> builtRenderers = new LinkedHashMap<>();
    public final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> menuScreens = new LinkedHashMap<>();
    public MinecraftServer server;
    public ServerPlayer player;
    public int ticksRun;

    private Launcher(Dist dist, Path gameDir) throws ReflectiveOperationException {
        this.dist = dist;
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        Bootstrap.bootStrap();
        Config modsToml = readModsToml();
        List<Config> mods = modsToml.get("mods");
        // Only the first [[mods]] entry is loaded. NeoForge loads every mod that the mods.toml
        // declares.
        this.modId = mods.getFirst().get("modId");
        // The mixin config names are only collected here and printed by report; nothing in this
        // launcher applies them, whereas NeoForge hands them to Mixin.
        List<Config> mixins = modsToml.getOrElse("mixins", List.of());
        mixins.forEach(mixin -> mixinConfigs.add(mixin.get("config")));

        this.modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        this.container = new ModContainer(modId, modBus);
        List<Class<?>> classes = modClasses();
        Class<?> modClass = classes.stream()
                .filter(type -> type.isAnnotationPresent(Mod.class) && type.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class"));
        // Demands exactly a constructor taking (IEventBus, ModContainer). NeoForge also accepts
        // other orders and subsets of its injectable parameter types.
        Constructor<?> constructor = modClass.getConstructor(IEventBus.class, ModContainer.class);
        this.mod = constructor.newInstance(modBus, container);
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(dist)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                subscribers.put(type, subscriber.bus());
            }
        }
        // Loads every config type except SERVER, including CLIENT configs when the Dist is
        // DEDICATED_SERVER. NeoForge loads client configs only on the client.
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() != ModConfig.Type.SERVER) {
                config.load(FMLPaths.CONFIGDIR.get());
            }
        }
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.all());
        registries.add(NeoForgeRegistries.ATTACHMENT_TYPES);
        for (Registry<?> registry : registries) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        modBus.post(new FMLCommonSetupEvent());
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist.isClient()) {
            startClient();
        }
    }

    /** Fires the client's registration events, as the client does while it starts, and builds the entity renderers. */
    private void startClient() {
        Minecraft minecraft = Minecraft.getInstance();
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
        EntityRenderersEvent.RegisterLayerDefinitions layers = modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        layers.getLayerDefinitions().forEach((layer, definition) -> minecraft.getEntityModels().register(layer, definition.get()));
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        entityRenderers.putAll(renderers.getEntityRenderers());
        blockEntityRenderers.putAll(renderers.getBlockEntityRenderers());
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(minecraft.getEntityRenderDispatcher(),
                minecraft.getItemRenderer(), minecraft.getBlockRenderer(), minecraft.gameRenderer.itemInHandRenderer,
                minecraft.getResourceManager(), minecraft.getEntityModels(), minecraft.font);
        entityRenderers.forEach((type, provider) -> builtRenderers.put(type, provider.create(context)));
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(
                minecraft.getBlockEntityRenderDispatcher(), minecraft.getBlockRenderer(), minecraft.getItemRenderer(),
                minecraft.getEntityRenderDispatcher(), minecraft.getEntityModels(), minecraft.font);
        blockEntityRenderers.values().forEach(provider -> provider.create(blockContext));
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins = new LinkedHashMap<>();
        skins.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        skins.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        modBus.post(new EntityRenderersEvent.AddLayers(builtRenderers, skins, minecraft.getEntityModels()));
        modBus.post(new RegisterMenuScreensEvent(menuScreens));
        BlockColors blockColors = new BlockColors();
        modBus.post(new RegisterColorHandlersEvent.Block(blockColors));
        modBus.post(new RegisterColorHandlersEvent.Item(new ItemColors(), blockColors));
        modBus.post(new RegisterClientTooltipComponentFactoriesEvent(new LinkedHashMap<>()));
        modBus.post(new RegisterItemDecorationsEvent(new LinkedHashMap<>()));
        modBus.post(new ModelEvent.RegisterAdditional(new LinkedHashSet<>()));
        modBus.post(new RegisterParticleProvidersEvent());
        modBus.post(new RegisterClientReloadListenersEvent());
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new RegisterShadersEvent(minecraft.getResourceManager()));
    }

    /** Loads the mod once per JVM; later calls return the same loaded mod. */
    public static synchronized Launcher boot(Dist dist, Path gameDir) {
        if (booted == null) {
            try {
                booted = new Launcher(dist, gameDir);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load the mod", e);
            }
        } else if (booted.dist != dist) {
            throw new IllegalStateException("Already booted as " + booted.dist);
        }
        return booted;
    }

    /**
     * Starts the stand-in server: its server configs, commands, trades and creative tabs, one overworld level and
     * one player in it.
     */
    public MinecraftServer startServer() {
        if (server == null) {
            server = new MinecraftServer();
            // The shown hook only records the server. NeoForge's hook at this point also posts
            // ServerAboutToStartEvent, which is never posted here.
            ServerLifecycleHooks.handleServerAboutToStart(server);
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() == ModConfig.Type.SERVER) {
                    config.load(FMLPaths.GAMEDIR.get().resolve("world/serverconfig"));
                }
            }
            post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            for (VillagerProfession profession : BuiltInRegistries.VILLAGER_PROFESSION) {
                Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
                for (int level = 1; level <= 5; level++) {
                    VillagerTrades.ItemListing[] known = VillagerTrades.TRADES.getOrDefault(profession, Int2ObjectMaps.emptyMap()).get(level);
                    trades.put(level, new ArrayList<>(known == null ? List.of() : List.of(known)));
                }
                post(new VillagerTradesEvent(trades, profession));
                Int2ObjectMap<VillagerTrades.ItemListing[]> result = new Int2ObjectOpenHashMap<>();
                trades.forEach((level, listings) -> result.put((int) level, listings.toArray(VillagerTrades.ItemListing[]::new)));
                VillagerTrades.TRADES.put(profession, result);
            }
            // The event gets empty lists rather than the vanilla wandering trader trades, and
            // whatever listeners add is not kept after the post. NeoForge fills the lists first
            // and uses the result.
            post(new WandererTradesEvent(new ArrayList<>(), new ArrayList<>()));
            CreativeModeTab.ItemDisplayParameters parameters =
                    new CreativeModeTab.ItemDisplayParameters(FeatureFlags.VANILLA_SET, false, server.registryAccess());
            for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> entry : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
                CreativeModeTab tab = entry.getValue();
                tab.buildContents(parameters);
                BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab, entry.getKey());
                tab.getDisplayItems().forEach(stack -> event.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS));
                modBus.post(event);
                tab.getDisplayItems().clear();
                tab.getDisplayItems().addAll(event.getParentEntries());
            }
            post(new ServerStartingEvent(server));
            ServerLevel overworld = server.overworld();
            player = new ServerPlayer(server, overworld, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"),
                    ClientInformation.createDefault());
            new ServerGamePacketListenerImpl(server, null, player, null);
            overworld.addNewPlayer(player);
            post(new ServerStartedEvent(server));
            post(new PlayerEvent.PlayerLoggedInEvent(player));
        }
        return server;
    }

    /**
     * Runs server ticks: the server, level, entity and player tick events around each level's tick (time, block ticks,
     * block entity tickers) and each entity's tick.
     */
    public void runTicks(int count) {
        startServer();
        for (int i = 0; i < count; i++) {
            post(new ServerTickEvent.Pre(server));
            for (ServerLevel level : server.getAllLevels()) {
                post(new LevelTickEvent.Pre(level));
                level.tick(() -> true);
                List<Entity> entities = new ArrayList<>();
                level.getEntities().getAll().forEach(entities::add);
                for (Entity entity : entities) {
                    if (entity.isRemoved() || entity.isPassenger()) {
                        continue;
                    }
                    if (!post(new EntityTickEvent.Pre(entity)).isCanceled()) {
                        if (entity instanceof Player each) {
                            post(new PlayerTickEvent.Pre(each));
                            each.tick();
                            post(new PlayerTickEvent.Post(each));
                        } else {
                            entity.tick();
                        }
                        post(new EntityTickEvent.Post(entity));
                    }
                }
                post(new LevelTickEvent.Post(level));
            }
            server.countTick();
            post(new ServerTickEvent.Post(server));
            ticksRun++;
        }
    }

    /** Stops the stand-in server, as closing the world does. */
    public void stopServer() {
        if (server != null) {
            post(new ServerStoppingEvent(server));
            post(new ServerStoppedEvent(server));
            ServerLifecycleHooks.handleServerStopped(server);
            server = null;
            player = null;
        }
    }

    private static <E extends Event> E post(E event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    /** What was loaded, one line a part. */
    public String report() {
        StringBuilder out = new StringBuilder();
        out.append("mod: ").append(modId).append(" (").append(mod.getClass().getName()).append(") on ").append(dist).append('\n');
        out.append("mixin configs: ").append(mixinConfigs).append('\n');
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.all());
        registries.add(NeoForgeRegistries.ATTACHMENT_TYPES);
        for (Registry<?> registry : registries) {
            long own = registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count();
            if (own > 0) {
                out.append("registry ").append(registry.key().location()).append(": ").append(own).append('\n');
            }
        }
        subscribers.forEach((type, bus) -> out.append("subscriber ").append(type.getName()).append(" on ").append(bus).append('\n'));
        container.getConfigs().forEach(config -> out.append("config ").append(config.getFileName())
                .append(" (").append(config.getType()).append(config.getSpec().isLoaded() ? ", loaded" : "").append(")\n"));
        PayloadRegistrar.registrations().forEach(payload -> out.append("payload ").append(payload.type().id())
                .append(payload.toServer() ? (payload.toClient() ? " (both ways)" : " (to server)") : " (to client)").append('\n'));
        if (server != null) {
            out.append("commands: ").append(server.getCommands().getDispatcher().getRoot().getChildren().stream()
                    .map(node -> node.getName()).sorted().toList()).append('\n');
        }
        if (dist.isClient()) {
            out.append("client: ").append(entityRenderers.size()).append(" entity renderers, ")
                    .append(blockEntityRenderers.size()).append(" block entity renderers, ")
                    .append(menuScreens.size()).append(" menu screens\n");
        }
        out.append("ticks run: ").append(ticksRun).append('\n');
        return out.toString();
    }

    public static void main(String[] args) {
        List<String> options = Arrays.asList(args);
        Dist dist = options.contains("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Launcher launcher = boot(dist, Path.of("run"));
        launcher.startServer();
        launcher.runTicks(options.stream().filter(arg -> arg.matches("\\d+")).mapToInt(Integer::parseInt).findFirst().orElse(20));
        System.out.print(launcher.report());
        launcher.stopServer();
    }

    private static Config readModsToml() {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) {
                throw new IllegalStateException("META-INF/neoforge.mods.toml is not on the classpath");
            }
            return new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The classes that sit beside the mods.toml: the mod's own folder or jar. */
    private static List<Class<?>> modClasses() throws ClassNotFoundException {
        URL toml = Launcher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        List<String> names = new ArrayList<>();
        try {
            if ("jar".equals(toml.getProtocol())) {
                String path = toml.getPath();
                try (JarFile jar = new JarFile(Path.of(new URL(path.substring(0, path.indexOf("!/"))).toURI()).toFile())) {
                    jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class")).forEach(names::add);
                }
            } else {
                Path root = Path.of(toml.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(file -> file.toString().endsWith(".class"))
                            .forEach(file -> names.add(root.relativize(file).toString().replace('\\', '/')));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            // Only classes under the mod's own package are scanned, and the mixin package is left
            // out. NeoForge scans every class in the mod file for @Mod and @EventBusSubscriber.
            if (className.startsWith(MOD_PACKAGE) && !className.startsWith(MIXIN_PACKAGE)) {
                classes.add(Class.forName(className, false, Launcher.class.getClassLoader()));
            }
        }
        return classes;
    }
}
