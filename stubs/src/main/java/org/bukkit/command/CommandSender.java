// Stand-in for the Bukkit API: whoever runs a command; its messages go to the server's output.
package org.bukkit.command;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

public class CommandSender {

    private final Set<String> permissions = new HashSet<>();
    private final PrintStream out;
    private boolean op;

    public CommandSender(PrintStream out) {
        this.out = out;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * Op status grants nothing here, unlike Bukkit's op-default permissions.
     */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public void sendMessage(String message) {
        out.println(message);
    }
}
