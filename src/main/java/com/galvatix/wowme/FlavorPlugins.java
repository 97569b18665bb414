/*
 * Registers InstallerPlugin with the given bridge activity. The class holds no state and cannot be
 * instantiated.
 */
package com.galvatix.wowme;

import com.getcapacitor.BridgeActivity;

final class FlavorPlugins {
    private FlavorPlugins() { }

    public static void register(BridgeActivity activity) {
        activity.registerPlugin(InstallerPlugin.class);
    }
}
