package com.galvatix.wowme;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridges WowMe's streak/freezes/quests/drop state to the home-screen widget.
 * {@code update} stores the payload in SharedPreferences (so the widget can redraw
 * itself with no JS running) and redraws the placed widgets in place.
 */
@CapacitorPlugin(name = "Widget")
public class WidgetPlugin extends Plugin {

    @PluginMethod
    public void update(PluginCall call) {
        // Missing data stores "{}", which the widget draws in its stale "open WowMe" state.
        JSObject data = call.getObject("data", new JSObject());
        // apply() writes to disk asynchronously but updates the in-memory prefs at once, so the
        // refresh below reads the new snapshot.
        getContext()
                .getSharedPreferences(WowMeWidget.PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(WowMeWidget.KEY, data.toString())
                .apply();
        WowMeWidget.refresh(getContext());
        call.resolve();
    }

    /** Ask the launcher to pin the widget. */
    @PluginMethod
    public void pin(PluginCall call) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(getContext());
        JSObject out = new JSObject();

        // On an unsupported launcher no request is made and both ok and supported are false.
        boolean supported = mgr.isRequestPinAppWidgetSupported();
        boolean requested = false;
        if (supported) {
            try {
                ComponentName provider = new ComponentName(getContext(), WowMeWidget.class);
                requested = mgr.requestPinAppWidget(provider, null, null);
            } catch (Exception e) {
                // The error message is reported, ok stays false, and the call still resolves.
                out.put("error", String.valueOf(e.getMessage()));
            }
        }

        // The request returns immediately — it is not a confirmation. `installed` is
        // the ground truth.
        out.put("ok", requested);
        out.put("supported", supported);
        // Count of placed widgets, 0 when none are placed.
        out.put("installed", WowMeWidget.installed(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("installed", WowMeWidget.installed(getContext()));
        call.resolve(out);
    }
}
