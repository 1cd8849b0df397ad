package garsanix.fairXaero;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test runs the plug-in in the stand-in server, as a server loads it, and reads what the server printed. */
class XaeroForceDisablerTest {

    /**
     * JUnit gives each test a fresh temporary folder as the server root, so no config.yml carries
     * over between tests.
     */
    @TempDir
    File folder;
    /**
     * The console, the players and the plug-in's logger all print here; output() drains it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;
    private File configFile;

    @BeforeEach
    void createServer() {
        // The Server constructor also sets Bukkit.server, so static Bukkit calls reach the server
        // of the running test.
        server = new Server(folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
        // Same path that loadPlugin gives the data folder, plugins/<name>/config.yml, for the name
        // FairXaero that the log prefix shows.
        configFile = new File(folder, "plugins/FairXaero/config.yml");
    }

    /** Writes config.yml as an admin would, unless null, then loads the plug-in from the test class path. */
    private JavaPlugin start(String config) throws Exception {
        if (config != null) {
            // The data folder does not exist before the plug-in first runs, so it is made before
            // writing.
            configFile.getParentFile().mkdirs();
            Files.writeString(configFile.toPath(), config);
        }
        JavaPlugin plugin = server.loadPlugin(getClass().getClassLoader());
        // Drops the enable message, so a test's own output() calls see only what its commands
        // caused.
        output();
        return plugin;
    }

    private void run(String... lines) throws Exception {
        // Server.console treats join, quit, move, op, perm and as lines as player actions and runs
        // anything else as a console command.
        for (String line : lines) server.console(line);
    }

    private void ticks(int count) {
        // Each tick runs the scheduler tasks now due; a task scheduled with delay 20 at tick 0
        // runs on the 20th call.
        for (int i = 0; i < count; i++) server.tick();
    }

    /** What the server printed since the last call. */
    private String output() {
        // Decoded as UTF-8, like the PrintStream that wrote it, so the § colour codes compare
        // correctly.
        String text = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return text;
    }

    /** The lines a player receives for these packets, read from the class's constants. */
    private static String to(String player, String... packets) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (String name : packets) {
            // DISABLE gives PACKET_DISABLE; a missing constant throws NoSuchFieldException and
            // fails the test.
            Field field = XaeroForceDisabler.class.getDeclaredField("PACKET_" + name);
            // Allows a private constant to be read; get(null) works because the field is static.
            field.setAccessible(true);
            // One line per packet, in the order given, as Player.sendMessage prints it: [Alex] ,
            // the constant, then a newline.
            lines.append('[').append(player).append("] ").append(field.get(null)).append('\n');
        }
        return lines.toString();
    }

    private FileConfiguration config() {
        // Read fresh from disk, so assertions see what the plug-in saved, not its in-memory
        // config.
        return FileConfiguration.load(configFile);
    }

    @Test
    void enableWritesDefaultConfigAndDisableSavesIt() throws Exception {
        // Loaded directly rather than through start, so the enable message is still in the buffer
        // to be checked.
        JavaPlugin plugin = server.loadPlugin(getClass().getClassLoader());
        assertEquals("[INFO] [FairXaero] FairXaero has been enabled successfully!\n", output());
        // With no config.yml present, the file written must match the bundled resource byte for
        // byte.
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(), Files.readAllBytes(configFile.toPath()));
        // The change is made only in memory; finding it in the file after stop shows that
        // disabling saves the config.
        plugin.getConfig().set("debug", true);
        server.stop();
        assertTrue(config().getBoolean("debug"));
        assertEquals("[INFO] [FairXaero] FairXaero has been disabled successfully!\n", output());
        // A join plus 21 ticks, enough for join packets elsewhere, must print nothing once the
        // plug-in is disabled.
        run("join Alex");
        ticks(21);
        assertEquals("", output());
    }

    @Test
    void failureWhileEnablingDisablesThePlugin() throws Exception {
        // The flow sequence is never closed, so loading fails; the later unknown command shows the
        // plug-in left the server's list, which dispatch searches.
        start("global: [unclosed\n");
        run("xaero");
        assertEquals("Unknown command: xaero\n", output());
    }

    @Test
    void oldConfigIsMigratedOnce() throws Exception {
        // The old auto-settings layout, expected to become global.disable and global.fair-mode.
        start("auto-settings:\n  auto-disable: true\n  auto-fair: false\ndebug: true\n");
        // A reload after enabling must find nothing left to migrate, which the Migrating check
        // below confirms.
        run("xaero reload");
        FileConfiguration config = config();
        assertFalse(config.contains("auto-settings"));
        assertTrue(config.getBoolean("global.disable"));
        // Default true makes this fail when the key is missing, not only when it is false.
        assertFalse(config.getBoolean("global.fair-mode", true));
        assertTrue(config.getBoolean("debug"));
        assertTrue(config.contains("overrides"));
        assertFalse(output().contains("Migrating"));
    }

    @Test
    void debugLogsCommandsSettingsAndPermissionSkips() throws Exception {
        start("debug: true\nglobal:\n  disable: true\n");
        run("join Alex", "perm Alex xaero.ignoredisable", "xaero world");
        ticks(20);
        String log = output();
        assertTrue(log.contains("[INFO] [FairXaero] Command received: world\n"));
        assertTrue(log.contains("[INFO] [FairXaero] Applying settings for Alex in world | Disable: true | Fair: false\n"));
        assertTrue(log.contains("[INFO] [FairXaero] Player Alex has ignoredisable permission. Skipping disable packet.\n"));
    }

    @Test
    void noArgumentsShowsUsage() throws Exception {
        start(null);
        run("xaero");
        assertTrue(output().startsWith("§6XaeroUtils Usage:\n§e/xaero <scope> <setting> [value]\n"));
    }

    @Test
    void reloadReadsHandEditedConfigAndSendsPackets() throws Exception {
        start(null);
        run("join Alex");
        // Written outside the plug-in, so only the reload makes it see the change.
        Files.writeString(configFile.toPath(), "global:\n  disable: true\n");
        run("xaero reload");
        // After a reload the packets are expected after one tick, not after the join delay.
        ticks(1);
        assertEquals("§aConfiguration reloaded successfully!\n" + to("Alex", "DISABLE"), output());
    }

    @Test
    void manualPacketsReachEveryOnlinePlayer() throws Exception {
        start(null);
        run("join Alex", "join Bob world_the_end");
        ticks(21);
        // Drops the join packets so only the manual ones are compared.
        output();
        for (String name : new String[] {"DISABLE", "FAIR", "RESET", "FAIRNETHER"}) {
            run("xaero manual-" + name.toLowerCase());
            // The packet is handed to the main thread from a pool thread.
            for (int i = 0; i < 200 && printed.size() == 0; i++) {
                // Polls up to 200 times, about two seconds, ticking each time so the handed-over
                // task gets run.
                Thread.sleep(10);
                ticks(1);
            }
            // Bob is in world_the_end, so a manual packet reaches each player whatever the world.
            assertEquals(to("Alex", name) + to("Bob", name), output());
        }
    }

    @Test
    void showsGlobalValuesAndWorldOverrides() throws Exception {
        start("global:\n  disable: true\n  fair-mode: false\noverrides:\n  world_nether:\n    fair-mode: true\n");
        // world_nether overrides only fair-mode and world has no override, so the expected text
        // shows inherited values marked (global).
        run("xaero global", "xaero world_nether disable", "xaero world");
        assertEquals("§6Settings for global:\n§e disable: true\n§e fair-mode: false\n"
                + "§6Settings for world_nether:\n§e disable: §7true (global)\n§e fair-mode: true\n"
                + "§6Settings for world:\n§7 (Inherits Global)\n§7 disable: true (global)\n§7 fair-mode: false (global)\n",
                output());
    }

    @Test
    void setAndUnsetWriteConfigAndApplyAtOnce() throws Exception {
        start(null);
        run("join Alex world_nether");
        ticks(21);
        output();
        // The file is already written when the command returns, before any tick.
        run("xaero world_nether disable true");
        assertTrue(config().getBoolean("overrides.world_nether.disable"));
        ticks(1);
        assertEquals("§aSet disable to true in world_nether\n" + to("Alex", "DISABLE"), output());
        run("xaero world_nether disable unset");
        assertFalse(config().contains("overrides.world_nether.disable"));
        ticks(1);
        // With the only override gone, the nether falls back to the default global values, and
        // RESET is expected.
        assertEquals("§aUnset disable in world_nether\n" + to("Alex", "RESET"), output());
    }

    @Test
    void onlyOpsAndEditorsMayUseTheCommand() throws Exception {
        start(null);
        run("join Alex", "join Bob", "perm Bob xaero.edit", "join Carol", "op Carol");
        // as runs a line as that player; with tab, a trailing space asks for completions of an
        // empty next argument. Alex has neither op nor xaero.edit, so he is refused and gets no
        // completions.
        run("as Alex xaero", "as Alex tab xaero ", "as Bob tab xaero global ", "as Carol tab xaero global ");
        assertEquals("[Alex] §cYou don't have permission to use this command.\n[Alex] []\n"
                + "[Bob] [disable, fair-mode]\n[Carol] [disable, fair-mode]\n", output());
    }

    @Test
    void tabCompletesScopesSettingsAndValues() throws Exception {
        start(null);
        run("tab xaero ", "tab xaero world_nether ", "tab xaero reload ", "tab xaero manual-fair x ",
                "tab xaero global fair-mode ", "tab xaero world fair-mode ");
        // A world setting offers null, to unset it, while a global one does not, as the global
        // test below shows.
        assertEquals("[global, reload, world, world_nether, world_the_end]\n[disable, fair-mode]\n[]\n[]\n"
                + "[false, true]\n[false, null, true]\n", output());
    }

    @Test
    void joinSendsPacketsOfTheWorldAfter20Ticks() throws Exception {
        start("global:\n  disable: true\n  fair-mode: true\n");
        run("join Alex");
        // No packets at tick 20 and packets at tick 21 check the delay on both sides.
        ticks(20);
        assertEquals("", output());
        ticks(1);
        assertEquals(to("Alex", "DISABLE", "FAIR"), output());
    }

    @Test
    void worldChangeSendsPacketsOfTheNewWorld() throws Exception {
        start("overrides:\n  world_the_end:\n    disable: true\n");
        run("join Alex");
        ticks(21);
        output();
        run("move Alex world_the_end");
        // After a move the same 20-tick boundary is checked again.
        ticks(20);
        assertEquals("", output());
        ticks(1);
        assertEquals(to("Alex", "DISABLE"), output());
    }

    @Test
    void worldOverrideReplacesOnlyTheValuesItSets() throws Exception {
        start("global:\n  disable: true\n  fair-mode: true\noverrides:\n  world_the_end:\n    disable: false\n");
        run("join Alex world_the_end", "join Bob");
        ticks(21);
        // Alex's override sets disable false while fair-mode still inherits true, so only FAIR;
        // Bob in world gets both.
        assertEquals(to("Alex", "FAIR") + to("Bob", "DISABLE", "FAIR"), output());
    }

    @Test
    void netherGetsFairAndNetherPacketsWhenGlobalFairIsOnButNeitherApplies() throws Exception {
        start("global:\n  fair-mode: true\noverrides:\n  world_nether:\n    fair-mode: false\n  world:\n    fair-mode: false\n");
        run("join Alex world_nether", "join Bob", "join Carol world_nether", "perm Carol xaero.ignorefair");
        ticks(21);
        // Alex gets FAIR plus both nether packets; Bob's world has fair-mode false and no disable,
        // so RESET; Carol's ignorefair also leaves RESET.
        assertEquals(to("Alex", "FAIR", "FAIRNETHER_MINIMAP", "FAIRNETHER") + to("Bob", "RESET") + to("Carol", "RESET"),
                output());
    }

    @Test
    void ignorePermissionsSpareTheirPacket() throws Exception {
        start("global:\n  disable: true\n  fair-mode: true\n");
        run("join Alex", "perm Alex xaero.ignoredisable", "join Bob", "perm Bob xaero.ignorefair",
                "join Carol", "perm Carol xaero.ignoredisable", "perm Carol xaero.ignorefair");
        ticks(21);
        // Alex skips DISABLE, Bob skips FAIR, and Carol, skipping both, gets RESET rather than
        // nothing.
        assertEquals(to("Alex", "FAIR") + to("Bob", "DISABLE") + to("Carol", "RESET"), output());
    }

    @Test
    void fairIsAnAliasAndGlobalUnsetBecomesFalse() throws Exception {
        start("global:\n  disable: true\n");
        // fair is taken as fair-mode, and unsetting a global value writes false instead of
        // removing the key.
        run("xaero global fair true", "xaero global disable unset");
        assertTrue(config().getBoolean("global.fair-mode"));
        assertFalse(config().getBoolean("global.disable", true));
        assertTrue(output().contains("§cCannot unset global value. defaulting to false.\n§aSet disable to false in global\n"));
    }

    @Test
    void unknownSettingAndInvalidValueAreRefused() throws Exception {
        start(null);
        byte[] before = Files.readAllBytes(configFile.toPath());
        run("xaero global speed true", "xaero world disable maybe");
        assertEquals("§cUnknown setting: speed. Valid: fair-mode, disable\n§cInvalid value. Use true, false, or unset/null\n",
                output());
        // Identical bytes prove neither refused command saved the config.
        assertArrayEquals(before, Files.readAllBytes(configFile.toPath()));
    }

    @Test
    void playerWhoQuitsBeforeTheDelayGetsNothing() throws Exception {
        start("debug: true\n");
        run("join Alex");
        ticks(5);
        // Alex leaves the player map before the join delay ends; with debug on, empty output means
        // no packet and no log line for him.
        run("quit Alex");
        ticks(30);
        assertEquals("", output());
    }
}
