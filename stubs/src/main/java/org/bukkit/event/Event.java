// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.event;

/** Something that happened on the server, delivered to listeners. */
public abstract class Event {
}
