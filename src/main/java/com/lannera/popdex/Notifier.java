/*
 * Creates three notification channels and posts notifications that reopen MainActivity at a page.
 * post checks the notification permission and the user's switches in Store's data.json, then
 * creates the channels again and picks a channel from kind. It builds a notification whose tap
 * intent, from openApp, carries a "page" extra and optionally a "pop" extra, which
 * MainActivity.handleIntent then checks. Notification ids come from a static counter that starts
 * at 100.
 */
package com.lannera.popdex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

/**
 * Notification channels for releases, wishlist deals and app updates, and
 * posting to them according to the user's settings.
 */
final class Notifier
{
    /**
     * Channel ids; post chooses among them from its kind argument.
     */
    static final String RELEASES = "releases";
    static final String DEALS = "deals";
    static final String UPDATES = "updates";
    /**
     * Accent colour applied to every posted notification.
     */
    static final int COLOR = 0xFFFF4F5E;

    private Notifier() {}

    static void channels(Context ctx)
    {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates its name and description, so this
        // method can run at every start and every post.
        NotificationChannel release = new NotificationChannel(RELEASES, "Release alerts",
                NotificationManager.IMPORTANCE_HIGH);
        release.setDescription("A Pop you asked about is out now");
        nm.createNotificationChannel(release);
        NotificationChannel deal = new NotificationChannel(DEALS, "Wishlist deals",
                NotificationManager.IMPORTANCE_DEFAULT);
        deal.setDescription("A wishlist Pop dropped under your target price");
        nm.createNotificationChannel(deal);
        /* Below default: shown without a sound. */
        NotificationChannel update = new NotificationChannel(UPDATES, "PopDex updates",
                NotificationManager.IMPORTANCE_LOW);
        update.setDescription("A new version of PopDex is ready");
        nm.createNotificationChannel(update);
    }

    static PendingIntent openApp(Context ctx, String page, String popId)
    {
        Intent i = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("page", page);
        // Only numeric ids of up to 12 digits are attached, the same rule handleIntent applies.
        if (popId != null && popId.matches("[0-9]{1,12}")) i.putExtra("pop", popId);
        // The request code is the hash of page plus id, e.g. "notifications"+"42", so different
        // targets get separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of one
        // already in place. A null popId joins as the text "null".
        return PendingIntent.getActivity(ctx, (page + popId).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean allowed(Context ctx)
    {
        // Before Android 13 no runtime permission is needed to post.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void post(Context ctx, String title, String text, String kind, String popId)
    {
        if (!allowed(ctx) || !enabled(ctx, kind)) return;
        channels(ctx);
        // Any kind other than "deal" or "update", including "release", goes to the releases
        // channel.
        String channel =
                "deal".equals(kind) ? DEALS : "update".equals(kind) ? UPDATES : RELEASES;
        Notification n = new Notification.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(COLOR)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentIntent(openApp(ctx,
                        "update".equals(kind) ? "settings" : "notifications", popId))
                .build();
        ctx.getSystemService(NotificationManager.class)
                .notify(next++, n);
    }

    static int next = 100;

    /** The user's notification switches, read from the data the page keeps.
        A missing or unreadable file means defaults, which is on. */
    static boolean enabled(Context ctx, String kind)
    {
        try
        {
            String raw = Store.read(ctx, "data.json");
            if (raw == null) return true;
            JSONObject s = new JSONObject(raw).optJSONObject("settings");
            if (s == null) return true;
            // notify_windows set to false silences every kind.
            if (!s.optBoolean("notify_windows", true)) return false;
            // Kinds other than "release" and "deal" fall through to the default of true.
            if ("release".equals(kind)) return s.optBoolean("notify_release", true);
            if ("deal".equals(kind)) return s.optBoolean("notify_deals", true);
        }
        catch (Exception ignored) { }
        return true;
    }
}
