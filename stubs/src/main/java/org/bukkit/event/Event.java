// Stand-in for the Paper API's Event: something the server tells the plug-ins about.
package org.bukkit.event;

public abstract class Event {
}
