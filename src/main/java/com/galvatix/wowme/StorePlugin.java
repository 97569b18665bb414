package com.galvatix.wowme;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Store bridge for this build. Every listing and update entry point refuses;
 * only the store info is answered.
 */
@CapacitorPlugin(name = "Store")
public class StorePlugin extends Plugin {

    @PluginMethod
    public void getStore(PluginCall call) {
        call.resolve(Store.info());
    }

    @PluginMethod
    public void openListing(PluginCall call) {
        // Plain refusal with no code, which differs from the code and message pairs used by the
        // installer.
        call.reject("unavailable");
    }

    @PluginMethod
    public void updateInfo(PluginCall call) {
        call.reject("unavailable");
    }

    @PluginMethod
    public void startUpdate(PluginCall call) {
        call.reject("unavailable");
    }

    @PluginMethod
    public void completeUpdate(PluginCall call) {
        call.reject("unavailable");
    }
}
