/*
 * Runs a periodic background job that reads the watch list from data.json and asks the hobbydb
 * catalog API for each watched Pop's release date, in batches of 20 ids. It posts a notification
 * for each Pop whose date has passed. It records that Pop in watch-results.json so that later runs
 * skip it. start() and today() both produce yyyymmdd integers, so the two dates compare with a
 * plain >.
 */
package com.lannera.popdex;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks watched Pops for their release every few hours and notifies once
 * per Pop when its release date has been reached.
 */
public class WatchJob extends JobService {
    static final int ID = 4711;

    /**
     * Returns early while the job is already pending, so calling this at every app start doesn't
     * reset the three-hour period. setPersisted keeps the schedule across reboots.
     */
    static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js == null || js.getPendingJob(ID) != null) return;
        js.schedule(new JobInfo.Builder(ID, new ComponentName(ctx, WatchJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(3 * 3600000L, 3600000L)  // every 3h, 1h flex
                .setPersisted(true)
                .build());
    }

    /**
     * The work runs on its own thread because JobService callbacks arrive on the main thread.
     * Returning true tells the scheduler the job is still running. Any exception is swallowed so
     * that jobFinished is always reached, and false there asks for no extra retry beyond the
     * periodic schedule.
     */
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try { run(this); } catch (Exception ignored) {}
            jobFinished(params, false);
        }, "popdex-watch").start();
        return true;
    }

    /**
     * Returning true asks the scheduler to reschedule a run that was stopped early.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }

    // "Apr 2024" -> 20240401, "2024" -> 20240101
    static final Pattern DATE = Pattern.compile("(?:(\\d{1,2}) )?(?:([A-Z][a-z]{2}) )?((?:19|20)\\d{2})");
    static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";
    /**
     * Missing parts default to 1, and no match gives 0. For example, "Apr 2024" finds "Apr" at
     * index 9 of MONTHS, so the month is 9/3+1=4, giving 20240401. "15 Mar 2024" gives 20240315.
     * An unknown month name makes indexOf return -1, and -1/3+1 gives 1 (January).
     */
    static int start(String text) {
        Matcher m = DATE.matcher(text == null ? "" : text);
        if (!m.find()) return 0;
        int mo = m.group(2) == null ? 1 : MONTHS.indexOf(m.group(2)) / 3 + 1;
        if (mo < 1) mo = 1;
        int d = m.group(1) == null ? 1 : Integer.parseInt(m.group(1));
        return Integer.parseInt(m.group(3)) * 10000 + mo * 100 + d;
    }
    /**
     * Calendar.MONTH counts from zero, hence the +1. 2024-03-05 becomes 20240305.
     */
    static int today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * synchronized so that two overlapping runs cannot post the same notification twice or
     * overwrite each other's results file.
     */
    static synchronized void run(Context ctx) throws Exception {
        String raw = Store.read(ctx, "data.json");
        if (raw == null) return;
        JSONArray watches = new JSONObject(raw).optJSONArray("watches");
        if (watches == null) return;
        // remember what we've already told about, so a date staying in the
        // past doesn't become a fresh notification on every run
        JSONObject res = new JSONObject(Store.read(ctx, "watch-results.json") == null ? "{}" : Store.read(ctx, "watch-results.json"));
        JSONArray out = res.optJSONArray("out") == null ? new JSONArray() : res.optJSONArray("out");
        Set<String> already = new HashSet<>();
        for (int i = 0; i < out.length(); i++) already.add(out.getJSONObject(i).optString("id"));
        Map<String, String> label = new HashMap<>();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < watches.length(); i++) {
            JSONObject w = watches.getJSONObject(i);
            String id = w.optString("id");
            // Skips Pops flagged out, Pops already notified, and ids that aren't 1 to 12 digits,
            // since the id is placed straight into the request URL.
            if (w.optBoolean("out") || already.contains(id) || !id.matches("[0-9]{1,12}")) continue;
            JSONObject it = w.optJSONObject("item");
            // The label reads as, for example, "Name #123", or just "A Pop" when the item details
            // are missing.
            label.put(id, (it == null ? "A Pop" : it.optString("name", "A Pop"))
                    + (it != null && !it.optString("ref").isEmpty() ? " #" + it.optString("ref") : ""));
            ids.add(id);
        }
        int today = today();
        boolean changed = false;
        try {
            // Ids go 20 per request. A batch that answers with a non-200 status or without a data
            // array is skipped, and its Pops are asked about again on the next run.
            for (int i = 0; i < ids.size(); i += 20) {
                StringBuilder u = new StringBuilder("https://www.hobbydb.com/api/catalog_items?market_id=poppriceguide&serializer=CatalogItemPudbSerializer");
                for (String id : ids.subList(i, Math.min(ids.size(), i + 20)))
                    u.append("&").append(URLEncoder.encode("catalog_item_ids[]", "UTF-8")).append("=").append(id);
                Http.Result r = Http.get(u.toString(), 30000, "application/json");
                if (r.status != 200) continue;
                JSONArray data = new JSONObject(r.text()).optJSONArray("data");
                if (data == null) continue;
                for (int j = 0; j < data.length(); j++) {
                    JSONObject it = data.getJSONObject(j);
                    String id = it.optString("id");
                    JSONObject a = it.optJSONObject("attributes");
                    // Only ids that this run asked about are handled, so an unrequested item in
                    // the response is ignored.
                    if (!label.containsKey(id) || a == null) continue;
                    String rel = a.optString("date_from", "");
                    int d = start(rel);
                    // Comparing yyyymmdd integers means a release dated today counts as out.
                    if (d != 0 && d > today) continue; // a blank or unreadable date counts as released
                    out.put(new JSONObject().put("id", id).put("at", System.currentTimeMillis() / 1000).put("date", rel));
                    Notifier.post(ctx, label.get(id) + " is out now!",
                            "The Pop you were waiting for has been released.", "release", id);
                    changed = true;
                }
            }
        } finally {
            // Written only when something was added, also when a later batch throws. These records
            // make each Pop notify once.
            if (changed) Store.write(ctx, "watch-results.json", res.put("out", out).toString());
        }
        Log.d("PopDex", String.format(Locale.ROOT, "release check: %d watched", ids.size()));
    }
}
