// Stand-in host: a console in place of a Minecraft server running Fabric or NeoForge. It loads the
// mod the way that loader does, turns each typed line into that loader's own event, and prints each
// command the mod runs and each chat line that is broadcast.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class Launcher {
    private static final String USAGE = "lines: objective NAME | score HOLDER OBJECTIVE VALUE | join NAME | leave NAME"
            + " | chat NAME TEXT... | tick [N] | reload | scores";

    public final MinecraftServer server = new MinecraftServer();
    private final boolean fabric;
    private int printed;

    /** A host for the given loader, "fabric" or "neoforge", with a new server. */
    public Launcher(String loader) {
        if (!loader.equals("fabric") && !loader.equals("neoforge")) {
            throw new IllegalArgumentException("loader must be fabric or neoforge, not " + loader);
        }
        fabric = loader.equals("fabric");
    }

    /**
     * Loads the mod as the loader does: Fabric calls onInitialize() on each main entrypoint of
     * fabric.mod.json; NeoForge constructs the @Mod class whose id is the modId of
     * META-INF/neoforge.mods.toml, handing it a mod bus. The loaders' events are static, so this
     * runs once a process.
     */
    public void loadMod() throws Exception {
        ClassLoader classes = Thread.currentThread().getContextClassLoader();
        if (fabric) {
            try (var in = new InputStreamReader(resource(classes, "fabric.mod.json").openStream(), StandardCharsets.UTF_8)) {
                // Each main entry is read as a plain class-name string; Fabric Loader also accepts
                // object entries with an adapter and a value, which getAsString cannot read.
                for (JsonElement main : JsonParser.parseReader(in).getAsJsonObject()
                        .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    ((ModInitializer) Class.forName(main.getAsString(), true, classes).getConstructor().newInstance()).onInitialize();
                }
            }
            return;
        }
        URL toml = resource(classes, "META-INF/neoforge.mods.toml");
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(text);
        if (!modId.find()) {
            throw new IllegalStateException("no modId in " + toml);
        }
        // Only a constructor that takes the mod bus alone is looked up; NeoForge also accepts mod
        // constructors that take the mod container or the dist alongside the bus.
        findModClass(classes, toml.toURI(), modId.group(1)).getConstructor(IEventBus.class).newInstance(BusBuilder.builder().build());
    }

    private static URL resource(ClassLoader classes, String name) {
        URL url = classes.getResource(name);
        if (url == null) {
            throw new IllegalStateException("no " + name + " on the class path");
        }
        return url;
    }

    /** Scans the jar or folder that holds the mods.toml for the class annotated @Mod(modId). */
    private static Class<?> findModClass(ClassLoader classes, URI toml, String modId) throws Exception {
        try (FileSystem jar = toml.getScheme().equals("jar") ? FileSystems.newFileSystem(toml, Map.of()) : null) {
            Path root = Path.of(toml).getParent().getParent();
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(p -> p.toString().endsWith(".class")).toList();
            }
            for (Path file : files) {
                String path = root.relativize(file).toString();
                Class<?> type = Class.forName(path.substring(0, path.length() - 6).replace(file.getFileSystem().getSeparator(), "."), false, classes);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    return type;
                }
            }
        }
        throw new IllegalStateException("no @Mod(\"" + modId + "\") class");
    }

    public void started() {
        if (fabric) {
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        } else {
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        }
    }

    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server, name);
        server.getPlayerList().placeNewPlayer(player);
        if (fabric) {
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), null, server);
        } else {
            // Only the login event is posted here; in NeoForge a joining player also gets an
            // OnDatapackSyncEvent, which this join never posts.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }
        return player;
    }

    public void leave(String name) {
        server.getPlayerList().remove(online(name));
    }

    /** Returns true when the line is broadcast. */
    public boolean chat(String name, String text) {
        ServerPlayer player = online(name);
        if (fabric) {
            return ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new PlayerChatMessage(text), player, null);
        }
        return !NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text)).isCanceled();
    }

    public void tick() {
        if (fabric) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        } else {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    /** A datapack reload that succeeded: Fabric's end of reload, NeoForge's datapack sync. */
    public void reload() {
        if (fabric) {
            ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, null, true);
        } else {
            NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList()));
        }
    }

    private ServerPlayer online(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Runs one console line. */
    void run(String line) {
        String[] words = line.strip().split("\\s+");
        switch (words[0]) {
            case "objective" -> server.getScoreboard().addObjective(arguments(words, 1)[1]);
            case "score" -> {
                arguments(words, 3);
                Objective objective = server.getScoreboard().getObjective(words[2]);
                if (objective == null) {
                    throw new IllegalArgumentException("no objective " + words[2]);
                }
                server.getScoreboard().getOrCreatePlayerScore(ScoreHolder.forNameOnly(words[1]), objective).set(Integer.parseInt(words[3]));
            }
            case "join" -> join(arguments(words, 1)[1]);
            case "leave" -> leave(arguments(words, 1)[1]);
            case "chat" -> {
                String[] chat = arguments(line.strip().split("\\s+", 3), 2);
                boolean broadcast = chat(chat[1], chat[2]);
                printCommands();
                if (broadcast) {
                    System.out.println("<" + chat[1] + "> " + chat[2]);
                }
            }
            case "tick" -> {
                int ticks = words.length == 1 ? 1 : Integer.parseInt(arguments(words, 1)[1]);
                for (int i = 0; i < ticks; i++) {
                    tick();
                }
            }
            case "reload" -> reload();
            case "scores" -> server.getScoreboard().listScores().forEach(System.out::println);
            default -> throw new IllegalArgumentException("unknown line; " + USAGE);
        }
    }

    private static String[] arguments(String[] words, int count) {
        if (words.length != count + 1) {
            throw new IllegalArgumentException(words[0] + " takes " + count + " argument(s); " + USAGE);
        }
        return words;
    }

    /** Prints the commands run since the last call, each with its source. */
    private void printCommands() {
        List<Commands.Run> runs = server.getCommands().runs();
        for (; printed < runs.size(); printed++) {
            System.out.println(runs.get(printed));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher fabric|neoforge");
            System.exit(2);
        }
        Launcher host = new Launcher(args[0]);
        host.loadMod();
        host.started();
        System.out.println("server started with " + args[0] + "; " + USAGE);
        host.printCommands();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                host.run(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
            host.printCommands();
        }
    }
}
