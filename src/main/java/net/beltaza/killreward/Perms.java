package net.beltaza.killreward;

import org.bukkit.permissions.Permissible;

/**
 * Permission checks that can tell "explicitly granted" apart from a permission
 * that merely resolves to true by default.
 */
public final class Perms {

    private Perms() {}

    /**
     * Whether {@code p} holds the node.
     *
     * @param explicit require that the node is actually set on the permissible
     *                 before believing the answer
     */
    public static boolean has(Permissible p, String node, boolean explicit) {
        if (p == null || node == null || node.isEmpty()) return false;
        // An unset node fails here even if hasPermission would default to true.
        if (explicit && !p.isPermissionSet(node)) return false;
        return p.hasPermission(node);
    }

    /**
     * Whether {@code p} passes this node. An empty or missing node lets everyone
     * through.
     */
    public static boolean permits(Permissible p, String node) {
        // A null player passes only when no node is required.
        if (node == null || node.isEmpty()) return true;
        return p != null && p.hasPermission(node);
    }
}
