// Stand-in for the Paper API's scoreboard Team: prefix, colour and member names.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.ChatColor;

public final class Team {
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private String prefix = "";
    private ChatColor color;

    Team(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setColor(ChatColor color) {
        this.color = color;
    }

    public void addEntry(String entry) {
        // The entry stays in any other team, while Paper removes it from its old team.
        entries.add(entry);
    }

    public Set<String> getEntries() {
        return Set.copyOf(entries);
    }
}
