package com.telverel.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.rpgwarehouse.storage.platform.PlatformHelper;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * The example host: plays the loader, an integrated server and its players' clients in one JVM,
 * and reads one action a line (see the README).
 */
public final class ExampleHost {
    private static String loadedLoader;

    static {
        // Netty finds log4j-api (which the NeoForge bus brings) without an implementation; its simple logger is enough here.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private final String loader;
    private final Path runDir;
    private final Minecraft mc = Minecraft.getInstance();
    private final Map<UUID, int[]> mouse = new HashMap<>();
    /** Players who left, kept as the server keeps their player data. */
    private final Map<UUID, ServerPlayer> departed = new HashMap<>();
    private MinecraftServer server;

    public static void main(String[] args) throws IOException {
        ExampleHost host = new ExampleHost(args.length > 0 ? args[0] : "fabric", Path.of("run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && host.perform(line); line = in.readLine()) {
        }
        host.stopServer();
    }

    /** Loads the mod as the loader does (once per JVM), then starts a server in a fresh world under runDir. */
    public ExampleHost(String loader, Path runDir) throws IOException {
        this.loader = loader;
        this.runDir = runDir;
        if (Files.exists(runDir)) {
            try (Stream<Path> files = Files.walk(runDir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(runDir.resolve("world"));
        ModConfig.file = runDir.resolve("config/rpgwarehouse.json");
        ModConfig.reload();
        DatabaseManager.reset();
        if (loadedLoader == null) {
            loadMod();
            loadedLoader = loader;
        } else if (!loadedLoader.equals(loader)) {
            throw new IllegalStateException("This JVM has loaded the mod for " + loadedLoader);
        }
        startServer();
    }

    private void loadMod() {
        try {
            switch (loader) {
                case "fabric" -> {
                    JsonObject entrypoints = readJson("fabric.mod.json").getAsJsonObject("entrypoints");
                    for (JsonElement main : entrypoints.getAsJsonArray("main")) {
                        ((net.fabricmc.api.ModInitializer) construct(main.getAsString())).onInitialize();
                    }
                    for (JsonElement client : entrypoints.getAsJsonArray("client")) {
                        ((net.fabricmc.api.ClientModInitializer) construct(client.getAsString())).onInitializeClient();
                    }
                }
                case "forge" -> {
                    net.minecraftforge.fml.loading.FMLEnvironment.dist = net.minecraftforge.api.distmarker.Dist.CLIENT;
                    modClass(net.minecraftforge.fml.common.Mod.class, modId("META-INF/mods.toml")).getConstructor().newInstance();
                    var setup = new net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent();
                    var modBus = net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.get().getModBusGroup();
                    net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent.getBus(modBus).post(setup);
                    setup.runQueuedWork();
                }
                case "neoforge" -> {
                    net.neoforged.fml.loading.FMLEnvironment.setDist(net.neoforged.api.distmarker.Dist.CLIENT);
                    IEventBus modBus = BusBuilder.builder().build();
                    modClass(net.neoforged.fml.common.Mod.class, modId("META-INF/neoforge.mods.toml")).getConstructor(IEventBus.class).newInstance(modBus);
                    modBus.post(new RegisterMenuScreensEvent());
                    modBus.post(new EntityRenderersEvent.RegisterRenderers());
                }
                default -> throw new IllegalArgumentException("Unknown loader " + loader + " (fabric, forge or neoforge)");
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Cannot load the mod", e);
        }
    }

    private static JsonObject readJson(String resource) throws IOException {
        try (var in = ExampleHost.class.getClassLoader().getResourceAsStream(resource)) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static Object construct(String className) throws ReflectiveOperationException {
        return Class.forName(className).getConstructor().newInstance();
    }

    private static String modId(String tomlResource) throws IOException {
        try (var in = ExampleHost.class.getClassLoader().getResourceAsStream(tomlResource)) {
            Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IOException("No modId in " + tomlResource);
            return m.group(1);
        }
    }

    /** Finds the class carrying the loader's @Mod annotation for the mod id, as the loader's class scan does. */
    private static Class<?> modClass(Class<? extends Annotation> annotation, String modId) throws ReflectiveOperationException, IOException {
        Path root;
        try {
            root = Path.of(ExampleHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Annotation mod = Class.forName(name, false, ExampleHost.class.getClassLoader()).getAnnotation(annotation);
                if (mod != null && modId.equals(annotation.getMethod("value").invoke(mod))) return Class.forName(name);
            }
        }
        throw new ClassNotFoundException("No @Mod(\"" + modId + "\") class");
    }

    private boolean onArchitectury() {
        return !loader.equals("forge");
    }

    private void startServer() {
        server = new MinecraftServer(runDir.resolve("world"));
        mc.setSingleplayerServer(server);
        mc.players.clear();
        mc.level = new ClientLevel(Level.OVERWORLD);
        server.overworld().clientLevel = mc.level;
        if (onArchitectury()) {
            CommandRegistrationEvent.EVENT.invoker().register(server.getCommands().getDispatcher(), null, null);
            LifecycleEvent.SERVER_STARTING.invoker().stateChanged(server);
        } else {
            net.minecraftforge.event.RegisterCommandsEvent.BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(server.getCommands().getDispatcher()));
            net.minecraftforge.event.server.ServerStartingEvent.BUS.post(new net.minecraftforge.event.server.ServerStartingEvent(server));
        }
    }

    public void stopServer() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) close(player);
        if (onArchitectury()) LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(server);
        else net.minecraftforge.event.server.ServerStoppingEvent.BUS.post(new net.minecraftforge.event.server.ServerStoppingEvent(server));
    }

    /** Saves every block and block entity, stops the server, starts it again on the same world and lets the online players back in. */
    private void restart() {
        ServerLevel level = server.overworld();
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>(level.getBlocks());
        Map<BlockPos, CompoundTag> saved = new HashMap<>();
        blocks.keySet().forEach(pos -> {
            if (level.getBlockEntity(pos) != null) saved.put(pos, level.getBlockEntity(pos).saveCustomOnly(null));
        });
        List<ServerPlayer> online = new ArrayList<>(server.getPlayerList().getPlayers());
        stopServer();
        startServer();
        ServerLevel fresh = server.overworld();
        blocks.forEach((pos, state) -> {
            fresh.setBlock(pos, state, 0);
            if (saved.containsKey(pos)) fresh.getBlockEntity(pos).loadCustomOnly(saved.get(pos));
            fresh.sendBlockUpdated(pos, state, state, 3);
        });
        for (ServerPlayer player : online) {
            player.teleportTo(fresh, 0.5, 65, 0.5, Set.of(), 0, 0, false);
            addPlayer(player);
        }
    }

    private void addPlayer(ServerPlayer player) {
        server.getPlayerList().placeNewPlayer(player);
        mc.players.put(player.getUUID(), new LocalPlayer(mc.level, player.getUUID(), player.getScoreboardName(), player.permissions()));
        say(player.getScoreboardName() + " joined the game");
    }

    /** Runs one action line; false after "stop". */
    public boolean perform(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        System.out.println("> " + line.trim());
        try {
            if (a[0].equals("stop")) return false;
            act(a, line.trim());
            tick();
        } catch (RuntimeException e) {
            say("action failed: " + e);
        }
        return true;
    }

    private void act(String[] a, String line) {
        ServerLevel level = server.overworld();
        switch (a[0]) {
            case "join" -> {
                UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[1]).getBytes(StandardCharsets.UTF_8));
                ServerPlayer player = departed.containsKey(id) ? departed.remove(id) : new ServerPlayer(level, id, a[1], a.length > 2 && a[2].equals("op") ? 4 : 0);
                player.teleportTo(level, 0.5, 65, 0.5, Set.of(), 0, 0, false);
                addPlayer(player);
            }
            case "leave" -> {
                ServerPlayer player = player(a[1]);
                server.getPlayerList().remove(player);
                mc.players.remove(player.getUUID());
                departed.put(player.getUUID(), player);
                say(a[1] + " left the game");
            }
            case "give", "deposit" -> {
                ServerPlayer player = player(a[1]);
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(a[2])), a.length > 3 ? Integer.parseInt(a[3]) : 1);
                if (a.length > 4) stack.set(DataComponents.CUSTOM_NAME, Component.literal(String.join(" ", Arrays.copyOfRange(a, 4, a.length))));
                say((a[0].equals("give") ? "gave " : "deposited ") + stack + " to " + a[1]);
                if (a[0].equals("deposit")) RPGWarehouseMod.getAPI().depositItemToWarehouse(player, stack);
                else if (!player.getInventory().add(stack)) say("no room for " + stack);
            }
            case "hold" -> player(a[1]).getInventory().selected = Integer.parseInt(a[2]);
            case "inv" -> inventory(player(a[1]));
            case "where" -> say(a[1] + " is at " + player(a[1]).position());
            case "setblock" -> {
                level.setBlock(pos(a, 1), BuiltInRegistries.BLOCK.getValue(Identifier.parse(a[4])).defaultBlockState(), 3);
                say("block at " + pos(a, 1).toShortString() + ": " + blockName(pos(a, 1)));
            }
            case "use" -> {
                ServerPlayer player = player(a[1]);
                BlockPos pos = pos(a, 2);
                ItemStack held = player.getInventory().getSelectedItem();
                InteractionResult result = held.isEmpty() ? InteractionResult.PASS : held.getItem().useOn(new UseOnContext(level, player, pos, held));
                if (result == InteractionResult.PASS) {
                    BlockState state = level.getBlockState(pos);
                    result = state.getBlock().useWithoutItem(state, level, pos, player, new BlockHitResult(pos));
                }
                say("use -> " + result + "; block at " + pos.toShortString() + ": " + blockName(pos));
            }
            case "break" -> {
                ServerPlayer player = player(a[1]);
                BlockPos pos = pos(a, 2);
                BlockState state = level.getBlockState(pos);
                float progress = state.getBlock().getDestroyProgress(state, player, level, pos);
                if (progress <= 0) {
                    say(a[1] + " makes no progress mining " + blockName(pos));
                    return;
                }
                BlockEntity entity = level.getBlockEntity(pos);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                state.getBlock().playerDestroy(level, player, pos, state, entity, player.getInventory().getSelectedItem());
                say(a[1] + " broke it; block at " + pos.toShortString() + ": " + blockName(pos));
            }
            case "console" -> server.getCommands().performPrefixedCommand(new CommandSourceStack(server, null), line.substring(a[0].length()).trim());
            case "click", "type", "key", "scroll", "close", "screen" -> screenAction(a, line);
            case "render" -> render(pos(a, 1));
            case "restart" -> restart();
            default -> {
                if (a.length > 1 && a[1].startsWith("/")) {
                    server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player(a[0])), line.substring(a[0].length()).trim());
                } else {
                    say("unknown action: " + line);
                }
            }
        }
    }

    /** Input to a player's open screen, on that player's client. */
    private void screenAction(String[] a, String line) {
        LocalPlayer client = mc.players.get(player(a[1]).getUUID());
        AbstractContainerScreen<?> screen = client.screen;
        if (screen == null) {
            if (a[0].equals("close")) close(player(a[1]));
            else say(a[1] + " has no screen open");
            return;
        }
        mc.runAs(client.getUUID(), () -> {
            switch (a[0]) {
                case "click" -> {
                    mouse.put(client.getUUID(), new int[] {Integer.parseInt(a[2]), Integer.parseInt(a[3])});
                    frame(client);
                    boolean shift = line.endsWith(" shift");
                    int button = a.length > 4 && !a[4].equals("shift") ? Integer.parseInt(a[4]) : 0;
                    screen.mouseClicked(new MouseButtonEvent(Integer.parseInt(a[2]), Integer.parseInt(a[3]), button, shift ? 1 : 0), false);
                }
                // As in the game, each key is pressed before its character is typed; a letter's or digit's key code is its upper-case ASCII.
                case "type" -> line.substring(line.indexOf(a[1]) + a[1].length() + 1).codePoints().forEach(c -> {
                    screen.keyPressed(new KeyEvent(c < 128 ? Character.toUpperCase(c) : -1, 0, 0));
                    if (client.screen == screen) screen.charTyped(new CharacterEvent(c, 0));
                });
                case "key" -> screen.keyPressed(new KeyEvent(Integer.parseInt(a[2]), 0, 0));
                case "scroll" -> screen.mouseScrolled(Double.parseDouble(a[2]), Double.parseDouble(a[3]), 0, Double.parseDouble(a[4]));
                case "close" -> screen.onClose();
                case "screen" -> {
                    if (a.length > 4) mouse.put(client.getUUID(), new int[] {Integer.parseInt(a[3]), Integer.parseInt(a[4])});
                    try {
                        ImageIO.write(frame(client).image(), "png", runDir.resolve(a[2]).toFile());
                    } catch (IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                    say("saved " + a[1] + "'s screen to " + runDir.resolve(a[2]));
                }
                default -> throw new IllegalStateException();
            }
        });
    }

    /** Draws one frame of the player's screen at its mouse position, as the game does every frame. */
    private GuiGraphicsExtractor frame(LocalPlayer client) {
        int[] at = mouse.getOrDefault(client.getUUID(), new int[] {0, 0});
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(PlatformHelper.SCREEN_WIDTH, PlatformHelper.SCREEN_HEIGHT);
        client.screen.extractRenderState(graphics, at[0], at[1], 0);
        return graphics;
    }

    /** What a server tick does for the players: broadcast each open menu, or close it when it is no longer valid; then each client draws a frame. */
    private void tick() {
        server.overworld().tick();
        mc.level.tick();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.containerMenu == null) continue;
            if (player.containerMenu.stillValid(player)) player.containerMenu.broadcastChanges();
            else close(player);
        }
        for (LocalPlayer client : mc.players.values()) {
            if (client.screen != null) mc.runAs(client.getUUID(), () -> frame(client));
        }
    }

    private void close(ServerPlayer player) {
        player.closeContainer();
        LocalPlayer client = mc.players.get(player.getUUID());
        if (client != null) {
            client.screen = null;
            client.containerMenu = null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void render(BlockPos pos) {
        BlockEntity entity = mc.level.getBlockEntity(pos);
        BlockEntityRendererProvider provider = entity == null ? null : BlockEntityRenderers.get(entity.getType());
        if (provider == null) {
            say("no block entity renderer at " + pos.toShortString());
            return;
        }
        BlockEntityRenderer renderer = provider.create(new BlockEntityRendererProvider.Context(new ItemModelResolver(), mc.font));
        BlockEntityRenderState state = (BlockEntityRenderState) renderer.createRenderState();
        renderer.extractRenderState(entity, state, 0, new Vec3(pos.getX() + 0.5, pos.getY() + 3, pos.getZ() - 4), null);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderer.submit(state, new com.mojang.blaze3d.vertex.PoseStack(), collector, new CameraRenderState());
        if (collector.submitted.isEmpty()) say("the renderer submitted nothing");
    }

    private void inventory(ServerPlayer player) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (!player.getInventory().getItem(i).isEmpty()) items.add(i + ": " + player.getInventory().getItem(i));
        }
        say(player.getScoreboardName() + " inventory: " + (items.isEmpty() ? "empty" : String.join(", ", items)));
        UUID id = player.getUUID();
        for (int tab = 0; tab < DatabaseManager.getUnlockedTabs(id); tab++) {
            List<String> page = new ArrayList<>();
            List<ItemStack> stacks = DatabaseManager.getItems(id, tab, 0);
            for (int slot = 0; slot < stacks.size(); slot++) {
                String lock = DatabaseManager.getLockedSlots(id).get(tab + ":" + slot);
                if (!stacks.get(slot).isEmpty() || lock != null) page.add(slot + ": " + stacks.get(slot) + (lock != null ? " [" + lock + "]" : ""));
            }
            if (!page.isEmpty()) say(player.getScoreboardName() + " warehouse tab " + (tab + 1) + ": " + String.join(", ", page));
        }
        for (String group : ModConfig.get().currencyGroups.keySet()) {
            say(player.getScoreboardName() + " " + group + " in warehouse: " + RPGWarehouseMod.getAPI().countCurrency(id, group));
        }
        DatabaseManager.getOfflineSales(id).forEach(sale -> say(player.getScoreboardName() + " offline sale: " + sale));
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private String blockName(BlockPos pos) {
        return BuiltInRegistries.BLOCK.getKey(server.overworld().getBlockState(pos).getBlock()).toString();
    }

    private static void say(String text) {
        System.out.println("[host] " + text);
    }

    public MinecraftServer server() {
        return server;
    }
}
