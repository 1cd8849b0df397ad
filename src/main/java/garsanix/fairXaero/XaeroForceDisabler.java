/*
 * Plugin that sends each player chat messages built from fixed formatting-code strings, choosing
 * which ones from a global pair of flags and optional per-world overrides read from config.yml.
 * loadConfiguration fills globalSettings and worldOverrides and replaces both on each call;
 * onEnable, reload and every setting change through the xaero command call it. Join and
 * world-change events, reloads and setting changes all go through handleWorldAction, which works
 * out the effective flags for the player's current world and passes them to applyMode, which
 * dispatches tellraw commands on the main thread. The manual subcommands skip this resolution and
 * broadcast one constant to every player.
 */
package garsanix.fairXaero;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class XaeroForceDisabler extends JavaPlugin implements Listener, TabCompleter {

    // ================================================================================================
    // DATA STRUCTURES
    // ================================================================================================

    private static final class Settings {
        Boolean fairMode;
        Boolean disable;

        Settings(Boolean fairMode, Boolean disable) {
            this.fairMode = fairMode;
            this.disable = disable;
        }
    }

    /**
     * Null until loadConfiguration first runs in onEnable; listeners are registered after that, so
     * event handlers see a loaded value.
     */
    private Settings globalSettings;
    /**
     * Keyed by the exact config section name and matched case-sensitively against world names;
     * only sections with at least one flag present are stored.
     */
    private final Map<String, Settings> worldOverrides = new HashMap<>();

    private volatile boolean debugEnabled = false;
    private Logger logger;
    /**
     * Guard flag set and cleared only inside handleReload.
     */
    private volatile boolean isReloading = false;

    /**
     * Fixed strings sent verbatim as quoted tellraw text; onCommand broadcasts them and applyMode
     * decides which go to a single player.
     */
    private static final String PACKET_DISABLE = "§n§o§m§i§n§i§m§a§p";
    private static final String PACKET_FAIR = "§f§a§i§r§x§a§e§r§o";
    private static final String PACKET_RESET = "§r§e§s§e§t§x§a§e§r§o";
    private static final String PACKET_FAIRNETHER = "§x§a§e§r§o§w§m§n§e§t§h§e§r§i§s§f§a§i§r";
    private static final String PACKET_FAIRNETHER_MINIMAP = "§x§a§e§r§o§m§m§n§e§t§h§e§r§i§s§f§a§i§r";

    // ================================================================================================
    // LIFECYCLE
    // ================================================================================================

    @Override
    public void onEnable() {
        // Assigned first because the catch block below logs through it.
        this.logger = getLogger();
        try {
            // saveDefaultConfig writes the bundled config only when none exists; any exception in
            // these steps disables the plugin instead of leaving it half started.
            saveDefaultConfig();
            loadConfiguration();
            if (debugEnabled) logger.info("Debugging is enabled");
            registerCommands();
            getServer().getPluginManager().registerEvents(this, this);
            logger.info("FairXaero has been enabled successfully!");
        } catch (Exception e) {
            logger.severe("Failed to enable FairXaero: " + e.getMessage());
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        try {
            // Listeners are removed first, then the in-memory configuration is written back to
            // config.yml.
            HandlerList.unregisterAll(this);
            saveConfig();
            logger.info("FairXaero has been disabled successfully!");
        } catch (Exception e) {
            logger.severe("Error during plugin disable: " + e.getMessage());
        }
    }

    // ================================================================================================
    // CONFIGURATION & MIGRATION
    // ================================================================================================

    private void loadConfiguration() {
        // Rereads config.yml from disk, discarding any in-memory changes that were not saved
        // first.
        reloadConfig();
        FileConfiguration config = getConfig();

        // --- Migration Logic ---
        config.getString("config-version", "1.0");

        // An auto-settings section marks the old configuration format
        if (config.contains("auto-settings")) {
            logger.info("Old configuration detected. Migrating to new format...");

            // Backup old booleans
            boolean oldAutoDisable = config.getBoolean("auto-settings.auto-disable", false);
            boolean oldAutoFair = config.getBoolean("auto-settings.auto-fair", false);
            boolean oldDebug = config.getBoolean("debug", false);

            // Delete old file and save the default config in its place
            File configFile = new File(getDataFolder(), "config.yml");
            // saveDefaultConfig does not overwrite an existing file, so deleting it first is what
            // lets the default layout be written.
            if (configFile.exists()) configFile.delete();

            saveDefaultConfig();
            reloadConfig();
            config = getConfig(); // Get the fresh new config

            // apply old values to the new structure
            config.set("global.disable", oldAutoDisable);
            config.set("global.fair-mode", oldAutoFair);
            config.set("debug", oldDebug);

            saveConfig();
            logger.info("Migration complete. Old settings preserved.");
        }

        // Load Debug
        debugEnabled = config.getBoolean("debug", false);

        // Load Global
        boolean gFair = config.getBoolean("global.fair-mode", false);
        boolean gDisable = config.getBoolean("global.disable", false);
        this.globalSettings = new Settings(gFair, gDisable);

        // Load Overrides
        worldOverrides.clear();
        ConfigurationSection overrides = config.getConfigurationSection("overrides");
        if (overrides != null) {
            for (String key : overrides.getKeys(false)) {
                ConfigurationSection section = overrides.getConfigurationSection(key);
                if (section == null) continue;

                // The contains check tells an absent key (null, inherit global) from an explicit
                // false; for example, a world_nether section holding only disable: true becomes
                // Settings(null, true).
                Boolean fair = section.contains("fair-mode") ? section.getBoolean("fair-mode") : null;
                Boolean disable = section.contains("disable") ? section.getBoolean("disable") : null;

                // A section with neither key is skipped, so that world behaves as having no
                // override.
                if (fair != null || disable != null) {
                    worldOverrides.put(key, new Settings(fair, disable));
                }
            }
        }
    }

    private void registerCommands() {
        // getCommand returns null when the command is not declared in plugin.yml; execution still
        // reaches onCommand through JavaPlugin.
        if (getCommand("xaero") != null) {
            getCommand("xaero").setTabCompleter(this);
        } else {
            logger.severe("Failed to register 'xaero' command!");
        }
    }

    // ================================================================================================
    // COMMAND HANDLING
    // ================================================================================================

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!cmd.getName().equalsIgnoreCase("xaero")) return false;
        // Operators pass without the xaero.edit permission.
        if (!sender.isOp() && !sender.hasPermission("xaero.edit")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendCommandUsage(sender);
            return true;
        }

        if (debugEnabled) logger.info("Command received: " + String.join(" ", args));

        // Subcommand names are matched lowercased, but the scope below keeps its original case
        // because world names and override keys are compared case-sensitively.
        String arg0 = args[0].toLowerCase();

        // Special Commands
        switch (arg0) {
            case "reload":
                handleReload(sender);
                return true;
            case "manual-disable":
                // Manual subcommands broadcast to every player through @a, ignoring world settings
                // and the ignore permissions.
                sendTellrawAsync(PACKET_DISABLE);
                return true;
            case "manual-fair":
                sendTellrawAsync(PACKET_FAIR);
                return true;
            case "manual-reset":
                sendTellrawAsync(PACKET_RESET);
                return true;
            case "manual-fairnether":
                sendTellrawAsync(PACKET_FAIRNETHER);
                return true;
        }

        // Scope Commands: xaero <scope> <setting> <value>
        // Scope can be "global" or a world name "world_nether"
        String scope = args[0];

        // "xaero <scope>" with nothing else lists that scope's settings.
        if (args.length < 2) {
            // Show settings for this scope
            showSettings(sender, scope);
            return true;
        }

        String setting = args[1].toLowerCase();
        if (setting.equals("fair")) setting = "fair-mode"; // Alias

        if (!setting.equals("fair-mode") && !setting.equals("disable")) {
            sender.sendMessage("§cUnknown setting: " + setting + ". Valid: fair-mode, disable");
            return true;
        }

        // Two arguments list the whole scope, not only the named setting.
        if (args.length == 2) {
            // Show specific setting status
            showSpecificSetting(sender, scope, setting);
            return true;
        }

        // Set value: xaero <scope> <setting> <value>
        String valueStr = args[2].toLowerCase();
        // "unset" or "null" yields null, which removes the key from an override; for example,
        // "xaero world_nether disable unset" makes that world inherit global.disable.
        Boolean value = null;
        if (valueStr.equals("true")) value = true;
        else if (valueStr.equals("false")) value = false;
        else if (valueStr.equals("null") || valueStr.equals("unset")) value = null;
        else {
            sender.sendMessage("§cInvalid value. Use true, false, or unset/null");
            return true;
        }

        handleConfigSet(sender, scope, setting, value);
        return true;
    }

    private void handleConfigSet(CommandSender sender, String scope, String setting, Boolean value) {
        // Any scope other than "global" (in any case) becomes an override path, whether or not a
        // world by that name exists.
        boolean isGlobal = scope.equalsIgnoreCase("global");
        FileConfiguration config = getConfig();

        String path;
        if (isGlobal) {
            path = "global." + setting;
            if (value == null) {
                sender.sendMessage("§cCannot unset global value. defaulting to false.");
                value = false;
            }
        } else {
            path = "overrides." + scope + "." + setting;
        }

        // Setting null removes the key; the save must come before loadConfiguration, because its
        // reloadConfig rereads the file and would otherwise drop this change.
        config.set(path, value);
        saveConfig();
        loadConfiguration(); // Reload to apply
        if (value == null) {
            sender.sendMessage("§aUnset " + setting + " in " + scope);
        } else {
            sender.sendMessage("§aSet " + setting + " to " + value + " in " + scope);
        }

        // Apply immediately to all online players
        for (Player p : Bukkit.getOnlinePlayers()) {
            handleWorldAction(p, p.getWorld().getName());
        }
    }

    private void showSettings(CommandSender sender, String scope) {
        boolean isGlobal = scope.equalsIgnoreCase("global");
        sender.sendMessage("§6Settings for " + scope + ":");

        if (isGlobal) {
            sender.sendMessage("§e disable: " + globalSettings.disable);
            sender.sendMessage("§e fair-mode: " + globalSettings.fairMode);
        } else {
            // With an override present, each field falls back to the global value on its own,
            // shown in grey with a "(global)" tag.
            Settings ov = worldOverrides.get(scope);
            if (ov == null) {
                sender.sendMessage("§7 (Inherits Global)");
                sender.sendMessage("§7 disable: " + globalSettings.disable + " (global)");
                sender.sendMessage("§7 fair-mode: " + globalSettings.fairMode + " (global)");
            } else {
                sender.sendMessage("§e disable: " + (ov.disable != null ? ov.disable : "§7" + globalSettings.disable + " (global)"));
                sender.sendMessage("§e fair-mode: " + (ov.fairMode != null ? ov.fairMode : "§7" + globalSettings.fairMode + " (global)"));
            }
        }
    }

    private void showSpecificSetting(CommandSender sender, String scope, String setting) {
        // Shows all settings of the scope
        showSettings(sender, scope);
    }

    private void sendCommandUsage(CommandSender sender) {
        sender.sendMessage("§6XaeroUtils Usage:");
        sender.sendMessage("§e/xaero <scope> <setting> [value]");
        sender.sendMessage("§7Scopes: global, world_nether, etc.");
        sender.sendMessage("§7Settings: disable, fair-mode");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> suggestions = new ArrayList<>();
        // Senders without edit rights get an empty list.
        if (!sender.isOp() && !sender.hasPermission("xaero.edit")) return suggestions;

        if (cmd.getName().equalsIgnoreCase("xaero")) {
            // reload and world names are suggested for the first argument; the manual subcommands
            // are not offered.
            if (args.length == 1) {
                suggestions.add("global");
                suggestions.add("reload");
                for (World world : Bukkit.getWorlds()) {
                    suggestions.add(world.getName());
                }
            } else if (args.length == 2) {
                String arg0 = args[0].toLowerCase();
                if (arg0.equals("reload") || arg0.startsWith("manual-")) {
                    return suggestions;
                }
                suggestions.add("disable");
                suggestions.add("fair-mode");
            } else if (args.length == 3) {
                String arg0 = args[0].toLowerCase();
                if (arg0.equals("reload") || arg0.startsWith("manual-")) return suggestions;
                suggestions.add("true");
                suggestions.add("false");
                // null is not offered for global because handleConfigSet turns it into false.
                if (!arg0.equals("global")) suggestions.add("null");
            }
        }
        // Suggestions are returned in alphabetical order.
        Collections.sort(suggestions);
        return suggestions;
    }

    // ================================================================================================
    // CORE UTILS (Packets & Login)
    // ================================================================================================

    private void sendTellrawAsync(String message) {
        // The work hops to the common pool and then back onto the main server thread through
        // runTask, where Bukkit expects command dispatch to happen.
        CompletableFuture.runAsync(() -> {
            Bukkit.getScheduler().runTask(this, () -> {
                // The message is placed between quotes, so tellraw receives it as a plain JSON
                // string.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw @a \"" + message + "\"");
            });
        });
    }

    /**
     * synchronized plus the flag keeps reloads from overlapping; loadConfiguration rereads the
     * file again after reloadConfig.
     */
    private synchronized void handleReload(CommandSender sender) {
        if (isReloading) {
            sender.sendMessage("§cPlugin is already reloading!");
            return;
        }
        try {
            isReloading = true;
            reloadConfig();
            loadConfiguration();
            // Refresh all players
            for (Player p : Bukkit.getOnlinePlayers()) {
                handleWorldAction(p, p.getWorld().getName());
            }
            sender.sendMessage("§aConfiguration reloaded successfully!");
            if (debugEnabled) logger.info("Configuration reloaded");
        } catch (Exception e) {
            logger.severe("Error reloading configuration: " + e.getMessage());
            sender.sendMessage("§cError reloading configuration!");
        } finally {
            // Cleared in finally so a failed reload does not block later ones.
            isReloading = false;
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Runs 20 ticks after joining; the isOnline check skips players who left during that
        // delay.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            Player player = event.getPlayer();
            if (player.isOnline()) handleWorldAction(player, player.getWorld().getName());
        }, 20L);
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        // Uses the same 20-tick delay, and the world is read when the task runs rather than from
        // the event.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            Player player = event.getPlayer();
            if (player.isOnline()) handleWorldAction(player, player.getWorld().getName());
        }, 20L);
    }

    /**
     * Starts from the global flags (null counts as false), then each non-null override field
     * replaces its flag; for example, global disable=true, fair=false with an override of
     * fairMode=true, disable=null gives disable true and fair true.
     */
    private void handleWorldAction(Player player, String worldName) {
        // Resolve effective settings for this world
        Settings override = worldOverrides.get(worldName);

        boolean effectiveDisable = (globalSettings.disable != null) ? globalSettings.disable : false;
        boolean effectiveFair = (globalSettings.fairMode != null) ? globalSettings.fairMode : false;

        if (override != null) {
            if (override.disable != null) effectiveDisable = override.disable;
            if (override.fairMode != null) effectiveFair = override.fairMode;
        }

        if (debugEnabled) {
            logger.info("Applying settings for " + player.getName() + " in " + worldName + " | Disable: " + effectiveDisable + " | Fair: " + effectiveFair);
        }

        applyMode(player, effectiveDisable, effectiveFair);
    }

    private void applyMode(Player player, boolean disable, boolean fair) {
        // Skip disable if player has permission to ignore it
        if (disable && player.hasPermission("xaero.ignoredisable")) {
            if (debugEnabled) logger.info("Player " + player.getName() + " has ignoredisable permission. Skipping disable packet.");
            disable = false;
        }

        if (fair && player.hasPermission("xaero.ignorefair")) {
            if (debugEnabled) logger.info("Player " + player.getName() + " has ignorefair permission. Skipping fair packet.");
            fair = false;
        }

        final boolean finalDisable = disable;
        final boolean finalFair = fair;

        // Scheduled for a later tick on the main thread even when called from it, so it reads the
        // player's world at run time.
        Bukkit.getScheduler().runTask(this, () -> {
            boolean isNether = player.getWorld().getEnvironment() == World.Environment.NETHER;
            // Only the global fair-mode is read here, not the world override: with global
            // fair-mode true, a nether override setting fair-mode false, and no other flags, the
            // effective flags are both false, yet this branch still sends the three nether
            // strings.
            boolean globalFair = (globalSettings.fairMode != null && globalSettings.fairMode);

            // If we are disabling or fair mode, override normal reset
            if (finalDisable || finalFair) {
                // When both flags hold, the disable string goes before the fair string, and no
                // reset is sent.
                if (finalDisable) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + player.getName() + " \"" + PACKET_DISABLE + "\"");
                if (finalFair) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + player.getName() + " \"" + PACKET_FAIR + "\"");
            } else {
                // If neither disable nor fair, we reset.
                // Exception: in the nether with global fair-mode enabled, the fair and nether packets are sent instead,
                // unless the player has the ignorefair permission
                if (isNether && globalFair && !player.hasPermission("xaero.ignorefair")) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + player.getName() + " \"" + PACKET_FAIR + "\"");
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + player.getName() + " \"" + PACKET_FAIRNETHER_MINIMAP + "\"");
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + player.getName() + " \"" + PACKET_FAIRNETHER + "\"");
                } else {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + player.getName() + " \"" + PACKET_RESET + "\"");
                }
            }
        });
    }
}
