// Stand-in for the Paper API's RegisteredServiceProvider.
package org.bukkit.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public final class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;
    private final JavaPlugin plugin;

    RegisteredServiceProvider(Class<T> service, T provider, JavaPlugin plugin) {
        this.service = service;
        this.provider = provider;
        this.plugin = plugin;
    }

    public Class<T> getService() {
        return service;
    }

    public T getProvider() {
        return provider;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }
}
