// Stand-in for NeoForge's loader (not the real one): loads the mod as NeoForge does and runs a stand-in server.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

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
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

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
    public MinecraftServer server;
    public ServerPlayer player;
    public int ticksRun;

    private Launcher(Dist dist, Path gameDir) throws ReflectiveOperationException {
        this.dist = dist;
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        Config modsToml = readModsToml();
        List<Config> mods = modsToml.get("mods");
        this.modId = mods.getFirst().get("modId");
        List<Config> mixins = modsToml.getOrElse("mixins", List.of());
        mixins.forEach(mixin -> mixinConfigs.add(mixin.get("config")));

        this.modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        this.container = new ModContainer(modId, modBus);
        List<Class<?>> classes = modClasses();
        Class<?> modClass = classes.stream()
                .filter(type -> type.isAnnotationPresent(Mod.class) && type.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class"));
        Constructor<?> constructor = modClass.getConstructor(IEventBus.class, ModContainer.class);
        this.mod = constructor.newInstance(modBus, container);
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(dist)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                subscribers.put(type, subscriber.bus());
            }
        }
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() != ModConfig.Type.SERVER) {
                config.load(FMLPaths.CONFIGDIR.get());
            }
        }
        for (MappedRegistry<?> registry : BuiltInRegistries.all()) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        modBus.post(new FMLCommonSetupEvent());
        if (dist.isClient()) {
            modBus.post(new FMLClientSetupEvent());
        }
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

    /** Starts the stand-in server: one overworld level and one player in it. */
    public MinecraftServer startServer() {
        if (server == null) {
            server = new MinecraftServer();
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() == ModConfig.Type.SERVER) {
                    config.load(FMLPaths.GAMEDIR.get().resolve("world/serverconfig"));
                }
            }
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
            ServerLevel overworld = server.overworld();
            player = new ServerPlayer(server, overworld);
            overworld.players().add(player);
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        }
        return server;
    }

    /** Runs server ticks, firing the server, level and player tick events around each. */
    public void runTicks(int count) {
        startServer();
        for (int i = 0; i < count; i++) {
            post(new ServerTickEvent.Pre(server));
            for (ServerLevel level : server.getAllLevels()) {
                post(new LevelTickEvent.Pre(level));
                level.tickTime();
                for (ServerPlayer each : List.copyOf(level.players())) {
                    post(new PlayerTickEvent.Pre(each));
                    post(new PlayerTickEvent.Post(each));
                }
                post(new LevelTickEvent.Post(level));
            }
            server.countTick();
            post(new ServerTickEvent.Post(server));
            ticksRun++;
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
        for (MappedRegistry<?> registry : BuiltInRegistries.all()) {
            long own = registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count();
            if (own > 0) {
                out.append("registry ").append(registry.key().location()).append(": ").append(own).append('\n');
            }
        }
        subscribers.forEach((type, bus) -> out.append("subscriber ").append(type.getName()).append(" on ").append(bus).append('\n'));
        container.getConfigs().forEach(config -> out.append("config ").append(config.getFileName())
                .append(" (").append(config.getType()).append(config.getSpec().isLoaded() ? ", loaded" : "").append(")\n"));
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
            if (className.startsWith(MOD_PACKAGE) && !className.startsWith(MIXIN_PACKAGE)) {
                classes.add(Class.forName(className, false, Launcher.class.getClassLoader()));
            }
        }
        return classes;
    }
}
