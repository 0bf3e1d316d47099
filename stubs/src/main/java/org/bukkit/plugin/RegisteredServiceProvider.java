// Stand-in for the Paper API's RegisteredServiceProvider.
package org.bukkit.plugin;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper's provider also holds the service class and priority.
 */
public final class RegisteredServiceProvider<T> {
    private final T provider;
    private final JavaPlugin plugin;

    RegisteredServiceProvider(T provider, JavaPlugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }
}
