// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible {

    /** Whether the permission is set on this object, rather than only falling back to its default. */
    boolean isPermissionSet(String name);

    boolean hasPermission(String name);
}
