// Stand-in for a Minecraft server, the host that loads the plug-in: three worlds, players, ticks and console
// lines. No game runs in it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    final List<World> worlds = List.of(new World("world", World.Environment.NORMAL),
            new World("world_nether", World.Environment.NETHER), new World("world_the_end", World.Environment.THE_END));
    final Map<String, Player> players = new LinkedHashMap<>();
    final Scheduler scheduler = new Scheduler();
    final CommandSender console;
    private final PluginManager pluginManager = new PluginManager();
    private final File folder;
    private final PrintStream out;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // The console is an op with every permission.
        console = new CommandSender(out) {
            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
        console.setOp(true);
        Bukkit.server = this;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Loads and enables the plug-in whose plugin.yml the class loader holds; its data folder is plugins/<name>. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<String, Command> commands = new HashMap<>();
        for (Object command : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put((String) command, new Command((String) command, plugin));
        }
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        pluginManager.plugins.add(plugin);
        // An exception from onEnable propagates out of loadPlugin here, whereas Bukkit catches and
        // logs it.
        plugin.onEnable();
        return plugin;
    }

    public void tick() {
        scheduler.tick();
    }

    public void stop() {
        // Plug-ins are disabled in load order here; Bukkit disables them in reverse order.
        List.copyOf(pluginManager.plugins).forEach(pluginManager::disablePlugin);
    }

    /** Runs a console line: one that stands for what a player does, or a command run as the console. */
    public void console(String line) throws Exception {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> {
                Player player = new Player(words[1], world(words.length > 2 ? words[2] : "world"), out);
                players.put(words[1], player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            // No event fires on quitting here, unlike Bukkit, which fires PlayerQuitEvent.
            case "quit" -> players.remove(words[1]);
            case "move" -> {
                Player player = players.get(words[1]);
                player.setWorld(world(words[2]));
                pluginManager.callEvent(new PlayerChangedWorldEvent(player));
            }
            case "op" -> players.get(words[1]).setOp(true);
            case "perm" -> players.get(words[1]).addPermission(words[2]);
            case "as" -> dispatch(players.get(words[1]), line.split(" ", 3)[2]);
            default -> dispatch(console, line);
        }
    }

    /** Runs a command line, or with "tab " before it shows its completions; a trailing space starts an empty argument. */
    boolean dispatch(CommandSender sender, String line) {
        boolean tab = line.startsWith("tab ");
        String[] words = tab ? line.substring(4).split(" ", -1) : line.split(" ");
        if (words[0].equals("tellraw") && !tab) {
            // tellraw <player|@a> <JSON text>: a JSON string is valid YAML, so SnakeYAML reads it.
            String[] parts = line.split(" ", 3);
            // A JSON object or array prints as its Java toString here, unlike the game's tellraw,
            // which renders text components.
            String text = String.valueOf((Object) new Yaml().load(parts[2]));
            players.values().stream().filter(player -> parts[1].equals("@a") || parts[1].equals(player.getName()))
                    .forEach(player -> player.sendMessage(text));
            return true;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (JavaPlugin plugin : pluginManager.plugins) {
            Command command = plugin.getCommand(words[0]);
            if (command == null) continue;
            if (tab) sender.sendMessage(String.valueOf(command.tabComplete(sender, words[0], args)));
            else command.execute(sender, words[0], args);
            return true;
        }
        sender.sendMessage("Unknown command: " + words[0]);
        return false;
    }

    private World world(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Loads plugins/*.jar from the working folder, then ticks 20 times a second and runs standard input's lines. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            try {
                for (String line; (line = lines.poll()) != null; ) {
                    if (line.equals("stop")) {
                        server.stop();
                        return;
                    }
                    server.console(line);
                }
                server.tick();
            } catch (Exception e) {
                out.println("Error: " + e);
            }
            Thread.sleep(50);
        }
    }
}
