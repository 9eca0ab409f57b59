// Example host that does NeoForge/FML's part: loads the renvatro mod, then runs a small game loop on standard input.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.renvatro.RenvaTroMod;

import org.joml.Matrix4f;

public final class GameHost {
    /** System property naming the game directory (config files go to its config/ folder); default "run". */
    public static final String GAME_DIR_PROPERTY = "host.gameDir";
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;
    /** The flat world: one stone layer at this y, x and z from -32 to 31; the player stands on it at (0.5, 64, 0.5). */
    public static final int FLOOR_Y = 63;
    private static final int FLOOR_RADIUS = 32;

    static {
        // The mod's log lines go to standard output, before any slf4j logger exists (info level even
        // inside `mvn -q exec:java`, whose quiet flag sets the simple logger's level to error).
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "false");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        // The event bus logs through log4j-api; its simple logger avoids the "no implementation" warning.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private static GameHost instance;

    private final Path gameDir;
    private final IEventBus modBus;
    private final ModContainer container;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();
    private ServerLevel level;
    private ServerPlayer player;
    private GuiGraphics lastFrame;

    /** The mod loaded once per JVM (its statics forbid a second load), with a first world. */
    public static synchronized GameHost get() {
        if (instance == null) {
            instance = new GameHost();
            instance.newWorld();
        }
        return instance;
    }

    private GameHost() {
        gameDir = Path.of(System.getProperty(GAME_DIR_PROPERTY, "run"));
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        IEventBus gameBus = NeoForge.EVENT_BUS;
        FMLEnvironment.dist = Dist.CLIENT;

        // The metadata names the mod; the @Mod class must carry the same id.
        Class<?> modClass = RenvaTroMod.class;
        String modId = readModId(modClass.getClassLoader());
        if (!modId.equals(modClass.getAnnotation(Mod.class).value())) {
            throw new IllegalStateException("No @Mod class for " + modId);
        }
        container = new ModContainer(modId, gameDir.resolve("config")) {
        };
        // FML builds the @Mod class by reflection, filling its constructor parameters by type;
        // this host calls the constructor directly with the mod bus and container.
        new RenvaTroMod(modBus, container);

        List<String> entries = listEntries(modClass);
        String modPackage = modClass.getPackageName().replace('.', '/') + "/";
        for (String entry : entries) {
            if (entry.startsWith(modPackage) && entry.endsWith(".class")) {
                Class<?> type = loadClass(entry, modClass.getClassLoader());
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                        && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                    (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(type);
                }
            }
        }

        // NeoForge posts a RegisterEvent for every registry, each with its live registry; this
        // host posts only these three, two of them with no registry.
        modBus.post(new RegisterEvent(Registries.DATA_COMPONENT_TYPE, null));
        modBus.post(new RegisterEvent(registryKey("item"), null));
        modBus.post(new RegisterEvent(registryKey("recipe_serializer"), BuiltInRegistries.RECIPE_SERIALIZER));
        modBus.post(new RegisterPayloadHandlersEvent());
        gameBus.post(new RegisterCommandsEvent(dispatcher));

        // The game loads recipes from data packs on each reload, in any namespace; this host reads
        // only the mod's own namespace, once, at load.
        String recipeDir = "data/" + modId + "/recipe/";
        for (String entry : entries) {
            if (entry.startsWith(recipeDir) && entry.endsWith(".json")) {
                String name = entry.substring(recipeDir.length(), entry.length() - ".json".length());
                recipes.put(ResourceLocation.fromNamespaceAndPath(modId, name), readRecipe(entry, modClass.getClassLoader()));
            }
        }
    }

    /** A fresh flat stone world with one server player (permission level 2) and its client copy. */
    public void newWorld() {
        level = new ServerLevel();
        ClientLevel clientLevel = new ClientLevel();
        fillFloor(level);
        fillFloor(clientLevel);

        player = new ServerPlayer(level, "Player");
        player.setPos(0.5, FLOOR_Y + 1, 0.5);
        player.setOnGround(true);
        level.addFreshEntity(player);

        LocalPlayer localPlayer = new LocalPlayer(clientLevel, "Player");
        localPlayer.setId(player.getId());
        localPlayer.setPos(0.5, FLOOR_Y + 1, 0.5);
        localPlayer.setOnGround(true);
        clientLevel.addFreshEntity(localPlayer);

        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = clientLevel;
        minecraft.player = localPlayer;
        minecraft.setScreen(null);
        minecraft.options.keyJump.setDown(false);
        PacketDistributor.connect(player);
        lastFrame = null;
    }

    /** Runs one command line ("/" optional) as the player; returns its feedback, or the syntax error's message. */
    public List<String> command(String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack source = new CommandSourceStack(player, 2);
        List<String> output = new ArrayList<>();
        String error = null;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            // The game reports a syntax error to the source as a failure message; this host only
            // appends the exception's message after the feedback.
            error = e.getMessage();
        }
        for (Component message : source.getSuccesses()) {
            output.add(message.getString());
        }
        for (Component message : source.getFailures()) {
            output.add(message.getString());
        }
        if (error != null) {
            output.add(error);
        }
        return output;
    }

    /** Runs n game ticks, each ending with a rendered frame. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tickOnce();
        }
    }

    private void tickOnce() {
        IEventBus gameBus = NeoForge.EVENT_BUS;
        // NeoForge also posts EntityTickEvent.Pre, level and server tick events and
        // ClientTickEvent.Pre each tick; this loop posts none of them and never ticks client-side
        // entities.
        for (ServerPlayer serverPlayer : level.players()) {
            gameBus.post(new PlayerTickEvent.Pre(serverPlayer));
            serverPlayer.tick();
            gameBus.post(new PlayerTickEvent.Post(serverPlayer));
        }
        List<Entity> entities = level.getEntities();
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity instanceof ServerPlayer || entity.isRemoved()) {
                continue;
            }
            entity.tick();
            gameBus.post(new EntityTickEvent.Post(entity));
        }
        entities.removeIf(Entity::isRemoved);
        gameBus.post(new ClientTickEvent.Post());
        renderFrame();
    }

    private void renderFrame() {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setup(minecraft.player);
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(minecraft.options.fov().get()),
                (float) GUI_WIDTH / GUI_HEIGHT, 0.05F, 1024.0F);
        // View space looks along -Z: turn by the yaw (yaw 0 faces +Z, hence the half turn), then by the pitch.
        Matrix4f modelView = new Matrix4f().rotationX((float) Math.toRadians(camera.getXRot()))
                .rotateY((float) Math.toRadians(camera.getYRot() + 180.0F));
        // The game posts this event for each of its render stages every frame; this host posts
        // only AFTER_LEVEL, once per tick.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, camera,
                projection, modelView));
        GuiGraphics graphics = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        // NeoForge posts RenderGuiEvent.Pre before this one; this host posts only Post, on a
        // GuiGraphics that records instead of drawing.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        lastFrame = graphics;
    }

    public IEventBus modBus() {
        return modBus;
    }

    public ModContainer container() {
        return container;
    }

    public Path gameDir() {
        return gameDir;
    }

    public Map<ResourceLocation, Recipe<?>> recipes() {
        return Collections.unmodifiableMap(recipes);
    }

    public ServerLevel level() {
        return level;
    }

    public ServerPlayer player() {
        return player;
    }

    /** The GuiGraphics of the last frame (null before the first tick of a world). */
    public GuiGraphics lastFrame() {
        return lastFrame;
    }

    /** Reads lines: "/command" runs a command and prints its feedback, "tick N" runs N ticks, "quit" ends. */
    public static void main(String[] args) throws IOException {
        GameHost host = get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            String[] words = line.split("\\s+");
            if (line.isEmpty()) {
                continue;
            } else if (line.equals("quit")) {
                break;
            } else if (line.startsWith("/")) {
                host.command(line).forEach(System.out::println);
            } else if (words.length == 2 && words[0].equals("tick") && words[1].matches("\\d{1,6}")) {
                host.tick(Integer.parseInt(words[1]));
            } else {
                System.out.println("Unknown input: " + line + " (use /<command>, tick <n> or quit)");
            }
            System.out.flush();
        }
    }

    private static void fillFloor(Level target) {
        for (int x = -FLOOR_RADIUS; x < FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z < FLOOR_RADIUS; z++) {
                target.setBlock(new BlockPos(x, FLOOR_Y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    private static <T> ResourceKey<Registry<T>> registryKey(String name) {
        return ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(name));
    }

    /** Every file name ("a/b/C.class") in the class-path location (directory or jar) of the given class. */
    private static List<String> listEntries(Class<?> anchor) {
        try {
            Path location = Path.of(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
            List<String> entries = new ArrayList<>();
            if (Files.isDirectory(location)) {
                try (Stream<Path> files = Files.walk(location)) {
                    files.filter(Files::isRegularFile)
                            .forEach(file -> entries.add(location.relativize(file).toString().replace('\\', '/')));
                }
            } else {
                try (JarFile jar = new JarFile(location.toFile())) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        entries.add(entry.getName());
                    }
                }
            }
            Collections.sort(entries);
            return entries;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> loadClass(String entry, ClassLoader loader) {
        String name = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first modId of META-INF/neoforge.mods.toml. */
    private static String readModId(ClassLoader loader) {
        try (InputStream stream = loader.getResourceAsStream("META-INF/neoforge.mods.toml");
                Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            // FML reads every mod listed in the file; this host takes only the first modId.
            List<Config> mods = new TomlParser().parse(reader).get("mods");
            return mods.get(0).get("modId");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Decodes one recipe JSON through the serializer its "type" names. */
    private static Recipe<?> readRecipe(String entry, ClassLoader loader) {
        try (InputStream stream = loader.getResourceAsStream(entry);
                Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
            if (serializer == null) {
                throw new IllegalStateException("No recipe serializer " + type + " for " + entry);
            }
            return serializer.codec().decode(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
