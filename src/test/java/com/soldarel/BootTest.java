/*
 * Boots the mod once through TestBoot, then uses reflection over the mod's classes to check what
 * the boot wired up. It checks that every static DeferredRegister has bound entries and that each
 * config spec sits under its file and was written to disk. It also checks that every payload type
 * is registered and that each event subscriber has all its handlers on the right bus. Finally, the
 * mixin config must list each mixin on its correct side, and every mod entity, block entity and
 * menu must have a renderer or screen. modClasses finds the classes under com/soldarel, and
 * staticFields and the other helpers build on it.
 */
package com.soldarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldarel.content.outlawallay.OutlawAllayConfig;
import com.soldarel.network.AwardPayloads;
import com.soldarel.network.MidAutumnPayload;
import com.soldarel.network.PencilEditPayload;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixin;
import standin.Launcher;

class BootTest {
    /**
     * Obtained once when the test class initialises, so all tests share one booted mod and see any
     * state that earlier tests left, such as ticks already run.
     */
    private static final Launcher MOD = TestBoot.mod();

    @Test
    void bootFillsEveryDeferredRegister() throws Exception {
        int registers = 0;
        for (Field field : staticFields(DeferredRegister.class)) {
            // get(null) works because staticFields returns only static fields and has already made
            // them accessible.
            DeferredRegister<?> register = (DeferredRegister<?>) field.get(null);
            registers++;
            assertTrue(!register.getEntries().isEmpty(), field.toString());
            for (DeferredHolder<?, ?> holder : register.getEntries()) {
                assertTrue(holder.isBound(), field + ": " + holder.getId());
            }
        }
        // The lower bound catches a broken class scan: with zero fields found, the loop above
        // would pass without checking anything.
        assertTrue(registers > 12, "DeferredRegister fields found: " + registers);
    }

    @Test
    void bootRegistersEachConfigUnderItsFileAndLoadsIt() {
        // Maps each expected file name to its spec. Map.of throws on duplicate keys, so two
        // configs sharing a file name fail here.
        Map<String, IConfigSpec> specs = Map.of(SoldarelConfigFiles.COMMON, SoldarelConfig.COMMON_SPEC,
                SoldarelConfigFiles.ITEMS, ItemAvailability.SPEC, SoldarelConfigFiles.PEGBEAD, PegbeadConfig.SPEC,
                SoldarelConfigFiles.SCARY_FURNACE, ScaryFurnaceConfig.SPEC, SoldarelConfigFiles.AWARDS, AwardConfig.SPEC,
                SoldarelConfigFiles.LASSO, LassoConfig.SPEC, SoldarelConfigFiles.DRINK_ALIAS, DrinkPerksConfig.SPEC,
                OutlawAllayConfig.FILE_NAME, OutlawAllayConfig.SPEC);
        // Equal sizes, together with an identity match of each registered config to the spec for
        // its file name, mean every expected file is registered exactly once.
        assertEquals(specs.size(), MOD.container.getConfigs().size());
        for (ModConfig config : MOD.container.getConfigs()) {
            assertTrue(specs.get(config.getFileName()) == config.getSpec(), config.getFileName());
            assertTrue(config.getSpec().isLoaded(), config.getFileName());
            // The file must exist in the config directory, which shows the config was actually
            // written.
            assertTrue(Files.isRegularFile(FMLPaths.CONFIGDIR.get().resolve(config.getFileName())), config.getFileName());
        }
        // Ticking after the configs load checks that the booted server advances; the tick count
        // must reach at least 3.
        MOD.runTicks(3);
        assertTrue(MOD.server.getTickCount() >= 3);
    }

    @Test
    void bootRegistersEveryPayloadType() throws Exception {
        // Ids of every payload registration made through the registrar during boot.
        Set<ResourceLocation> registered = PayloadRegistrar.registrations().stream().map(each -> each.type().id())
                .collect(Collectors.toSet());
        Set<String> owners = new TreeSet<>();
        for (Field field : staticFields(CustomPacketPayload.Type.class)) {
            ResourceLocation id = ((CustomPacketPayload.Type<?>) field.get(null)).id();
            assertTrue(registered.contains(id), field + ": " + id);
            // Each declaring class is recorded so the loop below can require particular payload
            // classes to own a Type field themselves.
            owners.add(field.getDeclaringClass().getName());
        }
        for (Class<?> sent : List.of(AwardPayloads.Select.class, AwardPayloads.GiftAction.class, AwardPayloads.Scene.class,
                MidAutumnPayload.class, PencilEditPayload.class)) {
            assertTrue(owners.contains(sent.getName()), sent.getName());
        }
    }

    @Test
    void bootPutsEverySubscriberOnItsBus() throws Exception {
        int subscribers = 0;
        for (Class<?> type : modClasses()) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            // Only subscribers whose value includes the running dist are checked. The annotation's
            // bus selects the mod bus or the game bus.
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(MOD.dist)) {
                IEventBus bus = subscriber.bus() == EventBusSubscriber.Bus.MOD ? MOD.modBus : NeoForge.EVENT_BUS;
                // The bus must hold exactly one listener per @SubscribeEvent method of the class,
                // so a skipped or doubled registration fails.
                assertEquals(handlers(type), listeners(bus, type), type.getName());
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class)) {
                        // A handler's first parameter must be a mod-bus event exactly when its
                        // class subscribes on the mod bus. For example, a game-bus subscriber
                        // taking an IModBusEvent fails.
                        assertEquals(bus == MOD.modBus, IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]),
                                method.toString());
                    }
                }
                subscribers++;
            }
        }
        assertTrue(subscribers > 5, "subscribers: " + subscribers);
        // Soldarel.ServerEvents is checked on the game bus directly, independent of the annotation
        // loop above, and it must have at least one handler.
        assertTrue(handlers(Soldarel.ServerEvents.class) > 0);
        assertEquals(handlers(Soldarel.ServerEvents.class), listeners(NeoForge.EVENT_BUS, Soldarel.ServerEvents.class));
    }

    @Test
    void mixinConfigListsEveryMixinInItsSide() throws Exception {
        assertEquals(List.of("soldarel.mixins.json"), MOD.mixinConfigs);
        JsonObject json;
        try (InputStreamReader in = new InputStreamReader(BootTest.class.getClassLoader()
                .getResourceAsStream("soldarel.mixins.json"), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Class names in the JSON are relative to its package field, so this prefix is cut from
        // each found mixin's name before comparing.
        String prefix = json.get("package").getAsString() + ".";
        Set<String> common = new TreeSet<>();
        Set<String> client = new TreeSet<>();
        // Each @Mixin class goes to the client set when clientOnly finds client references in it,
        // and to the common set otherwise. Both sets must equal the JSON arrays, so a missing
        // entry, an extra entry or one on the wrong side fails.
        for (Class<?> type : modClasses()) {
            if (type.isAnnotationPresent(Mixin.class)) {
                (clientOnly(type) ? client : common).add(type.getName().substring(prefix.length()));
            }
        }
        assertEquals(common, names(json.getAsJsonArray("mixins")));
        assertEquals(client, names(json.getAsJsonArray("client")));
    }

    @Test
    void clientRegistersRenderersAndScreensOfTheModsTypes() throws Exception {
        // Renderers and screens are only registered on a client, so the boot must have run as one.
        assertTrue(MOD.dist.isClient());
        assertEquals(List.of(), unmatched(BuiltInRegistries.ENTITY_TYPE, MOD.entityRenderers.keySet()));
        Set<Class<?>> drawn = new HashSet<>();
        // For each block entity type with a registered renderer, one block entity is created for
        // every block the type accepts, and its class is collected.
        for (BlockEntityType<?> type : MOD.blockEntityRenderers.keySet()) {
            for (Block block : BuiltInRegistries.BLOCK) {
                if (type.isValid(block.defaultBlockState())) {
                    drawn.add(type.create(BlockPos.ZERO, block.defaultBlockState()).getClass());
                }
            }
        }
        int renderers = 0;
        for (Class<?> type : modClasses()) {
            for (Type each : type.getGenericInterfaces()) {
                // A mod class implementing BlockEntityRenderer with a concrete class argument
                // counts as a renderer. That class must appear among those collected above, so a
                // renderer whose type was never registered fails.
                if (each instanceof ParameterizedType renderer && renderer.getRawType() == BlockEntityRenderer.class
                        && renderer.getActualTypeArguments()[0] instanceof Class<?> target) {
                    assertTrue(drawn.contains(target), type.getName());
                    renderers++;
                }
            }
        }
        // The lower bound catches a scan that finds no renderers and would otherwise pass.
        assertTrue(renderers > 10, "block entity renderers: " + renderers);
        assertEquals(List.of(), unmatched(BuiltInRegistries.MENU, MOD.menuScreens.keySet()));
    }

    private static <T> List<ResourceLocation> unmatched(Registry<T> registry, Set<?> registered) {
        // Returns the soldarel-namespace keys whose value is absent from the registered set; an
        // empty list means every mod entry is covered.
        return registry.entrySet().stream().filter(entry -> entry.getKey().location().getNamespace().equals("soldarel"))
                .filter(entry -> !registered.contains(entry.getValue())).map(entry -> entry.getKey().location()).toList();
    }

    /** A mixin that targets or calls classes the dedicated server does not have. */
    private static boolean clientOnly(Class<?> mixin) throws Exception {
        // Reads the mixin's own .class resource as ISO-8859-1 so each byte maps to one char. It
        // then searches for a /client/ path, the blaze3d package, or a dotted .client. name.
        // Nested or lambda classes stored in separate files are not read.
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            String bytes = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            return Pattern.compile("/client/|com/mojang/blaze3d/|\\.client\\.").matcher(bytes).find();
        }
    }

    private static Set<String> names(JsonArray array) {
        // A TreeSet makes the comparison ignore the order of the JSON entries and collapses
        // duplicates to one.
        Set<String> names = new TreeSet<>();
        array.forEach(each -> names.add(each.getAsString()));
        return names;
    }

    private static int handlers(Class<?> type) {
        // Counts only methods declared on the class itself, not inherited ones.
        return (int) Arrays.stream(type.getDeclaredMethods()).filter(method -> method.isAnnotationPresent(SubscribeEvent.class)).count();
    }

    /** The listeners the bus holds for a registered target (the bus keeps them per target). */
    @SuppressWarnings("unchecked")
    private static int listeners(IEventBus bus, Object target) throws ReflectiveOperationException {
        // Reads the bus implementation's private listeners map, which is keyed by registered
        // target. A target that was never registered gives 0. This depends on that field's name.
        Field field = bus.getClass().getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> list = ((Map<?, List<?>>) field.get(bus)).get(target);
        return list == null ? 0 : list.size();
    }

    private static List<Field> staticFields(Class<?> type) throws Exception {
        List<Field> fields = new ArrayList<>();
        for (Class<?> owner : modClasses()) {
            for (Field field : owner.getDeclaredFields()) {
                // Matches fields whose declared type is the given type or a subtype.
                if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The classes of the mod (not the stand-in), found beside Soldarel.class. */
    private static List<Class<?>> modClasses() throws Exception {
        // Resolves where Soldarel.class was loaded from; Files.walk below needs this location to
        // be a directory.
        Path root = Path.of(Soldarel.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve("com/soldarel"))) {
            for (Path file : files.filter(each -> each.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString();
                // Turns each path into a binary name by dropping the 6-character .class suffix and
                // turning slashes into dots. For example, com/soldarel/mixin/ItemCostMixin.class
                // becomes com.soldarel.mixin.ItemCostMixin. Passing false for initialize keeps
                // static initialisers from running.
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, BootTest.class.getClassLoader()));
            }
        }
        return classes;
    }
}
