// Stand-in for the Paper API's PluginManager: loads plug-ins from plugin.yml, enables them, dispatches events.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<JavaPlugin> enabledOrder = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads every jar in the folder, as the host does at start. */
    public void loadPlugins(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Loads jars in file-name order, while Paper orders loading so that each plug-in comes
        // after the ones it depends on.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loadPlugin(jar);
            } catch (ReflectiveOperationException | IOException | RuntimeException exception) {
                server.print("Could not load " + jar + ": " + exception);
            }
        }
    }

    /** Reads plugin.yml from a jar or a classes folder, creates the main class and its commands. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File source) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new IllegalArgumentException("No plugin.yml in " + source);
        }
        try (InputStream in = descriptionUrl.openStream()) {
            description = new Yaml().load(in);
        }
        Class<?> main = Class.forName(String.valueOf(description.get("main")), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(server, description, source);
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        // Registers commands at load time and by name only, ignoring aliases, while Paper
        // registers them when the plug-in is enabled, aliases included.
        commands.keySet().forEach(name -> server.registerCommand(new PluginCommand(name, plugin)));
        Map<String, Map<String, Object>> permissions =
                (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((name, settings) -> permissionDefaults.put(name, String.valueOf(settings.getOrDefault("default", "op"))));
        plugins.put(plugin.getName(), plugin);
        server.print("Loaded " + plugin.getName() + " " + description.get("version"));
        return plugin;
    }

    /** Plug-ins named under another's depend or softdepend are enabled before it. */
    @SuppressWarnings("unchecked")
    public void enablePlugins() {
        List<JavaPlugin> order = new ArrayList<>(plugins.values());
        // Sorts only by how many loaded plug-ins a softdepend list names and never reads depend,
        // while Paper enables plug-ins in the dependency order fixed at load.
        order.sort(Comparator.comparingInt(plugin -> ((List<String>) plugin.getDescription()
                .getOrDefault("softdepend", List.of())).stream().filter(plugins::containsKey).toList().size()));
        order.forEach(this::enablePlugin);
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.print("Enabling " + plugin.getName());
        plugin.setEnabled(true);
        enabledOrder.add(plugin);
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError exception) {
            server.print("Error occurred while enabling " + plugin.getName() + ": " + exception);
            exception.printStackTrace(System.out);
            disablePlugin(plugin);
        }
    }

    public void disablePlugins() {
        List<JavaPlugin> order = new ArrayList<>(enabledOrder);
        Collections.reverse(order);
        order.forEach(this::disablePlugin);
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.print("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (RuntimeException exception) {
            server.print("Error occurred while disabling " + plugin.getName() + ": " + exception);
        }
        plugin.setEnabled(false);
        enabledOrder.remove(plugin);
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public String permissionDefault(String permission) {
        return permissionDefaults.get(permission);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Finds public handler methods only and registers them even while the plug-in is disabled,
        // while Paper also scans declared private methods and refuses a disabled plug-in.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    /** Calls every handler of the event's type by priority, skipping ignoreCancelled ones once cancelled. */
    public <T extends Event> T callEvent(T event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                server.print("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName()
                        + ": " + exception.getCause());
                exception.getCause().printStackTrace(System.out);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        // Paper's callEvent returns void, while this one hands the event back.
        return event;
    }
}
