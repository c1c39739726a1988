// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.entity;

/** An entity that lives and dies. */
public interface LivingEntity extends Entity {

    /** The player who killed it, or null. */
    Player getKiller();
}
