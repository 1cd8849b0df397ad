// Stand-in for the Bukkit API: a command that a plug-in's plugin.yml declares, run by that plug-in.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {

    private final String name;
    private final JavaPlugin plugin;
    private TabCompleter tabCompleter;

    public Command(String name, JavaPlugin plugin) {
        this.name = name;
        this.plugin = plugin;
    }

    public String getName() {
        return name;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /**
     * Unlike Bukkit's PluginCommand, no permission check and no usage message on false.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return plugin.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, label, args);
    }
}
