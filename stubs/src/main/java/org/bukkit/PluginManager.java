// Stand-in for the Bukkit API: the server's enabled plug-ins and the listeners that get its events.
package org.bukkit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * The plugin argument is ignored, so disablePlugin leaves listeners registered, unlike Bukkit.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public void unregisterAll(Listener listener) {
        listeners.removeIf(registered -> registered == listener);
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (plugins.remove(plugin)) plugin.onDisable();
    }

    /** Calls each @EventHandler method of the listeners that takes this kind of event. */
    void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener listener : List.copyOf(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}
