/*
 * Immutable pairing of a permission string with the callback to notify about the result of
 * requesting that permission. Both fields are set once in the constructor and only read back
 * through getters.
 */
package de.norlerex.dev.wfc.other;

import de.norlerex.dev.wfc.interfaces.callbacks.PermissionRequestResultCallback;

public class PermissionRequestResultListner {

    private final String permission;
    private final PermissionRequestResultCallback permissionRequestResultCallback;

    public PermissionRequestResultListner(String permission, PermissionRequestResultCallback permissionRequestResultCallback) {
        this.permission = permission;
        this.permissionRequestResultCallback = permissionRequestResultCallback;
    }

    public String getPermission() {
        return permission;
    }

    public PermissionRequestResultCallback getPermissionRequestResultCallback() {
        return permissionRequestResultCallback;
    }
}
