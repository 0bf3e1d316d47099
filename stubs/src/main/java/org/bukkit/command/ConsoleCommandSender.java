// Stand-in for the Paper API's ConsoleCommandSender: prints what it receives and holds every permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final List<String> received = new ArrayList<>();

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(Component message) {
        String line = Player.plain(message);
        received.add(line);
        server.print("Console <- " + line);
    }

    public List<String> received() {
        return Collections.unmodifiableList(received);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
