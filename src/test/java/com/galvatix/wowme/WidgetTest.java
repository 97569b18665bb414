/*
 * Places a widget through Robolectric's AppWidgetManager shadow, updates it either through the
 * Widget plugin's update call or through an APPWIDGET_UPDATE broadcast, and then reads the views
 * it drew. Each test must call place first, because text and the timer checks use the launcher and
 * widget fields that place sets. snapshot builds the JSON that the page sends, with midnight set
 * relative to the current time.
 */
package com.galvatix.wowme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The placed home-screen widget drawn from the page's snapshot or the system's update. */
public class WidgetTest extends AppTest {
    /**
     * Set by place; until then, text and getViewFor cannot be used.
     */
    ShadowAppWidgetManager launcher;
    int widget;

    /**
     * A view that is not VISIBLE reads as the word gone, so hidden views can still be checked in
     * the joined strings.
     */
    String text(int id) {
        View v = launcher.getViewFor(widget).findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "gone";
    }

    void place() {
        launcher = shadowOf(AppWidgetManager.getInstance(context));
        widget = launcher.createWidget(WowMeWidget.class, R.layout.widget_wowme);
    }

    /**
     * toMidnight is in milliseconds from now: 3_600_000 puts midnight one hour ahead, and -1000
     * puts it one second in the past.
     */
    static String snapshot(long toMidnight) {
        return "{\"midnight\":" + (System.currentTimeMillis() + toMidnight) + ",\"streak\":7,\"freezes\":2,"
                + "\"quests\":1,\"questsTotal\":4,\"drop\":\"Sing\",\"line\":\"Go\",\"event\":\"Fest\",\"gifts\":3,\"dropDone\":false}";
    }

    @Test
    public void pageUpdatesPinsAndCountsPlacedWidgets() throws Exception {
        place();
        ok("Widget", "update", "{\"data\":" + snapshot(3_600_000) + "}");
        // The widget adds the fire and snowflake marks, shows quests as done/total, and shows
        // "Gone in" while dropDone is false.
        assertEquals("🔥 7|❄ 2|1/4 quests|Sing|Go|Fest|🎁 3|Gone in", text(R.id.w_streak) + "|" + text(R.id.w_freezes) + "|"
                + text(R.id.w_quests) + "|" + text(R.id.w_drop) + "|" + text(R.id.w_line) + "|" + text(R.id.w_event) + "|"
                + text(R.id.w_gifts) + "|" + text(R.id.w_drop_state));
        Chronometer timer = launcher.getViewFor(widget).findViewById(R.id.w_timer);
        assertTrue(timer.isCountDown() && timer.getVisibility() == View.VISIBLE
                && ReflectionHelpers.<Boolean>getField(timer, "mStarted"));
        // The countdown base must sit about one hour past elapsed real time, with one minute of
        // tolerance.
        assertEquals(3_600_000, timer.getBase() - SystemClock.elapsedRealtime(), 60_000);

        ok("Widget", "update", "{\"data\":" + snapshot(-1000) + "}");
        // Once midnight has passed, the widget ignores the day's counts: it shows the new-day line
        // and 0 of 4 quests, and hides the gifts.
        assertEquals("New day, new Drop. Open WowMe.|0/4 quests|gone", text(R.id.w_line) + "|" + text(R.id.w_quests) + "|" + text(R.id.w_gifts));

        // The one placed widget gives 1; after a supported pin request succeeds, the count rises
        // to 2.
        assertEquals(1, ok("Widget", "status", "{}").getInt("installed"));
        launcher.setRequestPinAppWidgetSupported(true);
        JSONObject pin = ok("Widget", "pin", "{}");
        assertTrue(pin.getBoolean("supported") && pin.getBoolean("ok"));
        assertEquals(2, pin.getInt("installed"));
    }

    @Test
    public void systemUpdateRedrawsFromStoredSnapshot() {
        place();
        // Stores the snapshot directly and makes no page call, so the broadcast path alone has to
        // draw from the saved data.
        context.getSharedPreferences(WowMeWidget.PREFS, 0).edit().putString(WowMeWidget.KEY, snapshot(3_600_000)).commit();
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, WowMeWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("🔥 7|Sing", text(R.id.w_streak) + "|" + text(R.id.w_drop));
    }
}
