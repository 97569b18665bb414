package com.galvatix.wowme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * The WowMe home-screen widget: streak, freezes, today's Drop, quest progress and a
 * live countdown to the Drop vanishing. It renders the JSON snapshot the app stored
 * and holds no logic of its own.
 *
 * With an empty or outdated snapshot it shows "open WowMe", never a wrong day's
 * progress. The countdown auto-ticks (setChronometer), and an alarm redraws the
 * widget once the snapshot's day is over, so the new-day treatment appears without the app.
 */
public class WowMeWidget extends AppWidgetProvider {

    static final String PREFS = "wowme_widget";
    static final String KEY = "data";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, views(context));
    }

    /** Redraw every placed widget from the stored snapshot. */
    static void refresh(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, WowMeWidget.class));
        for (int id : ids) mgr.updateAppWidget(id, views(context));
    }

    /** Count of placed widgets. */
    static int installed(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        return mgr.getAppWidgetIds(new ComponentName(context, WowMeWidget.class)).length;
    }

    /** Local midnight that follows "now". */
    private static long nextMidnight() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static RemoteViews views(Context context) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_wowme);
        JSONObject s;
        try {
            // A missing key parses as "{}" and unparsable text falls back to an empty object. Both
            // give midnight 0 and so a stale view.
            s = new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "{}"));
        } catch (Exception e) {
            s = new JSONObject();
        }

        long now = System.currentTimeMillis();
        long midnight = s.optLong("midnight", 0);
        // midnight is the snapshot's day end in epoch milliseconds. A value of 0 or a time already
        // passed means stale.
        boolean fresh = midnight != 0 && now < midnight; // today's data is loaded

        // Streak and freezes are shown even when the snapshot is stale.
        int streak = s.optInt("streak", 0);
        int freezes = s.optInt("freezes", 0);

        v.setTextViewText(R.id.w_streak, "🔥 " + streak);
        v.setViewVisibility(R.id.w_freezes, freezes > 0 ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.w_freezes, "❄ " + freezes);

        // Never a stale lie after midnight.
        v.setTextViewText(R.id.w_line, fresh
                ? s.optString("line", "3 minutes. Make them say wow.")
                : "New day, new Drop. Open WowMe.");
        // When stale, progress shows 0 but the total is kept, for example "0/3 quests".
        v.setTextViewText(R.id.w_quests, (fresh ? s.optInt("quests", 0) : 0) + "/" + s.optInt("questsTotal", 3) + " quests");
        v.setTextViewText(R.id.w_drop, fresh ? s.optString("drop", "Today's Drop") : "A new Drop is waiting");

        String event = s.optString("event", "");
        v.setTextViewText(R.id.w_event, event);

        int gifts = fresh ? s.optInt("gifts", 0) : 0;
        v.setViewVisibility(R.id.w_gifts, gifts > 0 ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.w_gifts, "🎁 " + gifts);

        // Auto-ticking countdown: to the snapshot's midnight, or, on a stale
        // snapshot, to the next local midnight.
        long target = fresh ? midnight : nextMidnight();
        boolean dropOpen = !(fresh && s.optBoolean("dropDone", false));
        // The chronometer base uses the elapsedRealtime clock. For example, 90 000 ms remaining at
        // elapsedRealtime 5 000 000 gives base 5 090 000. It ticks only while the Drop is open.
        v.setChronometer(R.id.w_timer, target - now + SystemClock.elapsedRealtime(), null, dropOpen);
        v.setChronometerCountDown(R.id.w_timer, true);
        v.setViewVisibility(R.id.w_timer, dropOpen ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.w_drop_state, dropOpen ? "Gone in" : "Claimed");

        // Tap opens WowMe.
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A mutability flag is required from Android 12. Request code 0 with UPDATE_CURRENT reuses
        // a single intent.
        v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // One alarm just after the countdown target so the widget treats the new day as stale without the app.
        Intent tick = new Intent(context, WowMeWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Carries every placed widget id so onUpdate redraws them all.
        tick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WowMeWidget.class)));
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            // Request code 1 with UPDATE_CURRENT means each redraw replaces the one pending alarm
            // instead of stacking alarms. The extra second puts "now" past midnight, so the redraw
            // sees the snapshot as stale. RTC does not wake the device and may fire late.
            alarm.set(AlarmManager.RTC, target + 1000,
                    PendingIntent.getBroadcast(context, 1, tick,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return v;
    }
}
